/*
 * Holds one playable stream: id, URL, token, quality label, referer and user agent. It is
 * serializable, and only the URL and user agent have setters, so a copy can be adjusted without
 * changing its source.
 */
package com.smart.box;

import java.io.Serializable;

public class StreamInfo implements Serializable {
    /**
     * The no-argument constructor leaves these defaults, so only quality starts null.
     */
    private int id = 0;
    private String url = "";
    private int token = 0;
    private String quality;
    private String userAgent = "";
    private String referer = "";

    public StreamInfo() {}

    /**
     * Copy constructor: the result matches data field by field.
     */
    public StreamInfo (StreamInfo data) {
        // Arguments follow the main constructor's order, referer before user agent.
        this(data.getId(), data.getUrl(), data.getToken(),
                data.getQuality(), data.getReferer(), data.getUserAgent());
    }

    /**
     * Nulls are stored as given, replacing the empty-string defaults.
     */
    public StreamInfo(int sId, String sUrl, int sToken, String sQuality,
                      String sReferer, String sUserAgent ) {
        this.id = sId;
        this.url = sUrl;
        this.token = sToken;
        this.quality = sQuality;
        this.referer = sReferer;
        this.userAgent = sUserAgent;
    }

    public int getId() {
        return this.id;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String u) {
        this.url = u;
    }

    public int getToken() {
        return this.token;
    }

    public String getQuality() {
        return this.quality;
    }

        public String getUserAgent() {
        return this.userAgent;
    }

        public void setUserAgent(String ua) {
        this.userAgent = ua;
    }


    public String getReferer() {
        return this.referer;
    }
}
