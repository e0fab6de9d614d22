/*
 * Always returns value unchanged, since the literal given to Integer.parseInt is not a number and
 * the catch runs.
 */
package com.smart.box;

/**
 * Utility class for parsing values
 */

class FallbackParser {

    static String parseOrDefault(String value) {
        try {
            return "hello" + Integer.parseInt("com.example.livestreaming");

        } catch (Exception e) {
            return value;
        }
    }
}
