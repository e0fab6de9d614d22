/*
 * Volley string request that disables caching and stores the headers of each parsed response in a
 * static map. Every instance overwrites that map, so readers see the headers of whichever request
 * was parsed last.
 */
package com.smart.box;

import java.util.Map;

public class HeaderCapturingRequest extends com.android.volley.toolbox.StringRequest {
    // Headers of the most recent response.
    public static Map<String, String> headers;

    public HeaderCapturingRequest(int method, String url, com.android.volley.Response.Listener<String> listener, com.android.volley.Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        setShouldCache(false);
        // Sets a 30-second initial timeout with one retry. A backoff multiplier of 1 doubles the
        // timeout to 60 seconds for that retry.
        setRetryPolicy(new com.android.volley.DefaultRetryPolicy(30000, 1, 1f));
    }

    public HeaderCapturingRequest(String url, com.android.volley.Response.Listener<String> listener, com.android.volley.Response.ErrorListener errorListener) {
        this(com.android.volley.Request.Method.GET, url, listener, errorListener);
    }

    @Override
    protected com.android.volley.Response<String> parseNetworkResponse(com.android.volley.NetworkResponse response) {
        headers = response.headers;
        return super.parseNetworkResponse(response);
    }
}
