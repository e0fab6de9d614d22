/*
 * Checks MainActivity start-up against the test server. A first run stores the fetched list in
 * default SharedPreferences under "channelCache" and in ChannelDatabase, and shows four cards. The
 * other tests change that stored state, the server or the served data before setup(), then assert
 * what start-up did. State is shared through preferences, ChannelRepository statics and the base
 * class's server field, so each test must set what it relies on before building the activity.
 */
package com.smart.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayout;
import android.view.View;
import android.widget.Button;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class StartTest extends AppTestBase {

    @Test
    public void startStoresTheListAndShowsTheFourCards() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridLayout cards = activity.findViewById(R.id.gl_main);
        waitFor(() -> cards.getVisibility() == View.VISIBLE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(prefs.getString("channelCache", "").contains("categories_list"));
        ApiSettings settings = new ApiSettings(activity);
        // The token URL is expected to be the base URL with "app/" replaced by "token/c", so it
        // follows the port the server started on.
        assertEquals(baseUrl.replace("app/", "token/c"), settings.getTokenC());
        assertEquals(1765000000L, settings.getClientLastModified());
        assertEquals(4, cards.getChildCount());
        assertEquals(7, ChannelDatabase.getInstance(activity).loadChannels().size());

        prefs.edit().remove("base_url").commit();
        assertTrue(new ApiSettings(activity).getListUrl().startsWith("https://"));
    }

    @Test
    public void aChannelThatFailsToParseToastsAndKeepsTheStoredList() throws Exception {
        MainActivity activity = openHome();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The element at index 1 of that cached array is replaced by an empty object so that one
        // channel cannot be parsed. The edited cache is committed before loadChannels reads it.
        JSONObject cache = new JSONObject(prefs.getString("channelCache", null));
        cache.getJSONArray("eY2hhbm5lbHNfbGlzdA==").put(1, new JSONObject());
        prefs.edit().putString("channelCache", cache.toString()).commit();
        // A one-element array lets the lambda hand the callback's list out, since a captured local
        // must be effectively final; ready[0] stays null until the callback runs.
        List<?>[] ready = new List<?>[1];
        ChannelRepository.loadChannels(activity, true, channels -> ready[0] = channels);
        waitFor(() -> ready[0] != null);
        // The toast appears, yet the database still holds seven channels, so a parse failure must
        // not overwrite the stored list.
        assertEquals("Please Restart The App", ShadowToast.getTextOfLatestToast());
        assertEquals(7, ChannelDatabase.getInstance(activity).loadChannels().size());
    }

    @Test
    public void serverDownShowsTheErrorViewAndRetryFetchesAgain() throws Exception {
        // With the server stopped before setup, the first fetch fails. The retry needs a new
        // server on a fresh port and useBaseUrl to repoint the app, because the old address no
        // longer answers.
        server.stop();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View error = activity.findViewById(R.id.textview_error);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        Button retry = activity.findViewById(R.id.button_retry);
        assertEquals(View.VISIBLE, retry.getVisibility());

        server = new contentserver.ContentServer(CATALOGUE);
        useBaseUrl(server.start(0));
        retry.performClick();
        waitFor(() -> activity.findViewById(R.id.gl_main).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void blockedUserLosesTheCacheAndTheScreenCloses() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The non-empty "{}" cache is preset so that its removal can be seen: a blocked
        // "ultimate_id" must finish the screen, delete "channelCache" and set "user_blocked".
        prefs.edit().putString("channelCache", "{}").putString("ultimate_id", "blocked-user").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(activity::isFinishing);
        assertNull(prefs.getString("channelCache", null));
        assertTrue(prefs.getBoolean("user_blocked", false));
    }

    @Test
    public void notModifiedLoadsTheStoredListAgain() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> first.findViewById(R.id.gl_main).getVisibility() == View.VISIBLE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(first);
        String stored = prefs.getString("channelCache", null);
        // Setting the server last-modified to 0 and clearing ChannelRepository.channels makes the
        // second start load again. The value must stay 0 and the stored cache string unchanged,
        // while seven channels are loaded from the stored list.
        new ApiSettings(first).setServerLastModified(0);
        ChannelRepository.channels = null;

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> second.findViewById(R.id.gl_main).getVisibility() == View.VISIBLE);
        assertEquals(0, new ApiSettings(second).getServerLastModified());
        assertEquals(stored, prefs.getString("channelCache", null));
        assertEquals(7, ChannelRepository.getChannels().size());
    }

    @Test
    public void newerVersionOpensTheUpdateScreen() throws Exception {
        // Version code 2 is served under "app_version.new_version_code"; start-up must then
        // finish, start UpdateActivity and store 2 as "latestVersionCode".
        serveChanged("app_version.new_version_code", 2);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getInt("latestVersionCode", 0));
    }
}
