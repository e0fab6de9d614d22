/*
 * Loads channel and video-on-demand lists from JSON cached in the default shared preferences,
 * keeps them in the static fields channels and vodList, and hands them to callers through callback
 * interfaces. Channels come from memory, from the channel database, or from a background parse of
 * the cache that also rewrites the database; VOD items come from memory or a background parse.
 * Category and country lists are parsed from the same cached JSON, and the category filters read
 * the in-memory lists, so a load must finish before filtering. The class also holds device and app
 * helpers: hashing, a signature digest, request building, an encoded auth token, date and duration
 * formatting, the wlan0 MAC address and grid sizing.
 */
package com.smart.box;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.preference.PreferenceManager.getDefaultSharedPreferences;

public class ChannelRepository {

    /**
     * Shared by every caller; null until the first VOD load finishes, then replaced whole by each
     * VodLoadTask.
     */
    static List<VodItem> vodList;
    /**
     * Null until a load finishes; replaced whole either by ChannelLoadTask or by the database
     * thread in loadChannels.
     */
    static List<Channel> channels;

    static List<Channel> getChannels() {
        return channels;
    }

    /**
     * needsRefresh forces a reparse of the cache; otherwise an in-memory list is returned at once,
     * and only when none exists is the database read on a new thread.
     */
    static void loadChannels(Context context, boolean needsRefresh, final ChannelCallback callback) {
            if (needsRefresh) {
                Log.i("mytag", "get new list from json");
                new ChannelLoadTask(callback).execute(context);

            } else if (channels != null) {
                Log.i("mytag", "returning old list");
                callback.onChannelsReady(channels);
            } else {
                        Log.i("mytag", "get list from db");
                        final ChannelDatabase database = ChannelDatabase.getInstance(context);
                        // The handler binds to the calling thread's looper, so this path must be
                        // entered from a thread that has one, such as the main thread;
                        // handleMessage then runs there, not on the loader thread.
                        Handler handler = new Handler(new Handler.Callback() {

                            @Override
                            public boolean handleMessage(Message message) {
                                Log.i("mytag", "returning data from handler callback");
                                // An empty database, for example before any cache parse, falls
                                // back to parsing the cache, which also refills the database.
                                if (channels.size() == 0) {
                                    new ChannelLoadTask(callback).execute(context);
                                } else {
                                    callback.onChannelsReady(channels);
                                }
                                return true;
                            }
                        });
                        Thread loader = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The field is assigned on the loader thread before the message is
                                // sent, so the handler sees the new list when it runs.
                                channels = database.loadChannels();
                                handler.sendEmptyMessage(1);
                            }
                        });
                        loader.start();
            }

    }

    /**
     * A null vodList counts as needing a load; VOD has no database step, so every load parses the
     * cache.
     */
    static void loadVodList(Context context, boolean needsRefresh, final VodCallback callback) {
        if (needsRefresh || vodList == null) {
            new VodLoadTask(callback).execute(context);
        } else {
            Log.i("mytag", "returning old vod list");
            callback.onVodsReady(vodList);
        }
    }

    /**
     * Parses the vodCache preference off the main thread, sets vodList, then delivers it in
     * onPostExecute, which runs on the main thread.
     */
    static class VodLoadTask extends AsyncTask<Context, Void, Void> {
        VodCallback callback;
        VodLoadTask(VodCallback c) { callback = c; }

        @Override
        protected Void doInBackground(Context... contexts) {
            SharedPreferences pref = getDefaultSharedPreferences(contexts[0]);
            // Filled here and published whole at the end. A failure part way keeps the items
            // parsed up to that point.
            List<VodItem> loaded = new ArrayList<>();
            String vodCache = pref.getString("vodCache", null);
            // With no cache, vodList becomes an empty list rather than staying null, so the filter
            // methods can iterate it.
            if (vodCache != null) {
                try {
                    JSONObject obj = new JSONObject(vodCache);
                    JSONArray channelList = obj.getJSONArray(FallbackParser.parseOrDefault("eY2hhbm5lbHNfbGlzdA=="));
                    for (int i = 0; i < channelList.length(); i++) {
                        JSONObject o = channelList.getJSONObject(i);
                        // The array index is passed so each item's category gets priority index +
                        // 1.
                        VodItem s = new VodItem(o,i);
                        loaded.add(s);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A cache that fails to parse is removed, so later loads find no cache and
                    // yield an empty list instead of failing again.
                    pref.edit().putString("vodCache", null).apply();
                }
            }
            vodList = loaded;
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            callback.onVodsReady(vodList);
        }
    }

    /**
     * Same flow as VodLoadTask, except the parsed channels are also written to the channel
     * database that the database path of loadChannels reads later.
     */
    static class ChannelLoadTask extends AsyncTask<Context, Void, Void>  {
        ChannelCallback callback;
        ChannelLoadTask(ChannelCallback c) {callback = c;}

        @Override
        protected Void doInBackground(Context... contexts) {
            SharedPreferences pref = getDefaultSharedPreferences(contexts[0]);
            // Filled here and published whole at the end.
            List<Channel> loaded = new ArrayList<>();
            String channelList = pref.getString("channelCache", null);
            if (channelList != null) {
                try {
                    JSONObject obj = new JSONObject(channelList);
                    JSONArray jsonChannels = obj.getJSONArray(FallbackParser.parseOrDefault("eY2hhbm5lbHNfbGlzdA=="));
                    ChannelDatabase database = ChannelDatabase.getInstance(contexts[0]);
                    // The table is emptied and refilled in one transaction, which a failure rolls
                    // back, keeping the old rows. Record ids in the database are list positions.
                    SQLiteDatabase db = database.getWritableDatabase();
                    db.beginTransaction();
                    try {
                        database.clearAll();
                        for (int i = 0; i < jsonChannels.length(); i++) {
                            JSONObject channel = jsonChannels.getJSONObject(i);
                            // The index doubles as the channel's position and its database record
                            // id.
                            Channel ch = new Channel(channel,i);
                            loaded.add(ch);
                            database.insertChannel(db,i,ch);
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    pref.edit().putString(contexts[0].getString(R.string.channel_cache), null).apply();
                    // Toasts need a looper, which this worker thread lacks.
                    final Context app = contexts[0].getApplicationContext();
                    // Posting to the main looper's handler runs the toast on the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(app, "Please Restart The App", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            channels = loaded;
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // onPostExecute runs on the main thread, so the callback may touch views.
            callback.onChannelsReady(channels);
        }
    }

    interface ChannelCallback {
        void onChannelsReady(List<Channel> channels);
    }

    interface VodCallback {
        void onVodsReady(List<VodItem> vods);
    }

    /**
     * Requires channels to be loaded; the callback runs synchronously on the calling thread. Lock
     * sets hold ids as decimal strings, so a channel in category 4 from country 12 is kept only if
     * id is 4, "12" is not in the country set and "4" is not in the category set.
     */
    static void filterChannelsByCategory(Context context, int id, final ChannelCallback callback) {
        SharedPreferences pref = getDefaultSharedPreferences(context);
        Set<String> blockedCountries = pref.getStringSet(context.getString(R.string.key_country_lock), new HashSet<String>());
        Set<String> blockedCategories = pref.getStringSet(context.getString(R.string.key_category_lock), new HashSet<String>());
        final List<Channel> list = new ArrayList<>();
        for (int i = 0; i < channels.size(); i++) {
            Channel ch  = channels.get(i);
            if (ch.getCategory().getId() == id &&
                    !blockedCountries.contains(String.valueOf(ch.getCountry().getId())) &&
                        !blockedCategories.contains(String.valueOf(ch.getCategory().getId())))
                list.add(ch);
        }
        callback.onChannelsReady(list);
    }

    /**
     * Requires vodList to be loaded; no lock sets apply to VOD, and the callback runs
     * synchronously.
     */
    static void filterVodByCategory(Context context, int id, final VodCallback callback) {
        final List<VodItem> list = new ArrayList<>();
        for (int i = 0; i < vodList.size(); i++) {
            VodItem vod  = vodList.get(i);
            if (vod.getCategory().getId() == id )
                list.add(vod);
        }
        callback.onVodsReady(list);
    }

    /**
     * key names the preference holding the cached JSON; a key containing "channel" reads user
     * priorities stored under "cat:<id>", any other key under "vod:<id>", each defaulting to the
     * category's position plus one.
     */
    static List<Category> loadCategories(Context context, String key) {
        List<Category> categories  = new ArrayList<>();
        SharedPreferences pref = getDefaultSharedPreferences(context);
        String channelList = pref.getString(key, null);
        if (channelList != null) {
            try {
                JSONObject obj = new JSONObject(channelList);
                JSONArray jsonCategories = obj.getJSONArray(FallbackParser.parseOrDefault("categories_list"));
                for (int i = 0; i < jsonCategories.length(); i++) {
                    JSONObject c = jsonCategories.getJSONObject(i);
                    int catId = c.getInt(FallbackParser.parseOrDefault("cat_id"));
                    String name = c.getString(FallbackParser.parseOrDefault("cat_name"));
                    int priority;
                    if (key.contains("channel"))
                        priority = pref.getInt("cat:" + catId, i + 1);
                    else
                        priority = pref.getInt("vod:" + catId, i + 1);
                    Category cat = new Category(catId, name, priority);
                    categories.add(cat);
                }
                // Sorts by ascending priority, ties by name. Example: A (id 5, index 0) and B (id
                // 7, index 1) with "cat:7" set to 0 get priorities 1 and 0, so B comes first. The
                // sort sits inside the try, so a parse failure returns the categories read so far
                // in file order.
                Collections.sort(categories, new Comparator<Category>() {
                    @Override
                    public int compare(Category e1, Category e2) { // priority
                        if (e1.getPriority() == e2.getPriority())
                            return e1.getName().compareTo(e2.getName());
                         else
                            return e1.getPriority() - e2.getPriority();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return categories;
    }

    static boolean hasChannelCache(Context context) {
        return getDefaultSharedPreferences(context).getString("channelCache", null) != null;
    }

    /**
     * Countries keep cache order and carry no priority; a parse failure returns those read before
     * it, and a missing cache gives an empty list.
     */
    static List<Country> loadCountries(Context context) {
        List<Country> countries  = new ArrayList<>();
        SharedPreferences pref = getDefaultSharedPreferences(context);
        String channelList = pref.getString("channelCache", null);
        if (channelList != null) {
            try {
                JSONObject obj = new JSONObject(channelList);
                JSONArray jsonCountries = obj.getJSONArray(FallbackParser.parseOrDefault("countries_list"));
                for (int i = 0; i < jsonCountries.length(); i++) {
                    JSONObject c = jsonCountries.getJSONObject(i);
                    int countryId = c.getInt(FallbackParser.parseOrDefault("country_id"));
                    String name = c.getString(FallbackParser.parseOrDefault("country_name"));
                    Country country = new Country(countryId, name);
                    countries.add(country);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return countries;
    }

    /**
     * With the settings lock off, settings open directly; with it on, a password dialog guards
     * them.
     */
    static void showSettingsGate(final Activity activity) {
        if (getDefaultSharedPreferences(activity).getBoolean(activity.getString(R.string.key_lock_settings), false) == false) {
            Intent intent = new Intent(activity, SettingsActivity.class);
            // startedBy marks the unlocked path; the password path below starts SettingsActivity
            // without this extra.
            intent.putExtra("startedBy", "main");
            activity.startActivity(intent);
        } else {
            try {
                final SharedPreferences pref = getDefaultSharedPreferences(activity);
                new AlertDialog.Builder(activity)
                        .setTitle("Authentication Required")
                        .setMessage("Enter password to access settings")
                        .setView(R.layout.input_alert_layout)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Dialog d = (Dialog) dialog;
                                // The field belongs to the dialog's custom layout, so it is looked
                                // up on the dialog rather than on the activity.
                                EditText input = (EditText) d.findViewById(R.id.edittext_1);
                                String password = input.getText().toString().trim();
                                if (password.isEmpty())
                                    Toast.makeText(activity, "no password entered", Toast.LENGTH_SHORT).show();
                                else if ( password.equals(pref.getString(activity.getString(R.string.key_category_password), "1234"))) {
                                    Intent intent = new Intent(activity, SettingsActivity.class);
                                    activity.startActivity(intent);
                                } else {
                                    Toast.makeText(activity, "invalid password", Toast.LENGTH_SHORT).show();
                                }
                            }})
                        .setNegativeButton("CANCEL", null).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Given any string, this routine creates an MD5 hash to Hex.
     * @param input Any String.
     * @return A String that is the Hex representation of the md5 hash.
     */
     static String md5Hex(final String input) {
        byte[] thedigest;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // input must be non-null; the digest is always 16 bytes.
            thedigest = md.digest(input.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

        final StringBuilder sb = new StringBuilder(2 * thedigest.length);
        for (final byte b : thedigest) {
            // Masking with 0xff turns the signed byte into 0..255, and values below 16 get a
            // leading zero so each byte is two digits, giving 32 characters. Example: byte -6
            // becomes 250, written "fa"; byte 10 becomes "0a".
            final int bi = b & 0xff;
            if (bi < 16) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(bi));
        }

        return sb.toString();
    }

    /**
     * Reads the 'android_id' from the secure settings if it is present in the system settings.
     * @param context typically current Activity
     * @return The MD5 hex of the 'android_id' value, or the value Droid_Emulator if not found.
     */
    @SuppressLint("HardwareIds")
    static String getAndroidId(final Context context) {
        if (Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) != null) {
            String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return md5Hex(android_id);
        } else {
            return "Droid_Emulator";
        }
    }

    /**
     * Given a URL, parses the query parameters into a Map.
     * @param url any URL with querystring parameters like key1=value1&key2=value2&etc
     * @return A Map of the query parameters from the url.
     */
    static Map<String, String> parseQuery(final URL url) {
        final Map<String, String> result = new LinkedHashMap<String, String>();
        // Each key is the text before the first '=', each value everything after it, so "a=b=c"
        // maps a to "b=c"; a repeated key keeps its first position but takes the last value.
        for (final String parameter : url.getQuery().split("&")) {
            final String key = URLDecoder.decode(parameter.substring(0, parameter.indexOf("=")));
            final String value = URLDecoder.decode(parameter.substring(parameter.indexOf("=") + 1));
            result.put(key, value);
        }
        return result;
    }

    static String describeError(final Exception e, final Checksum checksum) {
        // The exception is not consulted; the message depends only on the checksum's value.
        return ErrorMessages.forChecksum(checksum.getChecksum());
    }

    /**
     * Returns the digest of this app's signing certificate, using the algorithm named by R.string.md5.
     * The result is cached in the shared preferences.
     * @param context typically current Activity
     * @return an uppercase String hex representation of the digest with colons delimiting bytes.
     */
    static String getSignatureHash(final Context context) {
        final  SharedPreferences prefs = getDefaultSharedPreferences(context);
        final String prefKey = "ssshhh";
        String result = prefs.getString(prefKey, null);
        // A cached value, including an empty one stored after a failed lookup, is returned without
        // recomputing.
        if (result != null) return result;
        final PackageManager pm = context.getPackageManager();
        final String packageName = context.getPackageName();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Only the first signer's certificate is digested.
        final byte[] signature = packageInfo.signatures[0].toByteArray();
        final ByteArrayInputStream byteArray = new ByteArrayInputStream(signature);
        CertificateFactory cf = null;
        try {
            cf = CertificateFactory.getInstance("X509");
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        X509Certificate c = null;
        try {
            c = (X509Certificate) cf.generateCertificate(byteArray);
        } catch (CertificateException | NullPointerException e) {
            e.printStackTrace();
        }
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance(context.getString(R.string.md5));
            result = toHexColon(md.digest(c.getEncoded()));
        } catch (NoSuchAlgorithmException | CertificateEncodingException | NullPointerException e) {
            e.printStackTrace();
        }
        // Any failure above leaves result null, which is stored and returned as an empty string.
        if (result == null) result = "";
        prefs.edit().putString(prefKey, result).apply();
        return result;
    }

    /**
     * Integer.toHexString sign-extends negative bytes, so only the last two digits are kept: -1
     * gives "ffffffff", trimmed to "FF", and 10 gives "a", padded to "0A". Bytes join with colons,
     * so {10, -1} gives "0A:FF".
     */
    private static String toHexColon(final byte[] bytes) {
        final StringBuilder sb = new StringBuilder(2 * bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            String h = Integer.toHexString(bytes[i]);
            final int l = h.length();
            if (l == 1) h = "0" + h;
            if (l > 2) h = h.substring(l - 2, l);
            sb.append(h.toUpperCase());
            if (i < (bytes.length - 1)) sb.append(':');
        }
        return sb.toString();
    }

    /**
     * The header map replaces Volley's default headers when non-null; the params map is sent as
     * form data only for POST, and other methods or a null map fall back to Volley's defaults.
     */
    static StringRequest newRequest(int method, String url,
                                  Response.Listener<String> listener, Response.ErrorListener errorListener,
                                  final Map<String, String> headers,
                                  final Map<String, String> params) {
        return new StringRequest(
                method,
                url,
                listener, errorListener)
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                if (headers != null) {
                    return headers;
                }
                return super.getHeaders();
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // method is the factory argument captured by the anonymous subclass.
                if (method == Request.Method.POST) {
                    if (params != null) {
                        return params;
                    }
                }
                return super.getParams();
            }
        };
    }

    /**
     * Builds a Base64-encoded, pipe-delimited token from a timestamp hash, the package name,
     * the signature hash, device info, the SDK version, the device id and a device UUID.
     * @param context typically current Activity
     * @return A String. See description for method.
     */
    static String buildAuthToken(final Context context) {
        final  String packageName = context.getPackageName();
        final  String keyHash = getSignatureHash(context);
        final  String deviceInfo = DeviceInfo.getInfo();
        final  int osNumber = Build.VERSION.SDK_INT;
        long timeStamp = System.currentTimeMillis();

        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = "";
        // Without READ_PHONE_STATE the device id stays empty; with it, a missing id becomes the
        // text "null".
        if (ActivityCompat.checkSelfPermission(context,Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                deviceId = manager.getDeviceId();
                 if(deviceId == null)
                       deviceId = "null";

        }

        DeviceIdentifier identifier = new DeviceIdentifier(context);
        String deviceUuid = identifier.getDeviceUuid().toString();

        Log.i("mytag","uuid: " + deviceUuid);

        // The first segment is the MD5 of the timestamp, which also appears later in encoded form,
        // and a constant 1 is encoded between the SDK version and the timestamp.
        String userId = md5Hex(String.valueOf(timeStamp)) + "|" +  base64Encode(packageName) + "|" + base64Encode(keyHash) + "|" +  base64Encode(deviceInfo) +
                "|" + base64Encode(String.valueOf(osNumber) + "|" + base64Encode(String.valueOf(1)) + "|" + base64Encode(String.valueOf(timeStamp)) + "|" + base64Encode(deviceId) + "|" + base64Encode(deviceUuid) );
        // The pipe-joined string is encoded once more, so reading the fields back needs an outer
        // Base64 decode first.
        return base64Encode(userId);
    }

    /**
     * Encodes with the platform default charset; Base64.DEFAULT ends its output with a newline,
     * which stays in every encoded piece.
     */
    private static String base64Encode(final String stringVal) {
        return Base64.encodeToString(stringVal.getBytes(), Base64.DEFAULT);
    }

    /**
     * Drops three leading characters after trimming, then decodes the rest into a string in the
     * default charset; input shorter than three characters makes substring throw.
     */
    static String decodeBase64Offset(final String s) {
        String myEncodedString = s.trim();
        // decode base64 string
        myEncodedString = myEncodedString.substring(3);
        byte[] urlDecodedByte = Base64.decode(myEncodedString.getBytes(), Base64.DEFAULT);
        return new String(urlDecodedByte);
    }

    /**
     * Locale.US keeps day and month names English on any device; a string that does not match the
     * pattern throws ParseException. The zone written in the text fixes the instant, and setting
     * the calendar's zone afterwards leaves getTimeInMillis unchanged.
     */
    static long parseHttpDate(final String sDate) throws ParseException {
        final String RFC_7231_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss z";
        final SimpleDateFormat dateFormat = new SimpleDateFormat(RFC_7231_DATE_FORMAT, Locale.US);
        final Calendar c = Calendar.getInstance();
        final Date d = dateFormat.parse(sDate);
        c.setTime(d);
        c.setTimeZone(TimeZone.getTimeZone("GMT"));
        return c.getTimeInMillis();
    }

    /**
     * Example: 3725000 ms is 3725 s, giving 1 hour, 125 s left, then 2 minutes and 5 seconds, so
     * "1:02:05"; 65000 ms gives "01:05", and anything under one second gives "00:00".
     */
    static String formatDuration(long duration) {
        if (duration < 1000)
            return "00:00";
        duration = duration/1000;
        String sbString = "";
        long hr = 0, min = 0, sec = 0;
        hr = duration / 3600; duration = duration % 3600;
        min = (duration / 60); duration = duration % 60;
        sec = duration;
        // Hours appear only when nonzero and are not padded; minutes and seconds always take two
        // digits.
        if (hr > 0) sbString += (hr + ":");
        if (min >= 10) sbString += (min + ":"); else sbString += ("0" + min+":");
        if (sec >= 10) sbString += sec; else sbString += ("0" + sec);
        return sbString;
    }

    /**
     * Returns the colon-separated uppercase MAC of the interface named wlan0, an empty string when
     * that interface reports no hardware address, and the placeholder below when no such interface
     * exists or enumeration fails.
     */
    public static String getWifiMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase("wlan0"))
                    continue;
                byte[] mac = intf.getHardwareAddress();
                if (mac == null)
                    return "";
                StringBuilder buf = new StringBuilder();
                // %02X prints a negative byte as its unsigned value, so -1 becomes "FF"; the
                // trailing colon is removed after the loop.
                for (byte aMac : mac) buf.append(String.format("%02X:",aMac));
                if (buf.length() > 0)
                    buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ignored) { } // errors fall through to the placeholder address
        return "02:00:00:00:00:00";
    }

    // number of 120dp-wide thumbnails that fit across the screen
    public static int getGridColumnCount(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        // Example: 1080 px at density 3.0 is 360 dp, giving 3 columns; the cast truncates, so 350
        // dp gives 2.
        return (int) (dpWidth / 120);
    }
}
