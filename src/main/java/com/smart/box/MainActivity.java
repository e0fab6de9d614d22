/*
 * Hosts the main screen: a grid of four cards, a navigation drawer and a toolbar search box.
 * onCreate wires the views and calls loadContent, which posts to the list URL from ApiSettings.
 * The response either marks the user blocked and closes the screen, or refreshes the cached
 * channel JSON and the settings, checks for a newer version and then loads channels through
 * ChannelRepository. Search and suggestions switch between live channels and VOD by whether a
 * fragment sits in fragment_container, and they read the same preference caches. Movie choices go
 * through onMovieSelected, playLink and startPlayback, which resolve a stream link and hand it to
 * PlayerDispatcher.
 */
package com.smart.box;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ShareCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.AppCompatDrawableManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements the drawer's item listener and OnMovieSelectedListener, so drawer clicks and
 * onMovieSelected callbacks both land in this activity and share its preferences, settings and
 * progress dialog.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, OnMovieSelectedListener {

    /**
     * Modal dialog that can't be cancelled, shown while a channel request is posted or a stream
     * link is resolved. It is created in onCreate and recreated in startPlayback if it is null.
     */
    private ProgressDialog progressDialog;

    /**
     * Replaced by a new instance built from app_settings whenever the list response is not "not
     * modified", so request URLs and last-modified values read later come from the newest full
     * response.
     */
    private ApiSettings settings;
    /**
     * Main loading indicator, switched only through showProgress and hideProgress.
     */
    private ProgressBar progressBar;
    /**
     * Error panel holding the text and the retry button; showError fills its text each time it is
     * shown.
     */
    private View errorView;
    /**
     * Its children are cast to CardView and handled by child index in onCreate; it is made visible
     * once ChannelRepository reports channels ready.
     */
    private GridLayout channelGrid;
    /**
     * Default shared preferences, holding channelCache, vodCache, the blocked flag, update details
     * and timestamps that several methods read and write.
     */
    private SharedPreferences preferences;
    private NavigationView navigationView;
    /**
     * Created in onCreateOptionsMenu with no cursor; updateSuggestions swaps in a new cursor on
     * each qualifying keystroke, so it stays null until the menu has been built.
     */
    private android.support.v4.widget.SimpleCursorAdapter suggestionAdapter;
    /**
     * Turns a StreamInfo into a playable URL for startPlayback; one instance serves every playback
     * for this activity.
     */
    private StreamLinkResolver linkResolver;

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        // Must run before super.onCreate so that vector drawables referenced from resources, such
        // as the drawer icon loaded below, can be inflated on older platforms.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        super.onCreate(saveInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.activity_main);
        // Portrait gives the four card labels two lines and shows the bottom view; landscape gives
        // one line and hides it. onConfigurationChanged repeats the same rules, so the first
        // layout and later rotations handled there look alike.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            ((TextView) findViewById(R.id.tv1)).setLines(2);
            ((TextView) findViewById(R.id.tv2)).setLines(2);
            ((TextView) findViewById(R.id.tv3)).setLines(2);
            ((TextView) findViewById(R.id.tv4)).setLines(2);

            findViewById(R.id.bottmview).setVisibility(View.VISIBLE);
        } else {
            ((TextView) findViewById(R.id.tv1)).setLines(1);
            ((TextView) findViewById(R.id.tv2)).setLines(1);
            ((TextView) findViewById(R.id.tv3)).setLines(1);
            ((TextView) findViewById(R.id.tv4)).setLines(1);

            findViewById(R.id.bottmview).setVisibility(View.GONE);
        }

        // Making the toolbar the action bar is what lets onCreateOptionsMenu inflate the search
        // item into it.
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        errorView = findViewById(R.id.textview_error);
        Button buttonRetry = (Button) findViewById(R.id.button_retry);
        channelGrid = (GridLayout) findViewById(R.id.gl_main);
        // Retry reruns the whole load, which hides the error view and shows progress again before
        // a new request.
        buttonRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadContent();
            }
        });
        // Built from the context alone; fetchServerData replaces it with one built from the
        // server's app_settings after a full response.
        settings = new ApiSettings(MainActivity.this);
        linkResolver = new StreamLinkResolver(this);
        // Created here so the channel request dialog can show it; startPlayback reuses it and sets
        // the same message again.
        progressDialog = new ProgressDialog(MainActivity.this);
        progressDialog.setMessage("Please Wait");
        progressDialog.setCancelable(false);

        // Tinted white only when the layout has this view and it has an indeterminate drawable;
        // otherwise it is left as is.
        ProgressBar progressBar2 = (ProgressBar) findViewById(R.id.progressbar_2);
        if (progressBar2 != null
                && progressBar2.getIndeterminateDrawable() != null) {
            progressBar2.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }

        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The default hamburger indicator is turned off and replaced by ic_menu_selector. With the
        // indicator off, the toggle no longer opens the drawer itself, so the click listener below
        // opens or closes the START drawer by its current state.
        toggle.setDrawerIndicatorEnabled(false);
        final Drawable wrappedDrawable = AppCompatDrawableManager.get()
                .getDrawable(this, R.drawable.ic_menu_selector);
        toggle.setHomeAsUpIndicator(wrappedDrawable);
        toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (drawer.isDrawerOpen(Gravity.START)) {
                    drawer.closeDrawer(Gravity.START);
                } else {
                    drawer.openDrawer(Gravity.START);
                }
            }
        });
        // If adding the listener throws, the older setDrawerListener call is used instead, so the
        // toggle still follows drawer slides.
        try {
            if (drawer != null) {
                drawer.addDrawerListener(toggle);
            }
        } catch (Exception e){
            drawer.setDrawerListener(toggle);
        }
        // Brings the toggle's icon state in line with whether the drawer is open at creation.
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // The first load starts before the card listeners are attached; the grid stays as the
        // layout defines it until the channels are ready.
        loadContent();
        // Every child is cast to CardView, and its index is copied into a final local so the
        // anonymous listener can read it. Index 0 opens IJKVideoActivity, 1 adds the movies
        // fragment, 2 opens the channel request dialog and 3 calls the settings gate. Any other
        // index does nothing.
        for (int i = 0; i < channelGrid.getChildCount(); i++) {
            final int position = i;
            CardView cardView = (CardView) channelGrid.getChildAt(i);
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position == 0) {
                        Intent intent = new Intent(MainActivity.this, IJKVideoActivity.class);
                        startActivity(intent);
                    } else if (position == 1){
                        // The fragment is added to the back stack so Back removes it. While it is
                        // in fragment_container, search and suggestions work on VOD data instead
                        // of live channels.
                        getSupportFragmentManager()
                                .beginTransaction()
                                .add(R.id.fragment_container, new MoviesFragment())
                                .addToBackStack(null)
                                .commit();
                    } else if (position == 2){
                        // The positive button gets a null listener here and a real one in onShow.
                        // An AlertDialog button listener dismisses the dialog on its own, and
                        // attaching the listener to the button view instead keeps the dialog open
                        // when the name is empty.
                        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(MainActivity.this)
                                .setTitle("Channel Request")
                                .setMessage("Just provide the name of channel you want. We will try to add it as soon as possible.")
                                .setView(R.layout.request_channel_layout)
                                .setPositiveButton("Submit", null)
                                .setNegativeButton("Cancel", null)
                                .create();
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                            @Override
                            public void onShow(final DialogInterface dialogInterface) {

                                // getButton only returns the button once the dialog is shown,
                                // which is why the listener is attached in onShow.
                                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                final EditText tv = (EditText) ((Dialog) dialogInterface).findViewById(R.id.edittext_1);
                                button.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // Trimming means a name of only spaces is rejected with a
                                        // toast and the dialog stays open.
                                        if (tv.getText().toString().trim().isEmpty()){
                                            Toast.makeText(MainActivity.this, "Please Enter Channel Name", Toast.LENGTH_SHORT).show();
                                        } else {
                                            dialog.dismiss();
                                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                                            // Missing user ids are sent as an empty string.
                                            final String userid = sharedPreferences.getString(getString(R.string.ultimate_id), "");
                                            String url = settings.getRequestUrl();
                                            // Posts the request form. A JSON reply whose "code" is
                                            // 1 shows success and any other code shows failure. A
                                            // body that isn't JSON, or has no "code", is only
                                            // logged after the progress dialog is dismissed.
                                            com.android.volley.toolbox.StringRequest stringRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, url, new com.android.volley.Response.Listener<String>() {
                                                @Override
                                                public void onResponse(String response) {
                                                    progressDialog.dismiss();
                                                    try {
                                                        JSONObject jsonObject = new JSONObject(response);
                                                        int code = jsonObject.getInt("code");
                                                        if (code == 1){
                                                            Toast.makeText(MainActivity.this, "Request submitted successfully", Toast.LENGTH_SHORT).show();
                                                        } else {
                                                            Toast.makeText(MainActivity.this, "Failed to submit request", Toast.LENGTH_SHORT).show();
                                                        }
                                                    } catch (Exception e){
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }, new com.android.volley.Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(com.android.volley.VolleyError error) {
                                                    progressDialog.dismiss();
                                                    Toast.makeText(MainActivity.this, "Failed to submit request", Toast.LENGTH_SHORT).show();
                                                }
                                            }){
                                                @Override
                                                protected Map<String, String> getParams() {
                                                    Map<String, String> params = new HashMap<>();
                                                    params.put("c_name", tv.getText().toString());
                                                    params.put("user_id", userid);
                                                    //noinspection SpellCheckingInspection
                                                    params.put("type", "vod");
                                                    return params;
                                                }
                                            };
                                            // The progress dialog is shown before queuing; both
                                            // the success and error listeners dismiss it.
                                            progressDialog.show();
                                            // Tagging the request with the activity lets onDestroy
                                            // cancel it, so no listener runs against a destroyed
                                            // screen. Caching is turned off so every submit
                                            // reaches the server.
                                            stringRequest.setTag(MainActivity.this);
                                            stringRequest.setShouldCache(false);
                                            LiveNetTV.getRequestQueue(getApplicationContext()).add(stringRequest);
                                        }
                                    }
                                });

                            }
                        });
                        // Any exception thrown while showing the dialog is logged, and the card
                        // click then does nothing visible.
                        try {
                            dialog.show();
                        } catch (Exception e){
                            e.printStackTrace();
                        }

                    } else if (position == 3){
                        // Card 3 hands control to ChannelRepository with this activity as the
                        // context.
                        ChannelRepository.showSettingsGate(MainActivity.this);
                    }
                }
            });
        }
    }

    /** Shows the progress bar, hides the error view and requests fresh data from the server. */
    private void loadContent() {
        showProgress();
        hideError();
        // Clears the error view first, so a retry after a failure starts from a clean screen.
        loadCachedContent();
    }

    /**
     * Hides the progress bar and then calls fetchServerData, which shows it again at once. An
     * exception thrown while building or queuing the request is logged, and the screen stays as it
     * was.
     */
    private void loadCachedContent() {
        try {
            hideProgress();
            fetchServerData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels every queued request tagged with this activity, such as the channel request,
        // before the activity goes away.
        LiveNetTV.getRequestQueue(getApplicationContext()).cancelAll(this);
        super.onDestroy();
    }

    /**
     * Posts the user id, a version of "1", a check flag and the client's last-modified value to
     * the list URL. The reply then decides between blocking, reusing the cache or storing fresh
     * data, and in both non-blocked cases ends in ChannelRepository.loadChannels.
     */
    private void fetchServerData() {
        showProgress();
        hideError();
        Log.i("mytag", "url: " + settings.getListUrl());
        // HeaderCapturingRequest exposes the response headers through its static headers map,
        // which the listener reads right after the response arrives.
        HeaderCapturingRequest stringRequest = new HeaderCapturingRequest(
            com.android.volley.Request.Method.POST,
            settings.getListUrl(),
            new com.android.volley.Response.Listener<String>() {
                 @Override
                 public void onResponse(String response) {
                     try {
                         // A "Content-Type" response header of "1" marks the user as blocked.
                         String code = HeaderCapturingRequest.headers.get("Content-Type");
                         // A blocked user gets the channel cache cleared and the blocked flag set,
                         // then the screen closes. This branch never reaches loadChannels.
                         if (code != null && code.equals("1")) {
                             preferences.edit()
                                 .putString("channelCache", null)
                                 .putBoolean(getString(R.string.user_blocked), true)
                                 .apply();
                             finish();
                         } else {
                             // The body is parsed before either branch, so a reply that isn't JSON
                             // falls into the catch below whether or not it says "not modified".
                             JSONObject jsonObject = new JSONObject(response);
                             // Matches "not modified" anywhere in the body. In that case the
                             // cached channel JSON and the current settings are kept, and only the
                             // update check runs.
                             if (response.contains("not modified")) {
                                 hideProgress();
                                 hideError();
                                 Log.i("mytag", "not modified");
                                 checkForUpdate(jsonObject);
                             } else {
                                 // The raw body becomes the new channelCache, and both
                                 // last-modified values take app_version.last_modified. For
                                 // example, a reply with last_modified 42 makes the next request
                                 // send last_modified=42, which is what lets the server answer
                                 // "not modified".
                                 preferences.edit().putString("channelCache", response).apply();
                                 settings = new ApiSettings(MainActivity.this, jsonObject.getJSONObject("app_settings"));
                                 long lm = jsonObject.getJSONObject("app_version").getLong("last_modified");
                                 settings.setServerLastModified(lm);
                                 settings.setClientLastModified(lm);
                                 checkForUpdate(jsonObject);
                             }
                             // Runs after either branch above, even if checkForUpdate has just
                             // started UpdateActivity and finished this one. The callback hides
                             // the progress and error views, stores the time in lastKinvey and
                             // shows the grid.
                             ChannelRepository.loadChannels(MainActivity.this, true,
                                 new ChannelRepository.ChannelCallback() {
                                     @Override
                                     public void onChannelsReady(java.util.List<Channel> channels) {
                                         hideProgress();
                                         hideError();
                                         preferences.edit().putLong("lastKinvey", System.currentTimeMillis()).apply();
                                         channelGrid.setVisibility(View.VISIBLE);
                                     }
                                 });
                         }
                     }catch (Exception e){
                         //Failed
                         hideProgress();
                         // Any exception here, including a JSON parse failure or a missing
                         // app_settings or app_version object, shows the error view and clears
                         // channelCache. Search and suggestions stay inactive until a later load
                         // stores a cache again.
                         showError();
                         preferences.edit().putString("channelCache", null).apply();
                         Toast.makeText(MainActivity.this, "Failed To Parse Server Response", Toast.LENGTH_LONG).show();
                         e.printStackTrace();
                     } catch (OutOfMemoryError e){
                         // Running out of memory only shows a toast; the progress and error views
                         // are left as they were.
                         e.printStackTrace();
                         Toast.makeText(MainActivity.this, "Out of memory. Please free some RAM space by closing other " +
                                 "applications running in background", Toast.LENGTH_SHORT).show();
                     }
                 }
            },
            new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(com.android.volley.VolleyError error) {
                    // A network or HTTP error shows the error view but keeps channelCache, so
                    // search still works from the last stored list.
                    hideProgress();
                    showError();
                    Toast.makeText(MainActivity.this, "Error Fetching Data", Toast.LENGTH_SHORT).show();
                }
          }
        ){
              @Override
            protected Map<String,String> getParams(){
                Map<String,String> params =  new HashMap<>();
                params.put("user_id", preferences.getString("ultimate_id",""));
                params.put("version", String.valueOf(1));
                params.put("check","1");
                params.put("last_modified",""+settings.getClientLastModified());
                return params;
            }
        };
        LiveNetTV.getRequestQueue(this).add(stringRequest);
    }

    /**
     * Stores the time of the check first, so it is recorded even when the version block below is
     * missing. All four fields are read before anything is saved, so a missing field throws before
     * the edit and leaves the stored update details unchanged.
     */
    private void checkForUpdate(JSONObject response) {
        preferences.edit()
                .putLong(getString(R.string.last_update_check_time), System.currentTimeMillis())   //Save the time
                .apply();
        try {
            JSONObject jsonObjectVersion = response.getJSONObject("app_version");
            int newVerCode = jsonObjectVersion.getInt("new_version_code");
            String updateUrl = jsonObjectVersion.getString("link");
            String versionName = jsonObjectVersion.getString("version_name");
            String changelog  = jsonObjectVersion.getString("changelog");
            preferences.edit()
                    .putInt("latestVersionCode", newVerCode)
                    .putString("latestUpdateUrl", updateUrl)
                    .putString("latestVersionName", versionName)
                    .putString("latestChangelog", changelog)
                    .apply();
            // Compares against a fixed 1, the same value sent as the version parameter. A server
            // code of 2 opens UpdateActivity and closes this screen; a code of 1 or lower changes
            // nothing.
            if (1 < newVerCode){
                Intent intent = new Intent(MainActivity.this, UpdateActivity.class);
                startActivity(intent);
                finish();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @android.support.annotation.NonNull String[] permissions,
            @android.support.annotation.NonNull int[] grantResults) {
        // Forwards every permission result to the grant library's PermissionsManager, which
        // matches it to its pending permission requests.
        com.anthonycr.grant.PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);

        // The adapter maps the channelName column to text1 and starts with no cursor;
        // updateSuggestions supplies the cursors later.
        MenuItem searchItem = menu.findItem(R.id.search);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        String[] from = {"channelName"};
        int[] to = {R.id.text1};
        suggestionAdapter = new android.support.v4.widget.SimpleCursorAdapter(this, R.layout.search_list_item, null, from, to, 2);
        searchView.setSuggestionsAdapter(suggestionAdapter);
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int i) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int i) {
                // An empty fragment_container means the live channel grid is showing. A fragment
                // there, such as the one added by card 1, switches the lookup to VOD.
                boolean isLive = (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null);
                if (isLive) {
                    // A click with no matching cache opens nothing but still returns true, so
                    // SearchView does nothing further with it.
                    if (preferences.getString("channelCache", null) != null){
                        // Column 2 is SUGGEST_COLUMN_INTENT_DATA, which updateSuggestions fills
                        // with the channel or VOD id, so cid is that id.
                        int cursorId = ((Cursor) suggestionAdapter.getItem(i)).getInt(2);
                        Intent intent = new Intent(MainActivity.this, SearchResultsActivity.class);
                        intent.putExtra("cid", cursorId);
                        intent.putExtra("isLive", isLive);
                        startActivityForResult(intent, 597);
                    }
                } else {
                    if (preferences.getString("vodCache", null) != null){
                        int cursorId = ((Cursor) suggestionAdapter.getItem(i)).getInt(2);
                        Intent intent = new Intent(MainActivity.this, SearchResultsActivity.class);
                        intent.putExtra("cid", cursorId);
                        intent.putExtra("isLive", isLive);
                        startActivityForResult(intent, 597);
                    }
                }
                return true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting passes the raw query text together with the same live or VOD flag;
                // nothing opens when the matching cache is missing.
                boolean isLive = (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null);
                if (isLive) {
                    if (preferences.getString("channelCache", null) != null){
                        Intent intent = new Intent(MainActivity.this, SearchResultsActivity.class);
                        intent.putExtra("isLive", isLive).putExtra("query", s);
                        startActivityForResult(intent, 597);
                    }
                } else {
                    if (preferences.getString("vodCache", null) != null){
                        Intent intent = new Intent(MainActivity.this, SearchResultsActivity.class);
                        intent.putExtra("isLive", isLive).putExtra("query", s);
                        startActivityForResult(intent, 597);
                    }

                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Suggestions start at two characters: "a" leaves the previous cursor in place,
                // while "ab" triggers a new lookup. Returning false leaves SearchView's default
                // handling of the change in place.
                if (s.length() > 1){
                    updateSuggestions(s);
                }
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /** Autocomplete suggestions: filter the channel or VOD list by the prefix in {@code s}. */
    private void updateSuggestions(final String s) {
        // Uses the same live or VOD rule as the search listeners, and builds a cursor only when
        // the matching cache exists.
        boolean isLive = (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        if (isLive) {
            if (sharedPreferences.getString("channelCache", null) != null){
                ChannelRepository.loadChannels(MainActivity.this, false, new ChannelRepository.ChannelCallback() {
                    @Override
                    public void onChannelsReady(java.util.List<Channel> channels) {
                        // The "_id" column is required by the cursor adapter. The item id is
                        // stored both there and in the intent-data column that suggestion clicks
                        // read back.
                        String[] columns = {"_id", "channelName", SearchManager.SUGGEST_COLUMN_INTENT_DATA};
                        MatrixCursor matrixCursor = new MatrixCursor(columns);
                        for (int i = 0; i < channels.size(); i++) {
                            Channel channel = channels.get(i);
                            String name = channel.getName();
                            int channelId = channel.getId();
                            // Matching ignores spaces and letter case and only checks the start of
                            // the name. For example, "news 24" matches "NEWS24 Live", but "live"
                            // does not match "News Live".
                            if (name.replace(" ", "").toUpperCase().startsWith(s.replace(" ", "").toUpperCase())) {
                                matrixCursor.addRow(new Object[]{channelId, name, channelId});
                            }
                        }
                        // changeCursor closes the previous cursor, so each lookup's cursor lives
                        // only until the next one arrives.
                        suggestionAdapter.changeCursor(matrixCursor);
                    }
                });
            }
        } else {
            if (sharedPreferences.getString("vodCache", null) != null){
                ChannelRepository.loadVodList(MainActivity.this, false, new ChannelRepository.VodCallback() {
                    @Override
                    public void onVodsReady(java.util.List<VodItem> vodItems) {
                        String[] columns = {"_id", "channelName", SearchManager.SUGGEST_COLUMN_INTENT_DATA};
                        MatrixCursor matrixCursor = new MatrixCursor(columns);
                        for (int i = 0; i < vodItems.size(); i++) {
                            VodItem vodItem = vodItems.get(i);
                            String name = vodItem.getName();
                            int vodId = vodItem.getId();
                            if (name.replace(" ", "").toUpperCase().startsWith(s.replace(" ", "").toUpperCase())) {
                                matrixCursor.addRow(new Object[]{vodId, name, vodId});
                            }
                        }
                        suggestionAdapter.changeCursor(matrixCursor);
                    }
                });
            }
        }
    }

    private void showProgress() {
        // Only changes visibility when the bar isn't already showing; hideProgress sets it to gone
        // with no check.
        if (!progressBar.isShown()) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the styled message on every call, so the bold, centred and enlarged heading is
     * always present in the error view.
     */
    private void showError() {
        errorView.setVisibility(View.VISIBLE);
        TextView textView = (TextView) findViewById(R.id.txt_error);
        SpannableString spannableString = new SpannableString("Could Not Fetch Data\n" +
 "Possible reasons:\n1. There might be a problem with the server\n2. Your internet" +
 " connection might have some issue\n3. Your ISP might be blocking our service\n\nTry the following options:");
        // The spans cover characters 0 to 20, exactly "Could Not Fetch Data". Changing
        // the heading text needs the end index changed too.
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, 20, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, 20, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new RelativeSizeSpan(1.1f),0, 20, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        textView.setText(spannableString);
    }

    private void hideError() {
        errorView.setVisibility(View.GONE);
    }

    // Handles clicks on navigation drawer items
    @Override
    public boolean onNavigationItemSelected(@android.support.annotation.NonNull MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.nav_share:
                // An empty share text makes the method return at once, before the drawer-closing
                // code at the end.
                if (settings.getSessionM().isEmpty()){
                    return true;
                }
                ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(this);
                builder.setText(settings.getSessionM()).setType("text/plain").setChooserTitle("Sharing " + getString(R.string.app_name) + " App");
                try {
                    // With no app able to take the share, the exception shows a toast instead of
                    // crashing.
                    startActivity(builder.createChooserIntent());
                } catch (Exception e){
                    Toast.makeText(MainActivity.this, "No app available for sharing", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

                break;
            case R.id.nav_about:
                try {
                    android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                    // The about text is fixed HTML loaded into a WebView inside a dialog; any
                    // inflation or loading error is only logged.
                    View viewDialog = View.inflate(this, R.layout.fragment_about, null);
                    WebView tvWebView = (WebView) viewDialog.findViewById(R.id.webview_content);
                    tvWebView.loadData("<body style='background-color:#FFFFFF'><h3>App Description</h3>" +
                            "<p style='text-align:justify'>StreamHub, aims to provide quality live streaming to people.</p>" +
                            "<p style='text-align:justify'>We hope you will enjoy our services.</p></body>", "text/html", "utf-8");
                    alertDialogBuilder.setView(viewDialog).setPositiveButton("OK", null).show();
                } catch (Exception e){
                    e.printStackTrace();
                }

                break;
            case R.id.nav_feedback:
                try {
                    new android.support.v7.app.AlertDialog.Builder(this).setTitle("Feedback")
                            .setMessage("Your feedback is very valuable for us, as it helps us to improve quality of " + getString(R.string.app_name) +
                                    " service, so that you get the best experience possible. Please use the button below to send us an email at: info@support.example with you comments.")
                            .setPositiveButton("Email", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // SENDTO with a bare "mailto:" limits the choice to email
                                    // apps. resolveActivity is checked first, so a device with
                                    // none shows a toast instead of throwing.
                                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                                    intent.setData(Uri.parse("mailto:"));
                                    intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"info@support.example"});
                                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Feedback v1.0 (1)");
                                    if (intent.resolveActivity(getPackageManager()) != null) {
                                        startActivity(intent);
                                    } else {
                                        Toast.makeText(MainActivity.this, "No app available for email", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }).setNegativeButton("Not Now", null).show();
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            case R.id.nav_website:
                try {
                    // A device with no browser raises ActivityNotFoundException, which becomes a
                    // toast.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.website.example"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e){
                    Toast.makeText(MainActivity.this, "No Browser Available", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                break;
        }
        //Hide drawer when some item is clicked
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Reached by every item except the share item when its text is empty. Returning true marks
        // the clicked item as selected.
        if (drawer != null) {
            drawer.closeDrawer(Gravity.START);
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Applies the same portrait and landscape line counts and bottom-view visibility as
        // onCreate, so rotations handled here match the first layout.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            ((TextView) findViewById(R.id.tv1)).setLines(2);
            ((TextView) findViewById(R.id.tv2)).setLines(2);
            ((TextView) findViewById(R.id.tv3)).setLines(2);
            ((TextView) findViewById(R.id.tv4)).setLines(2);

            findViewById(R.id.bottmview).setVisibility(View.VISIBLE);
        } else {
            ((TextView) findViewById(R.id.tv1)).setLines(1);
            ((TextView) findViewById(R.id.tv2)).setLines(1);
            ((TextView) findViewById(R.id.tv3)).setLines(1);
            ((TextView) findViewById(R.id.tv4)).setLines(1);

            findViewById(R.id.bottmview).setVisibility(View.GONE);
        }
    }

    /** Called when a movie is selected; lets the user pick one of its links if it has several. */
    @Override
    public void onMovieSelected(final VodItem vod) {
        // Several links produce a picker labelled "Link 1", "Link 2" and so on. A quality is added
        // unless it is empty or the literal text "null"; a second link with quality "720p" reads
        // "Link 2 (720p)".
        final List<StreamInfo> links = vod.getStreams();
        if (links.size() > 1) {
            String[] items = new String[links.size()];
            for (int i = 0; i < links.size(); i++) {
                String item = "Link " + (i+1);
                String quality = links.get(i).getQuality();
                if (!quality.equals("null") && !quality.isEmpty()) {
                    item += " (" + quality + ")";
                }
                items[i] = item;
            }
            new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle("We have got multiple links for " + vod.getName() + ". Please select one")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        playLink(vod, links.get(i));
                    }
                })
                .show();
        } else if (links.size() == 1) {
            // A single link plays without a dialog; an empty list only shows the no-links toast.
            playLink(vod, links.get(0));
        } else {
            Toast.makeText(MainActivity.this, R.string.no_links_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns when vod is null. The stored default player key falls back to "1". "-1" asks for a
     * player each time, and picking the entry with id -1 plays nothing. Any other key is parsed as
     * the player id, so a non-numeric key throws NumberFormatException.
     */
    public void playLink(final VodItem vod, final StreamInfo link) {
        if (vod == null) return;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        String defaultPlayerKey = preferences.getString(getString(R.string.key_default_player), "1");

        if (defaultPlayerKey.equals("-1")) {
            final PlayerSelectorDialog playerSelectorDialog = new PlayerSelectorDialog(this);
            playerSelectorDialog.show(new PlayerSelectorDialog.PlayerCallback() {
                @Override
                public void onPlayerSelected(PlayerItem playerItem) {
                    if (playerItem.getId() != -1) {
                        startPlayback(playerItem.getId(), vod, link);
                    }
                }
            });
        } else {
            startPlayback(Integer.parseInt(defaultPlayerKey), vod, link);
        }
    }

    private void startPlayback(final int playerId, final VodItem vod, final StreamInfo link) {
        // Checks connectivity before showing the dialog, so with no network only a toast appears
        // and no resolution starts.
        if (!NetworkUtils.isNetworkAvailable(MainActivity.this)){
            Toast.makeText(MainActivity.this, "No Internet Connection", Toast.LENGTH_SHORT).show();
        } else {
            // Recreated if null, and message and cancelability are set again, so this path works
            // whatever state the dialog was left in.
            if (progressDialog == null){
                progressDialog = new ProgressDialog(MainActivity.this);
            }
            progressDialog.setMessage("Please Wait");
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Resolution reports back later through one of the two callbacks. Both return early
            // when the activity is destroyed or finishing, so no dialog or toast is shown on a
            // dead window. isDestroyed only exists from API 17, which is why it is guarded by the
            // SDK check.
            linkResolver.resolve(link, new StreamLinkResolver.ResultCallback() {
                @Override
                public void onSuccess(StreamInfo resolved, String url) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        if (MainActivity.this.isDestroyed()) {
                            return;
                        }
                    }
                    if (isFinishing()) {
                        return;
                    }
                    // If dismissing the dialog throws, the callback stops without playing or
                    // showing anything.
                    try {
                        progressDialog.dismiss();
                    }catch (Exception e){
                        return;
                    }

                    // An empty resolved URL shows the error toast. Otherwise the player id, URL,
                    // movie name and the resolved user agent and referer go to PlayerDispatcher.
                    if (url.isEmpty()){
                        Toast.makeText(MainActivity.this, "Error Fetching Data", Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    } else {
                        PlayerDispatcher.dispatchVod(MainActivity.this, playerId, url, vod.getName(),
                            resolved.getUserAgent(), resolved.getReferer());
                    }
                }

                @Override
                public void onError(String message) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        if (MainActivity.this.isDestroyed()) {
                            return;
                        }
                    }
                    if (isFinishing()) {
                        return;
                    }
                    try {
                        progressDialog.dismiss();
                    }catch (Exception e){
                        return;
                    }
                    // A non-empty message from the resolver is shown in parentheses after the
                    // generic text; an empty one gives the generic text alone.
                    if (!message.isEmpty()) {
                        Toast.makeText(MainActivity.this, "Error Fetching Data (" + message + ")", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MainActivity.this, "Error Fetching Data", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

}
