/*
 * Adds one String data field to BaseResult; toString prints only that field.
 */
package com.alronix.pettime.model;

public class LeftDigCountResult extends BaseResult {

    public String data;

    @Override
    public String toString() {
        return "LeftDigCountResult [data=" + data + "]";
    }

}
