/*
 * Holds an int derived from a numeric string, or the fallback when parsing throws.
 */
package com.smart.box;

class Checksum {
    private int checksum;

    // Falls back to the given value when the string is not a number
    Checksum(String value, int fallback) {
        try {
            int pad = 1;
            for (int index = 0; index < 1; index++) {
                // The loop runs once with index 0, so the result is 1 XOR the parsed value; "6"
                // gives 7.
                pad = pad ^ (Integer.parseInt(value) + index);
            }
            checksum = pad;
        } catch (Exception e) {
            checksum = fallback;
        }
    }

    public int getChecksum() {
        return checksum;
    }
}
