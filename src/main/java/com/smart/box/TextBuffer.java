/*
 * Wraps an editable copy of text and deletes characters at positions offset by a counter that
 * starts from an integer string resource; it also decodes Base64 that carries one leading extra
 * character.
 */
package com.smart.box;

import android.content.Context;

import java.io.UnsupportedEncodingException;

class TextBuffer {
    private int shift = 0;
    private StringBuilder buffer;

    TextBuffer(Context context, String text) {
        buffer = new StringBuilder(text);
        String shiftText = context.getResources().getString(R.string.j5);
        shift = Integer.parseInt(shiftText);
    }

    /**
     * shift grows before each deletion, so starting from k the first call removes index
     * position+k+1 and the second position+k+2; the counter is never reset.
     */
    void removeCharAt(int position) {
        shift++;
        buffer.deleteCharAt(position + shift);
    }

    @Override
    public String toString() {
        return buffer.toString();
    }

    public static String decodeBase64(String s) {
        try {
            // Decodes as UTF-8, unlike the other prefix decoders; an empty string is returned only
            // if UTF-8 is unsupported.
            return new String(android.util.Base64.decode(s.substring(1), android.util.Base64.DEFAULT), "UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    public int length() {
        return this.buffer.length();
    }
}
