/*
 * Stores channels and their streams in two SQLite tables and rebuilds them into Channel objects.
 * insertChannel writes one channel row and then one stream row per stream, numbering the streams
 * by list position so that loadChannels can restore their order. loadChannels reads all streams
 * first and groups them by channelId into a map. It then walks the channel rows, attaches each
 * channel's list, and drops channels whose country or category is locked in the default shared
 * preferences. Access goes through one process-wide instance from getInstance.
 */
package com.smart.box;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Persistence layer for channels and their streams
 */

public class ChannelDatabase extends SQLiteOpenHelper {

    /**
     * Holds the application context passed in by getInstance; loadChannels uses it for the default
     * preferences and the lock key strings.
     */
    private Context context;

    private final static String DATABASE_NAME = "smartbox.db";
    private final static int DATABASE_VERSION = 1;

    private final static String TABLE_CHANNELS = "live_channels";

    private final static String TABLE_STREAMS = "live_streams";

    private static ChannelDatabase instance;

    /**
     * The helper is created on the first call from the application context, so the singleton never
     * holds an Activity. Later calls ignore their argument and return the same instance.
     */
    public static ChannelDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new ChannelDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private ChannelDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // channels
        String channelsTable = "CREATE TABLE " + TABLE_CHANNELS + "(" +
                "recordId INTEGER, " +
                "channelId INTEGER PRIMARY KEY, " +
                "name TEXT, " +
                "wizName TEXT, " +
                "imagePath TEXT, " +
                "catId INTEGER, " +
                "catName TEXT, " +
                "catPriority INTEGER, " +
                "countryId INTEGER, " +
                "countryName TEXT" +
                ")";
        // channelId is the primary key, so each channel id can be stored once; recordId is a
        // separate column that loadChannels sorts on to keep insertion order.
        db.execSQL(channelsTable);

        // streams
        String streamsTable = "CREATE TABLE " + TABLE_STREAMS + "(" +
                "recordId INTEGER, " +
                "streamId INTEGER PRIMARY KEY, " +
                "channelId INTEGER, " +
                "url TEXT, " +
                "token INTEGER, " +
                "quality TEXT, " +
                "playerUserAgent TEXT, " +
                "playerReferer TEXT" +
                ")";
        // Streams point to their channel only by the channelId value, with no declared foreign
        // key; streamId is unique across all streams.
        db.execSQL(streamsTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops both tables and recreates them empty, so every stored channel
        // and stream is lost and must be inserted again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHANNELS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_STREAMS);

        onCreate(db);
    }

    /**
     * Saves a channel to the database
     */
    public void insertChannel(SQLiteDatabase db, int recordId, Channel channel) {
        // The channel row is written through the caller's db, and its streams through
        // insertStream. If channelId already exists, SQLiteDatabase.insert returns -1 instead of
        // throwing, and the loop below still runs.
        ContentValues values = new ContentValues();
        values.put("recordId", recordId);
        values.put("channelId", channel.getId());
        values.put("name", channel.getName());
        values.put("wizName", channel.getSecondaryName());
        values.put("imagePath", channel.getLogoUrl());
        values.put("catId", channel.getCategory().getId());
        values.put("catName", channel.getCategory().getName());
        values.put("catPriority", channel.getCategory().getPriority());
        values.put("countryId", channel.getCountry().getId());
        values.put("countryName", channel.getCountry().getName());

        db.insert(TABLE_CHANNELS, "", values);

        List<StreamInfo> streams = channel.getStreams();
        // Each stream's recordId is its index in getStreams(), e.g. the third stream gets 2, which
        // loadChannels sorts on to rebuild the list in the same order.
        for (int x = 0; x < streams.size(); x++) {
            StreamInfo stream = streams.get(x);
            insertStream(channel.getId(), x, stream);
        }
    }

    /**
     * Saves a channel stream to the database
     * @param channelId channel id
     */
    public void insertStream(int channelId, int recordId, StreamInfo stream) {
        // Opens the writable database from this helper itself instead of taking one as a parameter
        // as insertChannel does.
        ContentValues values = new ContentValues();
        values.put("recordId", recordId);
        values.put("streamId", stream.getId());
        values.put("channelId", channelId);
        values.put("url", stream.getUrl());
        values.put("token", stream.getToken());
        values.put("quality", stream.getQuality());
        values.put("playerUserAgent", stream.getUserAgent());
        values.put("playerReferer", stream.getReferer());
        SQLiteDatabase db = getWritableDatabase();
        db.insert(TABLE_STREAMS, "", values);
    }

    /**
     * @return Returns the channels in the database, except those of locked countries and categories
     */
    public List<Channel> loadChannels() {
        List<Channel> channels = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // Channels come back in recordId order, which becomes the order of the returned list.
        Cursor channelsCursor = db.query(TABLE_CHANNELS, null, null, null, null, null, "recordId ASC");

        // Sorting by channelId and then recordId puts each channel's streams next to each other
        // and in their saved order, which the grouping loop below depends on.
        Cursor streamsCursor = db.query(TABLE_STREAMS,
                null,
                null,
                null,
                null,
                null,
                "channelId ASC, recordId ASC");

        Map<Integer, List<StreamInfo>> streamsMap = new HashMap<>();
        // Collects the run of streams for the channel currently being read; it is stored in
        // streamsMap when the channelId changes.
        List<StreamInfo> tempStreams = new ArrayList<>();

        // -1 stands for no channel read yet, so the first stream row always starts a new run.
        int lastChannelId = -1;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Locked ids are stored as strings, so channel ids are compared via String.valueOf below.
        // A missing preference gives an empty set and locks nothing.
        Set<String> lockedCountries = preferences.getStringSet(
                context.getString(R.string.key_country_lock), new HashSet<String>());

        Set<String> lockedCategories = preferences.getStringSet(
                context.getString(R.string.key_category_lock), new HashSet<String>());

        while (streamsCursor.moveToNext()) {
            int channelId = streamsCursor.getInt(streamsCursor.getColumnIndex("channelId"));

            // When channelId rises, the finished run is stored under the previous id and a new
            // list is started. For stream rows of channels 5, 5, 7: the first row stores an empty
            // list under -1. The first two rows then go into one list, stored under 5 when the
            // third row arrives. The third row's list is stored under 7 after the loop.
            if (channelId != -1 && channelId > lastChannelId
                    || channelsCursor.isLast()) {
                streamsMap.put(lastChannelId, tempStreams);
                tempStreams = new ArrayList<>();
            }

            int streamId = streamsCursor.getInt(streamsCursor.getColumnIndex("streamId"));
            String url = streamsCursor.getString(streamsCursor.getColumnIndex("url"));
            int token = streamsCursor.getInt(streamsCursor.getColumnIndex("token"));
            String quality = streamsCursor.getString(streamsCursor.getColumnIndex("quality"));
            String playerUserAgent = streamsCursor.getString(streamsCursor.getColumnIndex("playerUserAgent"));
            String playerReferer = streamsCursor.getString(streamsCursor.getColumnIndex("playerReferer"));

            StreamInfo stream = new StreamInfo(streamId,
                    url,
                    token,
                    quality,
                    playerReferer,
                    playerUserAgent);

            tempStreams.add(stream);
            lastChannelId = channelId;
        }

        // Stores the final run, which the loop itself never flushes; with no stream rows at all,
        // this puts an empty list under -1.
        streamsMap.put(lastChannelId, tempStreams);
        streamsCursor.close();

        while (channelsCursor.moveToNext()) {
            int channelId = channelsCursor.getInt(channelsCursor.getColumnIndex("channelId"));
            String name = channelsCursor.getString(channelsCursor.getColumnIndex("name"));
            String secondaryName = channelsCursor.getString(channelsCursor.getColumnIndex("wizName"));
            String imagePath = channelsCursor.getString(channelsCursor.getColumnIndex("imagePath"));

            int catId = channelsCursor.getInt(channelsCursor.getColumnIndex("catId"));
            String catName = channelsCursor.getString(channelsCursor.getColumnIndex("catName"));
            int catPriority = channelsCursor.getInt(channelsCursor.getColumnIndex("catPriority"));
            Category category = new Category(catId, catName, catPriority);

            int countryId = channelsCursor.getInt(channelsCursor.getColumnIndex("countryId"));
            String countryName = channelsCursor.getString(channelsCursor.getColumnIndex("countryName"));
            Country country = new Country(countryId, countryName);

            // A channel whose id had no stream rows gets an empty list rather than null.
            List<StreamInfo> channelStreams = streamsMap.get(channelId);

            if (channelStreams == null) {
                channelStreams = new ArrayList<>();
            }

            Channel channel = new Channel(channelId, name, secondaryName, imagePath, channelStreams, category, country);

            // Locked channels are built and then skipped, so they are missing from the result but
            // stay in the database.
            if (lockedCountries.contains(String.valueOf(channel.getCountry().getId())) ||
                    lockedCategories.contains(String.valueOf(channel.getCategory().getId()))) {
                continue;
            }
            channels.add(channel);
        }

        channelsCursor.close();

        return channels;
    }

    /**
     * Removes all channels and streams from the database
     */
    public void clearAll() {
        // Deletes every row but keeps both tables, so new inserts can follow at once.
        SQLiteDatabase db = getWritableDatabase();

        db.delete(TABLE_CHANNELS, null, null);
        db.delete(TABLE_STREAMS, null, null);
    }
}
