/*
 * Parses and orders dotted numeric version strings: the constructor rejects anything but digit
 * groups joined by single dots, compareTo orders them by number, and equals and hashCode are built
 * on that order.
 */
package com.alronix.pettime.utils;

/**
 * A dotted version number such as "1.2.10", compared part by part as numbers.
 */
public class Version implements Comparable<Version> {

    private final String version;

    public Version(String version) {
        if (version == null || !version.matches("[0-9]+(\\.[0-9]+)*")) {
            throw new IllegalArgumentException("Invalid version format: " + version);
        }
        this.version = version;
    }

    /**
     * @return 1 when this version is newer than that one, -1 when older, 0 when the same.
     */
    @Override
    public int compareTo(Version that) {
        String[] thisParts = this.version.split("\\.");
        String[] thatParts = that.version.split("\\.");
        int length = Math.max(thisParts.length, thatParts.length);
        for (int i = 0; i < length; i++) {
            // Missing parts count as 0 and parts compare as numbers, so "1.2" equals "1.2.0" and
            // "1.10" is newer than "1.9".
            long thisPart = i < thisParts.length ? Long.parseLong(thisParts[i]) : 0;
            long thatPart = i < thatParts.length ? Long.parseLong(thatParts[i]) : 0;
            if (thisPart < thatPart) {
                return -1;
            }
            if (thisPart > thatPart) {
                return 1;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object that) {
        return this == that || (that instanceof Version && compareTo((Version) that) == 0);
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Trailing zero parts are dropped before hashing, so versions equal under compareTo, such
        // as "1.2" and "1.2.00", hash alike.
        for (String part : version.replaceAll("(\\.0+)+$", "").split("\\.")) {
            hash = 31 * hash + Long.valueOf(part).hashCode();
        }
        return hash;
    }
}
