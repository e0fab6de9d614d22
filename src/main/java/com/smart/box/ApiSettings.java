/*
 * Keeps server settings and tokens in the app's default SharedPreferences, so every instance reads
 * and writes the same stored values whatever Context it is given. The JSON constructor decodes
 * each field with TextBuffer.decodeBase64 and saves it at once. The getters later read those
 * stored values back and return an empty string or zero when nothing was saved. Every endpoint
 * getter appends a fixed path to getBaseUrl, so a value stored under base_url moves all endpoints
 * together.
 */
package com.smart.box;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

class ApiSettings{
    private SharedPreferences prefs;

    ApiSettings(Context context){
        prefs= PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Each value is looked up by a fixed key, turned to text with toString, then decoded before it
     * is saved. A missing key makes json.get throw JSONException, and any values saved before that
     * point stay stored.
     */
    ApiSettings(Context context, JSONObject json) throws JSONException {
        prefs= PreferenceManager.getDefaultSharedPreferences(context);
        setTokenA(TextBuffer.decodeBase64(json.get("Y2FsYWFtb19pa3Mw").toString()));
        setTokenB(TextBuffer.decodeBase64(json.get("dG9jeW5fYmFpczAw").toString()));
        setTokenC(TextBuffer.decodeBase64(json.get("ZmFtYW50YXJhbmFfdGF0aTAw").toString()));
        setTokenD(TextBuffer.decodeBase64(json.get("YmVsZ2lfMzgw").toString()));
        setSessionM(TextBuffer.decodeBase64(json.get("cmhhbm51X05lZ2Vz").toString()));
        // The decoded text must be a plain decimal long. Otherwise Long.parseLong throws
        // NumberFormatException, which is unchecked and not a JSONException, so it reaches the
        // caller outside the declared throws clause.
        setServerLastModified(Long.parseLong(TextBuffer.decodeBase64(json.get("TGFzdE1vZGlmaWVk").toString())));
    }

    /**
     * apply writes to disk asynchronously, but a later load through the same preferences already
     * sees the new value in memory.
     */
    private void saveString(String key, String value){
        prefs.edit().putString(key, value).apply();
    }

    private void saveInt(String key, int value){
        prefs.edit().putInt(key, value).apply();
    }

    private void saveLong(String key, long value){
        prefs.edit().putLong(key, value).apply();
    }

    private String loadString(String key, String defValue){
        return prefs.getString(key, defValue);
    }

    private int loadInt(String key, int defValue){
        return prefs.getInt(key, defValue);
    }

    private long loadLong(String key, long defValue){
        return prefs.getLong(key, defValue);
    }

    String getTokenA() {
        return loadString("t21", "");
    }

    void setTokenA(String tokenA) {
        saveString("t21", tokenA);
    }

    String getTokenB() {
        return loadString("t22", "");
    }

    void setTokenB(String tokenB) {
        saveString("t22", tokenB);
    }

    String getTokenC() {
        return loadString("t33", "");
    }

    void setTokenC(String tokenC) {
        saveString("t33", tokenC);
    }

    String getTokenD() {
        return loadString("t38", "");
    }

    void setTokenD(String tokenD) {
        saveString("t38", tokenD);
    }


    /**
     * Falls back to a built-in default when nothing is stored under base_url. The endpoint getters
     * below append their paths directly, so a stored value has to end in a slash.
     */
    String getBaseUrl(){
        return loadString("base_url", "https://app.streamhost.example/app/");
    }

    String getListUrl(){
        return getBaseUrl()+"list.bb/";
    }

    String getVodsUrl(){
        return getBaseUrl()+"vods.bb/";
    }

    String getRequestUrl(){
        return getBaseUrl()+"request.bb/";
    }

    String getReportUrl(){
        return getBaseUrl()+"report.bb/";
    }

    String getAddUserInfoUrl(){
        return getBaseUrl()+"adduserinfo.bb/";
    }

    /**
     * Both timestamps read as 0 until first written. The server one is set by the JSON
     * constructor.
     */
    public void setServerLastModified(long time){
        saveLong("ServerLastModified", time);
    }

    public long getServerLastModified(){
        return loadLong("ServerLastModified", 0);
    }

    public void setClientLastModified(long time){
        saveLong("ClientLastModified", time);
    }

    public long getClientLastModified(){
        return loadLong("ClientLastModified", 0);
    }

    String getSessionM() {
        return loadString("sM", "");
    }

    /**
     * Private, so the session value can be set only through the JSON constructor.
     */
    private void setSessionM(String sessionM) {
        saveString("sM", sessionM);
    }
}
