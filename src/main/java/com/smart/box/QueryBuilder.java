package com.smart.box;

import android.content.Context;
import android.net.UrlQuerySanitizer;

public class QueryBuilder {

    // Removes four characters at fixed distances from the end of the trimmed id
    static String buildQuery(Context context, String id, int expectedMD5) {
        id = id.trim();
        TextBuffer idb = new TextBuffer(context, id);
        int length = id.length() - 1;

        idb.removeCharAt(length - (expectedMD5 + 3));
        idb.removeCharAt(length - (expectedMD5 + 11));
        idb.removeCharAt(length - (expectedMD5 + 19));
        idb.removeCharAt(length - (expectedMD5 + 27));

        String query = "?" + idb.toString();

        return query;
    }

    static String extractId(String str) {
        UrlQuerySanitizer urlQuerySanitizer = new UrlQuerySanitizer(str);
        return urlQuerySanitizer.getValue("id");
    }
}
