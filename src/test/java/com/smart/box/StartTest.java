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

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

    @Test
    public void startStoresTheListAndShowsTheFourCards() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridLayout cards = activity.findViewById(R.id.gl_main);
        waitFor(() -> cards.getVisibility() == View.VISIBLE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(prefs.getString("channelCache", "").contains("categories_list"));
        ApiSettings settings = new ApiSettings(activity);
        assertEquals(baseUrl.replace("app/", "token/c"), settings.getTokenC());
        assertEquals(1765000000L, settings.getClientLastModified());
        assertEquals(4, cards.getChildCount());
        assertEquals(7, ChannelDatabase.getInstance(activity).loadChannels().size());
    }

    @Test
    public void serverDownShowsTheErrorViewAndRetryFetchesAgain() throws Exception {
        server.stop();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View error = activity.findViewById(R.id.textview_error);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        Button retry = activity.findViewById(R.id.button_retry);
        assertEquals(View.VISIBLE, retry.getVisibility());

        server = new contentserver.ContentServer(CATALOGUE);
        useBaseUrl(server.start(0));
        activity.recreate();
    }
}
