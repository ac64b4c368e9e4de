/*
 * Adds a single String data field to BaseResult; toString prints only that field.
 */
package com.alronix.pettime.model;

public class CollarUploadResult extends BaseResult {

    public String data;

    @Override
    public String toString() {
        return "CollarUploadResult [data=" + data + "]";
    }

}
