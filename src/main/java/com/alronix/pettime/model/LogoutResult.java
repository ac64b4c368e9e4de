/*
 * One String data field on top of BaseResult; toString shows only that field.
 */
package com.alronix.pettime.model;

public class LogoutResult extends BaseResult {

    public String data;

    @Override
    public String toString() {
        return "LogoutResult [data=" + data + "]";
    }

}
