/*
 * Builds a string from a token by deleting four characters whose positions come from an HTTP-style
 * date, and reads the id parameter from a URL.
 */
package com.smart.box;

import android.content.Context;
import android.net.UrlQuerySanitizer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateQueryBuilder {

    // Removes four characters whose offsets from the end depend on the given date
    static String buildSignedQuery(Context context, String token, String dateTime, int typeDigit) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(sdf.parse(dateTime));
        // Setting the zone after parsing makes the field reads below use GMT, so day, month and
        // year are the GMT calendar date of the parsed instant.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));

        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // The month is made 1-based and then 10 is added, so March gives 13.
        int month = (calendar.get(Calendar.MONTH) + 1) + 10;
        int year = calendar.get(Calendar.YEAR);

        // The four-digit year is split into its first two and last two digits, each parsed as a
        // number.
        int yearFirstHalf  = Integer.parseInt(String.valueOf(year).substring(0, 2));
        int yearSecondHalf = Integer.parseInt(String.valueOf(year).substring(2, 4));

        TextBuffer textBuffer = new TextBuffer(context, token);
        // Each length() is read after the previous removal, so every offset is counted from the
        // end of the already shortened buffer; a day of 5 removes the character at length minus
        // 11.
        textBuffer.removeCharAt(textBuffer.length() - 3 - yearFirstHalf);
        textBuffer.removeCharAt(textBuffer.length() - 4 - yearSecondHalf);
        textBuffer.removeCharAt(textBuffer.length() - 5 - month);
        textBuffer.removeCharAt(textBuffer.length() - 6 - day);

        return textBuffer.toString();
    }

    static String extractId(String url) {
        UrlQuerySanitizer urlQuerySanitizer = new UrlQuerySanitizer(url);
        // Returns the value of the id query parameter, or null when the URL has none.
        return urlQuerySanitizer.getValue("id");
    }

}
