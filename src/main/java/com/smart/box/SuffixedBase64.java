/*
 * Decodes Base64 text after dropping its last character, without trimming; an empty input makes
 * substring throw.
 */
package com.smart.box;

public class SuffixedBase64 {
    public static String decodeSuffixed(String str) {
        String myEncodedString = str.substring(0, str.length() - 1);
        byte[] urlDecodedByte = android.util.Base64.decode(myEncodedString, android.util.Base64.DEFAULT);
        return new String(urlDecodedByte);

    }
}
