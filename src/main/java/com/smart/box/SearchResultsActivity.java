/*
 * Finds live channels or on-demand videos that match a search query or an id taken from the
 * launching intent, lists them in a grid sorted by category and then by name, and starts playback
 * when an item is tapped. A tap leads to a stream choice and then a player choice: a stored
 * default player id, or a selector dialog when that id is "-1". Channels go straight to
 * PlayerDispatcher, while a video's stream is first resolved to a fresh link behind a blocking
 * progress dialog. Helpers for toggling a favourite channel and for posting a channel problem
 * report share the same preferences and the channel adapter.
 */
package com.smart.box;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Runs in one mode only, chosen once in onCreate, so only one of the two adapters below is ever
 * created per instance.
 */
public class SearchResultsActivity extends AppCompatActivity
{

    /**
     * Used here only to get the report endpoint in showReportDialog.
     */
    private ApiSettings settings;
    /**
     * Set only in channel mode; toggleFavourite calls notifyDataSetChanged on it.
     */
    private ChannelListAdapter channelListAdapter;
    private VodAdapter vodAdapter;
    /**
     * Created lazily by fetchLinkAndPlay and reused for every later video link request.
     */
    private ProgressDialog progressDialog;
    /**
     * Turns a video's stream into a playable link; its callbacks arrive after the UI has moved on,
     * hence the lifecycle checks in fetchLinkAndPlay.
     */
    private StreamLinkResolver linkResolver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);

        linkResolver = new StreamLinkResolver(this);

        settings = new ApiSettings(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Extras: "query" may be null, "cid" defaults to 0 (meaning match by name), and "isLive"
        // defaults to true, so a bare intent runs a channel search.
        Intent intent = getIntent();
        String searchQuery = intent.getStringExtra("query");
        int itemId = intent.getIntExtra("cid", 0);
        if (intent.getBooleanExtra("isLive", true))
            searchChannels(searchQuery, itemId);
        else
            searchVod(searchQuery, itemId);

        // setStatusBarColor exists only from API 21, so older devices keep the theme's status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
    }


    @SuppressWarnings("ConstantConditions")
    private void searchVod(final String query, final int itemId)
    {
        // Without a query (an id lookup) the toolbar gets no subtitle.
        if (query != null)
            if (getSupportActionBar() != null)
                getSupportActionBar().setSubtitle("Search Query: \"" + query + "\"");


        final List<VodItem> vodList = new ArrayList<>();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String vod_cache_json = preferences.getString("vodCache", null);
        // The cached string only gates the search; if no video cache was ever stored the activity
        // closes before loading anything.
        if (vod_cache_json == null) {
            finish();
            return;
        }

        // The list arrives in a callback, so all filtering, sorting and grid setup happen inside
        // onVodsReady and vodList is filled there.
        ChannelRepository.loadVodList(this, false, new ChannelRepository.VodCallback()
        {
            @Override
            public void onVodsReady(List<VodItem> vods)
            {
                // An empty or missing list closes the screen instead of showing "no results".
                if (vods == null || vods.size() == 0) {
                    finish();
                    return;
                }

                for (int i = 0; i < vods.size(); i++) {
                    VodItem vodItem = vods.get(i);
                    int id = vodItem.getId();
                    // With cid 0 and a query, names match after removing spaces and upper-casing
                    // both sides: query " the off" becomes "THEOFF", found in "THEOFFICE".
                    // Otherwise only the id is compared, so a non-zero cid ignores the query, and
                    // cid 0 with a null query keeps only items whose id is 0.
                    if (itemId == 0 && query != null) {
                        if (vodItem.getName().replace(" ", "").toUpperCase().contains(query.trim().replace(" ", "").toUpperCase()))
                            vodList.add(vodItem);
                    } else if (itemId == id)
                        vodList.add(vodItem);
                }

                // The grid is made visible only further down, so on no match just the message text
                // is shown.
                if (vodList.size() == 0) {
                    ((TextView) findViewById(R.id.textview_1)).setText("No results found for " + "\"" + query + "\"");
                    return;
                }


                // Sorted before the adapter is built, so grid positions and vodList indexes stay
                // the same for the click handler.
                Collections.sort(vodList, new Comparator<VodItem>()
                {
                    @Override
                    public int compare(VodItem o1, VodItem o2)
                    {
                        return compareVods(o1, o2);
                    }

                    /**
                     * compares first vod with second one, by category id first and then by name ignoring case
                     *
                     * @param vod1 first vod
                     * @param vod2 second vod
                     * @return difference of the category ids, or the case-insensitive name comparison if both are in the same category
                     */
                    public int compareVods(final VodItem vod1, final VodItem vod2)
                    {
                        // Lower category ids come first: categories 2 and 5 give -3, so the
                        // category-2 item is placed first; equal categories fall through to the
                        // name.
                        int ret = vod1.getCategory().getId() - vod2.getCategory().getId();
                        if (ret == 0) {
                            return vod1.getName().compareToIgnoreCase(vod2.getName());
                        }
                        return ret;
                    }

                });


                final GridView gridView = findViewById(R.id.gridview_channels);
                vodAdapter = new VodAdapter(SearchResultsActivity.this, vodList);
                gridView.setAdapter(vodAdapter);
                gridView.setVisibility(View.VISIBLE);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                    {

                        // Reads the same vodList the adapter shows, so a grid position is a direct
                        // index into it.
                        if (vodList.size() == 0)
                            return;

                        if (position >= 0 && position < vodList.size()) {
                            final VodItem vod = vodList.get(position);
                            final List<StreamInfo> streamInfoList = vod.getStreams();
                            // More than one stream opens a chooser; labels are 1-based, so three
                            // streams give "Link 1" to "Link 3", each with its quality in brackets
                            // when known.
                            if (streamInfoList.size() > 1) {
                                String[] links_array = new String[streamInfoList.size()];
                                for (int i = 0; i < streamInfoList.size(); i++) {
                                    String tmpStr = "Link " + (i + 1);
                                    String quality = streamInfoList.get(i).getQuality();
                                    // A quality of the literal text "null" or an empty string is
                                    // treated as unknown and left off the label.
                                    if (!quality.equals("null") && !quality.isEmpty())
                                        tmpStr += " (" + quality + ")";
                                    links_array[i] = tmpStr;
                                }
                                new AlertDialog.Builder(SearchResultsActivity.this)
                                        .setTitle("We have got multiple links for " + vod.getName() + ". Please select one").setItems(links_array, new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                // The dialog's item index matches the streams list
                                                // because links_array was filled in the same order.
                                                StreamInfo streamInfo = streamInfoList.get(which);
                                                playVodLink(vod, streamInfo);
                                            }
                                        }).show();
                            } else if (streamInfoList.size() == 1) {
                                StreamInfo streamInfo = streamInfoList.get(0);
                                playVodLink(vod, streamInfo);
                            } else
                                Toast.makeText(SearchResultsActivity.this, R.string.no_links_available, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }


    @SuppressWarnings("ConstantConditions")
    private void searchChannels(final String query, final int itemId)
    {
        if (query != null)
            if (getSupportActionBar() != null)
                getSupportActionBar().setSubtitle("Search Query: \"" + query + "\"");

        // Unlike the video search, channels are read synchronously, so this method does all its
        // work before returning.
        final List<Channel> channelsList = new ArrayList<>();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SearchResultsActivity.this);
        String channel_cache_json = preferences.getString("channelCache", null);

        // No stored channel cache closes the activity before any lookup.
        if (channel_cache_json == null) {
            finish();
            return;
        }


        // Channels come from ChannelRepository's in-memory list; an empty or null list closes the
        // screen.
        List<Channel> channels = ChannelRepository.getChannels();
        if (channels == null || channels.size() <= 0) {
            finish();
            return;
        }

        for (int i = 0; i < channels.size(); i++) {
            Channel channel = channels.get(i);
            int id = channel.getId();
            // Same rule as the video search: space-free, upper-cased containment for a query,
            // exact id match otherwise.
            if (itemId == 0 && query != null) {
                if (channel.getName().replace(" ", "").toUpperCase().contains(query.trim().replace(" ", "").toUpperCase()))
                    channelsList.add(channel);
            } else if (itemId == id)
                channelsList.add(channel);
        }

        // The grid stays hidden and only the message is shown.
        if (channelsList.size() == 0) {
            ((TextView) findViewById(R.id.textview_1)).setText("No results found for " + "\"" + query + "\"");
            return;
        }


        Collections.sort(channelsList, new Comparator<Channel>()
        {
            @Override
            public int compare(Channel o1, Channel o2)
            {
                return compareChannels(o1, o2);
            }

            /**
             * compares first channel with second one, by category id first and then by name ignoring case
             *
             * @param channel1
             * @param channel2
             * @return difference of the category ids, or the case-insensitive name comparison if both are in the same category
             */
            public int compareChannels(final Channel channel1, final Channel channel2)
            {
                // Category id first, then name ignoring case; "abc" and "ABD" in one category give
                // a negative result, so "abc" sorts first.
                int ret = channel1.getCategory().getId() - channel2.getCategory().getId();
                if (ret == 0) {
                    return channel1.getName().compareToIgnoreCase(channel2.getName());
                }
                return ret;
            }

        });


        final GridView gridView = findViewById(R.id.gridview_channels);
        channelListAdapter = new ChannelListAdapter(SearchResultsActivity.this, channelsList);
        gridView.setAdapter(channelListAdapter);
        gridView.setVisibility(View.VISIBLE);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {

                if (channelsList.size() == 0)
                    return;

                // Same stream choice as for videos, but the chosen stream goes to playChannelLink.
                if (position >= 0 && position < channelsList.size()) {
                    final Channel channel = channelsList.get(position);
                    final List<StreamInfo> streamInfoList = channel.getStreams();
                    if (streamInfoList.size() > 1) {
                        String[] links_array = new String[streamInfoList.size()];
                        for (int i = 0; i < streamInfoList.size(); i++) {
                            String tmpStr = "Link " + (i + 1);
                            String quality = streamInfoList.get(i).getQuality();
                            if (!quality.equals("null") && !quality.isEmpty())
                                tmpStr += " (" + quality + ")";
                            links_array[i] = tmpStr;
                        }
                        new AlertDialog.Builder(SearchResultsActivity.this)
                                .setTitle("We have got multiple links for " + channel.getName() + ". Please select one").setItems(links_array, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        StreamInfo streamInfo = streamInfoList.get(which);
                                        playChannelLink(channel, streamInfo);
                                    }
                                }).show();
                    } else if (streamInfoList.size() == 1) {
                        StreamInfo streamInfo = streamInfoList.get(0);
                        playChannelLink(channel, streamInfo);
                    } else
                        Toast.makeText(SearchResultsActivity.this, R.string.no_links_available, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * The default player preference falls back to "1" when unset; "-1" means ask every time, and
     * picking an entry whose id is -1 in the selector does nothing.
     */
    public void playVodLink(final VodItem vodItem, final StreamInfo streamInfo)
    {
        if (vodItem == null)
            return;
        String defaultPlayerId = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.key_default_player), "1");
        if (defaultPlayerId.equals("-1")) {
            PlayerSelectorDialog dialog = new PlayerSelectorDialog(this);
            dialog.show(new PlayerSelectorDialog.PlayerCallback()
            {
                @Override
                public void onPlayerSelected(PlayerItem player)
                {
                    int playerId = player.getId();
                    if (playerId != -1)
                        fetchLinkAndPlay(playerId, vodItem, streamInfo);
                }
            });
        } else {
            // The stored id is a string preference, so it is parsed to an int before dispatch.
            fetchLinkAndPlay(Integer.parseInt(defaultPlayerId), vodItem, streamInfo);
        }
    }


    /**
     * Same player choice as playVodLink, but channels skip link resolution and go to launchPlayer.
     */
    public void playChannelLink(final Channel channel, final StreamInfo streamInfo)
    {
        if (channel == null)
            return;
        String defaultPlayerId = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.key_default_player), "1");
        if (defaultPlayerId.equals("-1")) {
            PlayerSelectorDialog dialog = new PlayerSelectorDialog(this);
            dialog.show(new PlayerSelectorDialog.PlayerCallback()
            {
                @Override
                public void onPlayerSelected(PlayerItem player)
                {
                    int playerId = player.getId();
                    if (playerId != -1)
                        launchPlayer(playerId, channel, streamInfo);
                }
            });
        } else {
            launchPlayer(Integer.parseInt(defaultPlayerId), channel, streamInfo);
        }
    }

    private void launchPlayer(int playerId, final Channel channel, final StreamInfo streamInfo)
    {
        // Checked before dispatching so an offline tap ends in a toast rather than a player
        // launch.
        if (!NetworkUtils.isNetworkAvailable(SearchResultsActivity.this)) {
            Toast.makeText(SearchResultsActivity.this, "No Internet Connection", Toast.LENGTH_SHORT).show();
            return;
        }

        PlayerDispatcher.dispatchChannel(this, playerId, channel, streamInfo);

    }


    /**
     * Resolves a video stream to a fresh link, then dispatches it; the progress dialog covers the
     * wait and is dismissed by whichever callback runs.
     */
    private void fetchLinkAndPlay(final int playerId, final VodItem vodItem, final StreamInfo streamInfo)
    {
        if (!NetworkUtils.isNetworkAvailable(SearchResultsActivity.this)) {
            Toast.makeText(SearchResultsActivity.this, "No Internet Connection", Toast.LENGTH_SHORT).show();
            return;
        }
        // One dialog is kept and reshown, so repeated taps do not stack new dialogs.
        if (progressDialog == null)
            progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please Wait");
        // Not cancelable, so the dialog stays until a callback dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        linkResolver.resolve(streamInfo, new StreamLinkResolver.ResultCallback()
        {
            @Override
            public void onSuccess(StreamInfo updatedStream, String freshLink)
            {
                // isDestroyed exists only from API 17; together with isFinishing it stops the
                // callback from touching dialogs or starting a player after the activity has gone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    if (isDestroyed())
                        return;

                if (isFinishing())
                    return;
                // If dismissing fails, the callback stops and no player is started.
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    return;
                }
                // An empty link counts as a failure, shown with the same message as onError.
                if (freshLink.isEmpty()) {
                    Toast.makeText(SearchResultsActivity.this, "Error Fetching Data", Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                    return;
                }

                // The player gets the resolved link, while user agent and referer are taken from
                // the streamInfo passed in, not from updatedStream.
                PlayerDispatcher.dispatchVod(SearchResultsActivity.this, playerId, freshLink, vodItem.getName(),
                        streamInfo.getUserAgent(), streamInfo.getReferer());
            }

            @Override
            public void onError(String message)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    if (isDestroyed())
                        return;

                if (isFinishing())
                    return;

                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    return;
                }
                String msg = "Error Fetching Data";
                // Any server message is appended in brackets, so "timeout" gives "Error Fetching
                // Data (timeout)".
                if (!message.isEmpty())
                    msg += " (" + message + ")";
                Toast.makeText(SearchResultsActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The toolbar Up arrow just closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.activity_search, menu);
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * The stored set is copied into a new HashSet before editing, since a set returned by
     * SharedPreferences must not be modified in place; the channel id is kept as its decimal
     * string.
     */
    private void toggleFavourite(Channel channel)
    {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SearchResultsActivity.this);
            Set<String> favourites_set = new HashSet<>(preferences.getStringSet(getString(R.string.key_favourite_channel_ids), new HashSet<String>()));
            int channelId = channel.getId();
            String channelIdStr = "" + channelId;
            if (favourites_set.contains(channelIdStr)) {
                favourites_set.remove(channelIdStr);
                // The adapter is refreshed before the new set is written with apply.
                channelListAdapter.notifyDataSetChanged();
                preferences.edit().putStringSet(getString(R.string.key_favourite_channel_ids), favourites_set).apply();
                Toast.makeText(SearchResultsActivity.this, "Removed successfully from favourites", Toast.LENGTH_SHORT).show();

            } else {
                favourites_set.add(channelIdStr);
                channelListAdapter.notifyDataSetChanged();
                preferences.edit().putStringSet(getString(R.string.key_favourite_channel_ids), favourites_set).apply();
                Toast.makeText(SearchResultsActivity.this, "Added successfully to favourites", Toast.LENGTH_SHORT).show();

            }

            // Marks the result so the calling screen can tell favourites were changed; any
            // exception is only printed and no result is set.
            Intent intent = new Intent();
            intent.putExtra("modified", true);

            setResult(RESULT_OK, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a report form for a channel; a stream spinner appears only when the channel has more
     * than one stream, and Submit posts the report in the background.
     */
    private void showReportDialog(final Channel channel)
    {
        final ProgressDialog progress = new ProgressDialog(SearchResultsActivity.this);
        progress.setMessage("Please Wait");
        progress.setCancelable(false);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(SearchResultsActivity.this);
        alertDialog.setTitle("Report: " + channel.getName()).setMessage("Add some description about your problem or simply tap on submit");
        View formElementsView = View.inflate(SearchResultsActivity.this, R.layout.report_channel_layout, null);
        final List<StreamInfo> streamInfoArrayList = channel.getStreams();

        final TextView textView = (TextView) formElementsView.findViewById(R.id.textview_1);


        final Spinner spinner = (Spinner) formElementsView.findViewById(R.id.spinner_1);

        // With one stream the label and spinner keep the layout's visibility, and Submit reports
        // stream 0.
        if (streamInfoArrayList.size() > 1) {
            textView.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.VISIBLE);
            String[] string_array = new String[streamInfoArrayList.size()];
            for (int i = 0; i < streamInfoArrayList.size(); i++) {
                string_array[i] = "Link " + (i + 1);
                // Only the literal text "null" is dropped here; an empty quality still adds " ()"
                // to the label.
                if (!streamInfoArrayList.get(i).getQuality().equals("null")) {
                    string_array[i] += " (" + streamInfoArrayList.get(i).getQuality() + ")";
                }
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, string_array);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
        }

        alertDialog.setView(formElementsView).setPositiveButton("Submit", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // The comment box is looked up from the dialog at click time, since the form view
                // was inflated into it.
                final EditText txt_comment = (EditText) ((Dialog) dialog).findViewById(R.id.edittext_1);

                final int streamId;
                if (streamInfoArrayList.size() > 1) {
                    // Spinner positions line up with streamInfoArrayList because the labels were
                    // built in the same order.
                    streamId = streamInfoArrayList.get(spinner.getSelectedItemPosition()).getId();
                } else {
                    streamId = streamInfoArrayList.get(0).getId();
                }
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SearchResultsActivity.this);
                // A missing user id is sent as an empty string.
                final String userId = pref.getString(getString(R.string.ultimate_id), "");


                String reportUrl = settings.getReportUrl();
                // A form-encoded POST; the body comes from getParams below, and both listeners
                // dismiss the progress dialog.
                com.android.volley.toolbox.StringRequest reportRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, reportUrl, new com.android.volley.Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        // response
                        progress.dismiss();
                        try {
                            JSONObject jobj = new JSONObject(response);
                            // Only a JSON reply whose "code" is 1 counts as success; any other
                            // code shows the failure toast.
                            if (jobj.getInt("code") == 1) {
                                Toast.makeText(SearchResultsActivity.this, "Report submitted successfully", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(SearchResultsActivity.this, "Failed to submit report", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new com.android.volley.Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error)
                    {
                        // error
                        progress.dismiss();
                        Toast.makeText(SearchResultsActivity.this, "Failed to submit report", Toast.LENGTH_SHORT).show();
                    }
                })
                {
                    @Override
                    protected Map<String, String> getParams()
                    {
                        // .. here you can add params.
                        Map<String, String> params = new HashMap<>();
                        params.put("c_id", String.valueOf(channel.getId()));
                        params.put("s_id", String.valueOf(streamId));
                        params.put("comment", txt_comment.getText().toString());
                        params.put("user_id", userId);
                        // Reports from this screen are always tagged as live.
                        params.put("type", "live");
                        return params;
                    }
                };
                // Shown before the request is queued so it covers the whole round trip until a
                // listener dismisses it.
                progress.show();
                // Caching is off so each submission reaches the server.
                reportRequest.setShouldCache(false);
                LiveNetTV.getRequestQueue(getApplicationContext()).add(reportRequest);

            }
        }).setNegativeButton("Cancel", null).show();
    }
}
