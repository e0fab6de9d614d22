/*
 * Turns a StreamInfo into a playable URL and reports it through ResultCallback. resolve dispatches
 * on the integer from getToken. Some types return the stored URL directly. Others issue a Volley
 * request and either append the reply, reshaped for types 33 and 38, to the URL or extract a link
 * from a downloaded page. The requests for types 21, 22, 33 and 38 carry a Modified header built
 * by TokenUtils. Failures are reported as strings made of the type, 'x' and a status or internal
 * code. The settings object is static, so each new resolver replaces the one all instances read.
 */
package com.smart.box;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves a channel's stream token into a final playback URL.
 * Decides the token type ({@code StreamInfo.getToken()}) and either returns
 * the URL as-is, extracts an M3U8 link, or appends a token
 * for the various token schemes used by the API.
 */
class StreamLinkResolver {

    /** Receives the final resolved stream, or an error code. */
    interface ResultCallback {
        /**
         * Receives the stream and its playable URL once resolution succeeds.
         */
        void onSuccess(StreamInfo stream, String finalUrl);
        /**
         * errorCode is usually the type, 'x' and an HTTP status or internal code, e.g. 21x404 for
         * a 404 on a type 21 token request; some paths pass 613 or an empty string.
         */
        void onError(String errorCode);
    }

    /**
     * Read only by requestStream's retry policy.
     */
    private static final int TIMEOUT_MS = 30_000;

    private Context context;
    private com.android.volley.RequestQueue requestQueue;
    /**
     * Static and reassigned by every constructor, so all resolvers read the settings of the most
     * recently constructed one.
     */
    private static ApiSettings config;

    StreamLinkResolver(Context context) {
        this.context = context;
        config = new ApiSettings(context);
        requestQueue = LiveNetTV.getRequestQueue(context);
    }

    /**
     * Resolves the stream's token into a final URL and reports it via
     * {@code callback}.
     */
    void resolve(final StreamInfo stream, final ResultCallback callback) {
        // Types 33 and 38 append to this baseUrl captured at call time, while requestStream reads
        // stream.getUrl() again when its reply arrives.
        int token = stream.getToken();
        final String baseUrl = stream.getUrl();

        // token types: 0 plain url, 18 m3u8 page, 21/22 fetched token, 33/38 token with checksum header
        if (token == 0) {
            // Type 0 calls back synchronously, before resolve returns; every request-based type
            // calls back later from Volley.
            callback.onSuccess(stream, baseUrl);

        } else if (token == 18) {
            requestM3u8(stream, callback);

        } else if (token == 21) {
            // Types 21 and 22 share requestStream and differ only in the settings URL the token is
            // fetched from.
            requestStream(token, stream, config.getTokenA(), callback);

        } else if (token == 22) {
            requestStream(token, stream, config.getTokenB(), callback);

        } else if (token == 33) {
            // Type 33: the response from getTokenC is reduced by TokenUtils.buildToken and
            // appended to the stored URL. Errors are reported as the type, 'x' and a code, such as
            // 33x607 when error.networkResponse is null.
            com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(config.getTokenC(),
                    new com.android.volley.Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    String finalLink = baseUrl + TokenUtils.buildToken(context, response);
                    callback.onSuccess(stream, finalLink);
                }
            },
            new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(com.android.volley.VolleyError error) {
                    if (error.networkResponse != null) {
                        callback.onError(token + "x" + error.networkResponse.statusCode);
                    } else {
                        callback.onError(token + "x607");
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Modified", TokenUtils.timestampToken(new Checksum("APPLICATION_PGS", 0)));
                    return headers;
                }
            };
            // Caching is off so that every resolve fetches a fresh token instead of replaying an
            // earlier reply.
            request.setShouldCache(false);
            requestQueue.add(request);

        } else if (token == 38) {
            // Same flow as type 33, except that the URL comes from getTokenD, the reply goes
            // through ShortTokenEncoder, and the Checksum gets 1 instead of 0.
            com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(config.getTokenD(),
                    new com.android.volley.Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    String finalLink = baseUrl + ShortTokenEncoder.buildShortToken(context, response);
                    callback.onSuccess(stream, finalLink);
                }
            },
            new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(com.android.volley.VolleyError error) {
                    if (error.networkResponse != null) {
                        callback.onError(token + "x" + error.networkResponse.statusCode);
                    } else {
                        callback.onError(token + "x607");
                    }
                }
            })  {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Modified", TokenUtils.timestampToken(new Checksum("APPLICATION_PGS", 1)));
                    return headers;
                }
            };
            request.setShouldCache(false);
            requestQueue.add(request);

        } else {
            // Any type not listed falls back to the stored URL, as type 0 does.
            callback.onSuccess(stream, baseUrl);
        }
    }

    /** Fetches a per-stream token from {@code tokenLink} and appends it to the stream URL. */
    private void requestStream(final int token, final StreamInfo stream, String tokenLink, final ResultCallback callback) {
        com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(tokenLink,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The reply is appended exactly as received: a URL ending in live.m3u8?
                        // plus a reply of abc gives live.m3u8?abc.
                        callback.onSuccess(stream, stream.getUrl() + response);
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        if (error.networkResponse != null) {
                            callback.onError(token + "x" + error.networkResponse.statusCode);
                        } else {
                            callback.onError(token + "x607");
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // timeToken(1) changes only once per UTC minute, so a retry within the same minute
                // sends the same header value.
                headers.put("Modified", TokenUtils.timeToken(1));
                return headers;
            }
        };

        request.setShouldCache(false);
        // A 30 s timeout, one retry and multiplier 1.0: DefaultRetryPolicy adds timeout times
        // multiplier before retrying, so the retry waits 60 s, about 90 s in all.
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(TIMEOUT_MS, 1, 1.0f));
        requestQueue.add(request);
    }

    /** Reads back the base64 {@code session} header and appends a signed token. */
    private void requestTokenLink(final int token, final StreamInfo stream, String tokenLink, final ResultCallback callback) {
        Log.i("mytag", "tokenLink: " + tokenLink);
        HeaderCapturingRequest request = new HeaderCapturingRequest(tokenLink, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // headers is a static field on HeaderCapturingRequest, shared by all such
                    // requests rather than owned by this one.
                    Map<String, String> headers = HeaderCapturingRequest.headers;
                    // A missing session header makes the decode throw NullPointerException,
                    // reported as x611. Malformed base64 throws IllegalArgumentException, reported
                    // as x601.
                    byte[] data = Base64.decode(headers.get("session"), Base64.DEFAULT);
                    String sessionId = new String(data).trim();
                    String timeGmt = headers.get("date");

                    // String.replace swaps every '$' in the stored URL for the decoded session id.
                    String finalLink = stream.getUrl().replace("$", sessionId);
                    // The response date header is passed on as timeGmt; a ParseException from the
                    // signing step is reported as x610.
                    finalLink += TokenUtils.buildSignedToken(context, response, timeGmt, token);

                    // A link that still contains '//$' is rejected with code 613, which carries no
                    // type prefix.
                    if (finalLink.contains("//$")) {
                        callback.onError("613");
                    } else {
                        callback.onSuccess(stream, finalLink);
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                    callback.onError(token + "x610");
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    callback.onError(token + "x611");
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(token + "x601");
                }
            }
        },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        if (error.networkResponse != null) {
                            callback.onError(token + "x" + error.networkResponse.statusCode);
                        } else {
                            callback.onError(token + "x607");
                            error.printStackTrace();
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Modified", TokenUtils.timestampToken(new Checksum("APPLICATION_PGS", 0)));
                return headers;
            }
        };

        requestQueue.add(request);
    }

    /** Posts to {@code scriptLink}, reads back a per-stream script and appends a query built from it. */
    private void requestScriptLink(final int token, final StreamInfo stream, final String scriptLink, final ResultCallback callback) {
        HeaderCapturingRequest request = new HeaderCapturingRequest(com.android.volley.Request.Method.POST,
                scriptLink,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response != null && !response.isEmpty()) {
                            // The session header is decoded and substituted into the URL exactly
                            // as in requestTokenLink.
                            Map<String, String> headers = HeaderCapturingRequest.headers;
                            byte[] data = Base64.decode(headers.get("session"), Base64.DEFAULT);
                            String sessionId = new String(data).trim();

                            String finalLink = stream.getUrl().replace("$", sessionId);

                            // Only the first script block is used, and its text is split into
                            // lines.
                            Pattern pattern = Pattern.compile("<script>([^<]+)</script>");
                            Matcher matcher = pattern.matcher(response);

                            if (matcher.find()) {
                                String[] lines = matcher.group(1).trim().split("\n");
                                try {
                                    // The first path segment, upper-cased, picks both the script
                                    // line and the query start, since a letter minus 64 gives its
                                    // alphabet position. For the path /bd/x, index is BD, so start
                                    // is 2 and end is 4, and the query is the text after '?' on
                                    // lines[3].
                                    String index = new URL(scriptLink).getPath().split("/")[1].toUpperCase();
                                    int start = index.charAt(0) - 64;
                                    int end = index.charAt(index.length() - 1) - 64;
                                    String query = lines[end - 1].split("\\?")[1];

                                    query = QueryBuilder.buildQuery(context, query, start);
                                    if (finalLink.contains("//$")) {
                                        callback.onError("613");
                                    } else {
                                        callback.onSuccess(stream, finalLink + query);
                                    }
                                } catch (MalformedURLException e) {
                                    e.printStackTrace();
                                    callback.onError("");
                                }
                            } else {
                                // Every failure on this path, including a network error, is
                                // reported as an empty string.
                                callback.onError("");
                            }
                        } else {
                            callback.onError("");
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        callback.onError("");
                    }
                });

        requestQueue.add(request);
    }

    /** Downloads the page and extracts the last {@code m3u8} url found in it. */
    private void requestM3u8(final StreamInfo stream, final ResultCallback callback) {
        com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(
                stream.getUrl(),
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            // Matches an optional http or https scheme, then '//', then non-quote,
                            // non-space characters containing m3u8, so protocol-relative links are
                            // found too.
                            Pattern pattern = Pattern.compile("(http:|https:)?//[^\" ]+m3u8[^\"' ]*");
                            Matcher matcher = pattern.matcher(response);

                            List<String> links = new ArrayList<>();

                            while (matcher.find()) {
                                links.add(matcher.group());
                            }

                            // The last match in the page is used. With no matches, get(-1) throws,
                            // which is reported as 18x602, or as 18x601 if the runtime raises a
                            // plain IndexOutOfBoundsException.
                            String link = links.get(links.size() - 1);
                            // Removes backslashes so that JSON-escaped links such as
                            // https:\/\/host/a.m3u8 become usable URLs.
                            link = link.replace("\\", "");

                            callback.onSuccess(stream, link);

                        } catch (ArrayIndexOutOfBoundsException e) {
                            e.printStackTrace();
                            callback.onError("18x602");

                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onError("18x601");
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        if (error.networkResponse != null) {
                            // The prefix 18 is fixed because only type 18 reaches this method.
                            callback.onError("18x" + error.networkResponse.statusCode);
                        } else {
                            callback.onError("18x607");
                        }
                    }
                }
        );

        request.setShouldCache(false);
        requestQueue.add(request);
    }
}
