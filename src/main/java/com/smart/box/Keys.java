/*
 * Constant JSON field names used when parsing channel and VOD data. Some are plain names and
 * others are stored in encoded form. Channel passes every key it uses through
 * FallbackParser.parseOrDefault before the lookup, so both forms must be accepted by that method.
 */
package com.smart.box;

public class Keys {

    public final static String descriptionKey ="description";
    public final static String showDetailKey ="show_detail";

    public final static String channelListKey ="eY2hhbm5lbHNfbGlzdA==";

    /**
     * Channel reads the id, name, logo URL and stream list with strict getters. A key here that
     * does not resolve to a field present in the JSON therefore makes channel parsing throw.
     */
    public final static String channelIdKey ="rY19pZA==";
    public final static String channelNameKey ="ZY19uYW1l";
    public final static String channelNameAltKey ="Xd2l6X25hbWU=";
    public final static String logoUrlKey ="abG9nb191cmw=";
    public final static String streamsListKey ="Qc3RyZWFtX2xpc3Q=";

    public final static String catIdKey ="cat_id";
    public final static String countryIdKey ="country_id";
    public final static String catNameKey ="cat_name";
    public final static String countryNameKey ="country_name";
    public final static String countryPriorityKey ="country_priority";

    public final static String streamIdKey ="cc3RyZWFtX2lk";
    public final static String streamUrlKey ="Bc3RyZWFtX3VybA==";
    public final static String qualityKey ="quality";
    public final static String tokenKey ="AdG9rZW4=";
    public final static String refererKey ="referer";
    public final static String userAgentKey ="user_agent";
    /**
     * Channel reads the player referer and player user agent keys for streams, not refererKey and
     * userAgentKey.
     */
    public final static String playerUserAgentKey="player_user_agent";
    public final static String playerRefererKey="player_referer";
    public final static String playerHeadersKey="player_headers";

    public final static String categoriesListKey ="categories_list";
    public final static String countriesListKey ="countries_list";

    public final static String releaseYearKey ="release_year";
    public final static String genreKey ="genre";
    public final static String largePosterKey ="large_poster";
    public final static String castKey ="cast";
}
