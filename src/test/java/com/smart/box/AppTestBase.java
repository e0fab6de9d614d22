/*
 * Gives each test a freshly started local content server built from the catalogue file, and points
 * the app at it by writing the server's URL to default shared preferences under "base_url". Before
 * each test it clears the app's static channel, movie, database and request-queue state, and
 * afterwards it stops the server. serveChanged swaps in an edited catalogue mid-test. waitFor is
 * how tests wait on anything the app does in the background: it pumps the main looper until a
 * condition holds or ten seconds pass. The other helpers open the home screen, follow started
 * activities, lay out a window and read what the video view was given.
 */
package com.smart.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.classic.ijkplayer.widget.IjkVideoView;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import contentserver.ContentServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Runs the app under Robolectric against the content-server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * A relative path, so it resolves against the working directory the tests run in.
     */
    static final File CATALOGUE = new File("stubs/contentserver/catalogue.json");

    /**
     * Replaced by serveChanged, which is why stopServer stops whatever this field holds at the
     * end.
     */
    ContentServer server;
    String baseUrl;

    @Before
    public void startServer() throws Exception {
        // Static fields keep their values between tests run in one process, so without these
        // resets a test could see channels, movies, a database instance or a request queue left by
        // an earlier test.
        ChannelRepository.channels = null;
        ChannelRepository.vodList = null;
        ReflectionHelpers.setStaticField(ChannelDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(LiveNetTV.class, "requestQueue", null);
        server = new ContentServer(CATALOGUE);
        // The URL returned by start becomes both baseUrl and the app's configured base URL.
        useBaseUrl(server.start(0));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    void useBaseUrl(String url) {
        baseUrl = url;
        // commit writes synchronously, so the app sees the new URL on its very next read; each
        // call overwrites the previous value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("base_url", url).commit();
    }

    /** Serves a copy of the catalogue with changes: pairs of a dotted path and its new value. */
    void serveChanged(Object... changes) throws Exception {
        // Each pair is a dotted path and a value: "last_modified", 1 sets a top-level key, while a
        // path "a.b" steps into object a and sets b there. A missing intermediate object throws
        // JSONException, and an odd number of arguments fails on the absent last value.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(CATALOGUE.toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < changes.length; i += 2) {
            String[] path = ((String) changes[i]).split("\\.");
            JSONObject parent = data;
            // Walks all but the last segment, so parent ends as the object that holds the key
            // being changed.
            for (int j = 0; j < path.length - 1; j++) parent = parent.getJSONObject(path[j]);
            parent.put(path[path.length - 1], changes[i + 1]);
        }
        // A temp file deleted when the JVM exits; the catalogue file itself is never modified, so
        // later tests start from it unchanged.
        File copy = File.createTempFile("catalogue", ".json");
        copy.deleteOnExit();
        Files.write(copy.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // The old server stops before the new one starts, and the new URL replaces the old in both
        // baseUrl and preferences, so activities opened afterwards see the edited data.
        server.stop();
        server = new ContentServer(copy);
        useBaseUrl(server.start(0));
    }

    /** Lays the window out at a phone's size, so that lists make their rows. */
    static void layout(Activity activity) {
        View window = activity.getWindow().getDecorView();
        // EXACTLY forces 480 by 800 regardless of content; until measure and layout run the views
        // have no size, so a RecyclerView has attached no rows for getChildAt to find.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
    }

    MainActivity openHome() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup runs the activity through create, start and resume; the test goes on only once
        // gl_main, the card grid, is visible.
        waitFor(() -> activity.findViewById(R.id.gl_main).getVisibility() == View.VISIBLE);
        return activity;
    }

    /** Opens the activity that the given one started last, which must be of the given type. */
    static <T extends Activity> T openStarted(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each started activity is opened
        // at most once; if nothing was started, getComponent is called on null and throws before
        // the assertion.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The URI handed to the player's video view, with or without headers. */
    static String playedUri(IjkVideoView view) {
        String uri = shadowOf(view).getVideoURIString();
        // The cast selects String.valueOf(Object), so when neither source holds a URI the result
        // is the text "null" rather than an exception.
        return uri != null ? uri : String.valueOf((Object) ReflectionHelpers.getField(view, "mUri"));
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    static void waitFor(BooleanSupplier condition) {
        // The loop alternates running queued main-looper work with 5 ms sleeps, which gives work
        // on other threads time to post its results in between.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more idle after the loop, so work posted just as the condition became true also runs
        // before the test goes on; a condition still false after ten seconds fails with the
        // message below.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
