package com.alronix.pettime.utils;

/**
 * Standard Base64 (RFC 4648) decoding of a text value.
 */
public class Base64 {

    public static byte[] decode(String str) {
        return java.util.Base64.getDecoder().decode(str);
    }
}
