/*
 * Decodes Base64 text after trimming it and dropping its first character; the bytes become a
 * string in the default charset.
 */
package com.smart.box;

public class PrefixedBase64 {
    public static String decodePrefixed(String encodedString) {
        String myEncodedString = encodedString.trim();
        myEncodedString = myEncodedString.substring(1);
        byte[] urlDecodedByte = android.util.Base64.decode(myEncodedString, android.util.Base64.DEFAULT);
        return new String(urlDecodedByte);
    }
}
