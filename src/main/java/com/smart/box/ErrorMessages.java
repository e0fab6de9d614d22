/*
 * Formats a checksum number into an error text; 42, for example, gives "Error (42)".
 */
package com.smart.box;

class ErrorMessages {

    static String forChecksum(int checksum) {
        return "Error (" + checksum + ")";
    }
}
