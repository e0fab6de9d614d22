/*
 * Builds a channel from one JSON object. Each key from Keys first goes through
 * FallbackParser.parseOrDefault, and the result is used to read the id, the names, the logo URL,
 * the category, the country and a list of streams. URL fields are decoded with
 * PrefixedBase64.decodePrefixed. Required fields use strict getters and throw JSONException when
 * missing, while optional ones fall back to defaults. Equality and hashing use only the id, so two
 * channels with the same id count as the same entry in sets and list lookups.
 */
package com.smart.box;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Channel implements Serializable{

    private int id;
    private String name;
    private String secondaryName;
    private String logoUrl;
    private List<StreamInfo> streams;
    private Category category;
    private Country country;

    /**
     * The stored category priority is one above the caller's catPriority, so a caller passing 0
     * gets priority 1.
     */
    public Channel(JSONObject channelJSONObject, int catPriority) throws JSONException{
        // The id is read as a string and then parsed. A non-numeric id throws
        // NumberFormatException, which nothing here catches.
        id=Integer.parseInt(channelJSONObject.getString(FallbackParser.parseOrDefault(Keys.channelIdKey)));
        name=channelJSONObject.getString(FallbackParser.parseOrDefault(Keys.channelNameKey));
        secondaryName="";
        try {
            // optString returns an empty string for a missing key, so secondaryName stays empty
            // when the alternate name is absent.
            secondaryName=channelJSONObject.optString(FallbackParser.parseOrDefault(Keys.channelNameAltKey));
        } catch (Exception e){ }
        logoUrl=PrefixedBase64.decodePrefixed(channelJSONObject.getString(FallbackParser.parseOrDefault(Keys.logoUrlKey)));

        int catId=channelJSONObject.getInt(FallbackParser.parseOrDefault(Keys.catIdKey));
        String catName=channelJSONObject.getString(FallbackParser.parseOrDefault(Keys.catNameKey));
        category=new Category(catId, catName, catPriority+1);

        // Country fields are optional. A channel without them gets country id 0 and an empty name.
        int countryId=channelJSONObject.optInt(FallbackParser.parseOrDefault(Keys.countryIdKey), 0);
        String countryName=channelJSONObject.optString(FallbackParser.parseOrDefault(Keys.countryNameKey), "");
        country=new Country(countryId, countryName);

        JSONArray streamsListJSONArray=channelJSONObject.getJSONArray(FallbackParser.parseOrDefault(Keys.streamsListKey));
        List<StreamInfo> streamArrayList=new ArrayList<>();
        // Each stream is parsed on its own. A stream id or token that is missing or not numeric is
        // logged and replaced by 0. A missing stream URL throws instead and aborts the whole
        // channel.
        for (int j=0; j<streamsListJSONArray.length(); j++) {
            JSONObject streamJSONObject=streamsListJSONArray.getJSONObject(j);
            int streamIdInt;
            try{
                String streamIdString=streamJSONObject.getString(FallbackParser.parseOrDefault(Keys.streamIdKey));
                streamIdInt=Integer.parseInt(streamIdString);
            }catch (Exception e){
                e.printStackTrace();
                streamIdInt=0;
            }
            String streamUrl=PrefixedBase64.decodePrefixed(streamJSONObject.getString(FallbackParser.parseOrDefault(Keys.streamUrlKey)));
            // A missing quality is stored as the literal text "null". Referer and user agent below
            // instead map both a missing value and the text "null" to an empty string.
            String quality=streamJSONObject.optString(FallbackParser.parseOrDefault(Keys.qualityKey), "null");
            int tokenInt;
            try{
                String tokenString=streamJSONObject.getString(FallbackParser.parseOrDefault(Keys.tokenKey));
                tokenInt= Integer.parseInt(tokenString);
            }catch (Exception e){
                e.printStackTrace();
                tokenInt=0;
            }
            String referer=streamJSONObject.optString(FallbackParser.parseOrDefault(Keys.playerRefererKey), "");
            referer=referer.equals("null") ? "" : referer;
            String userAgent=streamJSONObject.optString(FallbackParser.parseOrDefault(Keys.playerUserAgentKey),"");
            userAgent=userAgent.equals("null") ? "" : userAgent;
            StreamInfo streamInfo=new StreamInfo(streamIdInt,streamUrl,tokenInt, quality, referer, userAgent);
            streamArrayList.add(streamInfo);
        }
        streams=streamArrayList;
    }

    public Channel(int id, String name, String secondaryName, String logoUrl, List<StreamInfo> streams, Category category, Country country){
        this.id=id;
        this.name=name;
        this.secondaryName=secondaryName;
        this.logoUrl=logoUrl;
        this.streams=streams;
        this.category=category;
        this.country=country;
    }

    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public String getSecondaryName() {
        return secondaryName;
    }
    public void setSecondaryName(String secondaryName) {
        this.secondaryName = secondaryName;
    }

    public String getLogoUrl() {
        return logoUrl;
    }
    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public List<StreamInfo> getStreams() {
        return streams;
    }
    public void setStreams(List<StreamInfo> streams) {
        this.streams = streams;
    }

    public Category getCategory() {
        return category;
    }
    public void setCategory(Category category) {
        this.category = category;
    }

    public Country getCountry() {
        return country;
    }
    public void setCountry(Country country) {
        this.country = country;
    }

    /**
     * Only ids are compared, so channels with different names or streams but equal ids are equal.
     * hashCode returns that same id, which keeps equals and hashCode consistent.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Channel && ((Channel) o).getId()==id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
