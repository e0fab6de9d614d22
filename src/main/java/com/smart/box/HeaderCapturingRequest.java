package com.smart.box;

import java.util.Map;

public class HeaderCapturingRequest extends com.a.a.a.w {
    // Headers of the most recent response.
    public static Map<String, String> headers;

    public HeaderCapturingRequest(int method, String url, com.a.a.r.b<String> listener, com.a.a.r.a errorListener) {
        super(method, url, listener, errorListener);
        a(false);
        a(new com.a.a.f(30000, 1, 1f));
    }

    public HeaderCapturingRequest(String url, com.a.a.r.b<String> listener, com.a.a.r.a errorListener) {
        this(0, url, listener, errorListener);
    }

    @Override
    protected com.a.a.r<String> a(com.a.a.l response) {
        headers = response.c;
        return super.a(response);
    }
}
