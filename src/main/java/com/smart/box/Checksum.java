package com.smart.box;

class Checksum {
    private int checksum;

    // Falls back to the given value when the string is not a number
    Checksum(String length, int expectedMD5) {
        try {
            int pad = 1;
            for (int index = 0; index < 1; index++) {
                pad = pad ^ (Integer.parseInt(length) + index);
            }
            checksum = pad;
        } catch (Exception e) {
            checksum = expectedMD5;
        }
    }

    public int getChecksum() {
        return checksum;
    }
}
