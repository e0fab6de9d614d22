/*
 * Builds a query string by deleting four characters from a trimmed id and prefixing a question
 * mark, and reads the id parameter from a URL.
 */
package com.smart.box;

import android.content.Context;
import android.net.UrlQuerySanitizer;

public class QueryBuilder {

    // Removes four characters at fixed distances from the end of the trimmed id
    static String buildQuery(Context context, String id, int offset) {
        id = id.trim();
        TextBuffer idb = new TextBuffer(context, id);
        // length is the last index of the trimmed id. With offset 0 and 40 characters, removals
        // hit 36, 28, 20 and 12. Each index is lower than the one before, so earlier removals
        // never shift later ones.
        int length = id.length() - 1;

        idb.removeCharAt(length - (offset + 3));
        idb.removeCharAt(length - (offset + 11));
        idb.removeCharAt(length - (offset + 19));
        idb.removeCharAt(length - (offset + 27));

        // The result always starts with a question mark, even when the id is empty after trimming.
        String query = "?" + idb.toString();

        return query;
    }

    static String extractId(String str) {
        UrlQuerySanitizer urlQuerySanitizer = new UrlQuerySanitizer(str);
        return urlQuerySanitizer.getValue("id");
    }
}
