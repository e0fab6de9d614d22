/*
 * Trims a token and removes four characters at fixed offsets from its last index, like
 * TokenUtils.buildToken but with different offsets.
 */
package com.smart.box;

import android.content.Context;

/**
 * Utility class for building short tokens
 */
public class ShortTokenEncoder {

    static String buildShortToken(Context context, String token) {
        token = token.trim();

        TextBuffer tokenBuffer = new TextBuffer(context, token);
        // Every offset below is counted from this original last index, not from the buffer as it
        // shrinks.
        int length = token.length() - 1;
        tokenBuffer.removeCharAt(length - 37);
        tokenBuffer.removeCharAt(length - 48);
        tokenBuffer.removeCharAt(length - 59);
        tokenBuffer.removeCharAt(length - 18);

        return tokenBuffer.toString();
    }
}
