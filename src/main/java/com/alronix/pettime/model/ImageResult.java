/*
 * Carries one String data field plus the inherited result and client, and toString prints all
 * three.
 */
package com.alronix.pettime.model;

public class ImageResult extends BaseResult {

    public String data;

    @Override
    public String toString() {
        return "ImageResult{" +
                "data='" + data + '\'' +
                ", result=" + result +
                ", client=" + client +
                '}';
    }
}
