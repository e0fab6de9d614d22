/*
 * Builds one video-on-demand entry from a JSON object, decoding the name, logo and per-stream
 * fields with the prefix and suffix Base64 helpers and collecting a StreamInfo for each element of
 * the stream array. A missing required key or a non-numeric item id throws out of the constructor,
 * which ends the VOD cache parse in VodLoadTask. Items compare and hash by id alone.
 */
package com.smart.box;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VodItem implements Serializable {

    private int id;
    private String name;
    private String logo;
    private Category category;
    private List<StreamInfo> streams;

    public VodItem(JSONObject obj, int i) throws JSONException {
        // The id arrives as a string and must parse as a decimal integer, or NumberFormatException
        // escapes.
        id = Integer.parseInt(obj.getString(FallbackParser.parseOrDefault("rY19pZA==")));
        // The name drops its last character before decoding, the logo below its first.
        name = SuffixedBase64.decodeSuffixed(obj.getString(FallbackParser.parseOrDefault("ZY19uYW1l")));
        logo = PrefixedBase64.decodePrefixed(obj.getString(FallbackParser.parseOrDefault("abG9nb191cmw=")));
        int vodCatId = obj.getInt(FallbackParser.parseOrDefault("cat_id"));
        String categoryName = obj.getString(FallbackParser.parseOrDefault("cat_name"));
        // The list position plus one becomes the category's priority, matching the default in
        // loadCategories.
        category = new Category(vodCatId, categoryName, i + 1);
        Log.i("mytag", "name: " + name);
            JSONArray jsonStreams = obj.getJSONArray(FallbackParser.parseOrDefault("Qc3RyZWFtX2xpc3Q="));
            List<StreamInfo> streamList = new ArrayList<>();
            for (int j = 0; j < jsonStreams.length(); j++) {
                JSONObject jsonStream = jsonStreams.getJSONObject(j);

                int streamId = 0;
                try {
                    // The stream id is suffix-encoded like the name.
                    streamId = Integer.parseInt(SuffixedBase64.decodeSuffixed(jsonStream.getString(FallbackParser.parseOrDefault("cc3RyZWFtX2lk"))));
                } catch (Exception e) {
                    // streamId stays 0 when the value is missing or not a number
                }

                String streamUrl = PrefixedBase64.decodePrefixed(jsonStream.getString(FallbackParser.parseOrDefault("Bc3RyZWFtX3VybA==")));

                // An absent quality becomes the text "null", not a Java null.
                String quality = jsonStream.optString(FallbackParser.parseOrDefault("quality"), "null");

                int tokenId = 0;
                try {
                    // A missing or non-numeric token falls back to 0, like the stream id.
                    tokenId = Integer.parseInt(SuffixedBase64.decodeSuffixed(jsonStream.getString(FallbackParser.parseOrDefault("AdG9rZW4="))));
                } catch (Exception e) { }

                String userAgent = jsonStream.optString(FallbackParser.parseOrDefault("player_user_agent"), "");
                // The JSON text "null" and a missing key both give an empty user agent; the
                // referer below works the same way.
                if (userAgent.equals("null")) userAgent = "";

                String referer = jsonStream.optString(FallbackParser.parseOrDefault("player_referer"), "");
                if (referer.equals("null")) referer = "";

                // StreamInfo's constructor takes referer before user agent, matching this argument
                // order.
                streamList.add(new StreamInfo(streamId, streamUrl, tokenId, quality, referer, userAgent));
            }
            streams = streamList;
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

    public String getLogo() {
        return logo;
    }

    public List<StreamInfo> getStreams() {
        return streams;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    @Override
    public boolean equals(Object arg0) {
        // Two items with the same id are equal even if other fields differ, consistent with
        // hashCode returning the id.
        return (arg0 instanceof VodItem && ((VodItem) arg0).getId() == this.id);
    }

    @Override
    public int hashCode() {
        return id;
    }
}
