/*
 * Builds the time-based Modified header values and reshapes server replies for the stream token
 * requests in StreamLinkResolver.
 */
package com.smart.box;

import android.content.Context;

import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Utility class for generating tokens
 */
public class TokenUtils {

    static String timestampToken(Checksum checksum) {
        try {
            final int offset = 1825;

            TimeZone timeZone = TimeZone.getTimeZone("utc");
            Calendar calendar = Calendar.getInstance(timeZone);
            // The value is UTC milliseconds plus the offset, not seconds. After the XOR, each
            // digit is followed by its index, so the digits 907 become 900172. Any exception
            // returns ChannelRepository.describeError for the checksum instead.
            long timeInSec = calendar.getTimeInMillis() + offset;

            int key = 0x1010024;

            timeInSec ^= key;

            // timestamp to string
            String tokenRaw = String.valueOf(timeInSec);
            char[] timeToChar = tokenRaw.toCharArray();

            String token = "";
            for (int i = 0; i < timeToChar.length; i++) {
                token += timeToChar[i] + String.valueOf(i);
            }
            return token;

        } catch (Exception e) {
            return ChannelRepository.describeError(e, checksum);
        }
    }

    static String timeToken(int token) {
        TimeZone timeZone = TimeZone.getTimeZone("utc");
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Whole UTC seconds at the start of the current minute, XORed with token and interleaved
        // like timestampToken, so the result stays the same for the whole minute.
        long timeInSec = calendar.getTimeInMillis() / 1000;
        timeInSec ^= token;

        String tokenRaw = String.valueOf(timeInSec);
        char[] timeToChar = tokenRaw.toCharArray();

        String finalToken = "";
        for (int i = 0; i < timeToChar.length; i++) {
            finalToken += timeToChar[i] + String.valueOf(i);
        }

        return finalToken;
    }

    static String buildToken(Context context, String token) {
        token = token.trim();

        TextBuffer tokenBuffer = new TextBuffer(context, token);
        // All four offsets are counted from the trimmed token's original last index, not from the
        // buffer as it shrinks.
        int length = token.length() - 1;
        tokenBuffer.removeCharAt(length - 35);
        tokenBuffer.removeCharAt(length - 44);
        tokenBuffer.removeCharAt(length - 53);
        tokenBuffer.removeCharAt(length - 8);

        String finalToken = tokenBuffer.toString();
        return finalToken;
    }

    static String buildSignedToken(Context context, String serverSignature, String timeGmt, int token) throws ParseException {
        // token % 10 passes only the last digit of the type, e.g. type 33 passes 3.
        return DateQueryBuilder.buildSignedQuery(context, serverSignature.trim(), timeGmt, token % 10);
    }
}
