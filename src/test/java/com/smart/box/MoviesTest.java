/*
 * Drives the movies screen behind home card 1, and the movie player, against the served catalogue
 * of four movies in two categories. Movies are addressed by position in ChannelRepository.vodList:
 * 1 has an SD and an HD link, 2 plays laugh-lines.mp4, and 3 has no links. The tests cover the
 * category tabs and grid, fetch-error and empty messages, loads that outlive the screen or follow
 * a restore, the link chooser and the default-player preference, and the player activity's
 * controls, restart, completion and error dialog. The player tests call the ShadowVideoView
 * listeners directly instead of playing anything.
 */
package com.smart.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.classic.ijkplayer.widget.IjkVideoView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoviesTest extends AppTestBase {

    /**
     * Opens a fresh home screen and moves to movies.
     */
    private MainActivity openMovies() {
        return showMovies(openHome());
    }

    private static MainActivity showMovies(MainActivity home) {
        ((ViewGroup) home.findViewById(R.id.gl_main)).getChildAt(1).performClick();
        // The tabs view exists once the movies screen's view is in place; its list may still be
        // loading.
        waitFor(() -> home.findViewById(R.id.tabs) != null);
        return home;
    }

    private static String message(MainActivity home) {
        TextView view = home.findViewById(R.id.textview_1);
        // Returns "" while the message view is hidden, so hidden text never satisfies a startsWith
        // poll.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private List<VodItem> movies(MainActivity home) {
        // Four is the catalogue's movie count, so reaching it means the whole list has been
        // loaded.
        waitFor(() -> ChannelRepository.vodList != null && ChannelRepository.vodList.size() == 4);
        return ChannelRepository.vodList;
    }

    @Test
    public void cardOneListsMoviesByCategoryAndPlaysOne() {
        MainActivity home = openMovies();
        TabLayout tabs = home.findViewById(R.id.tabs);
        // Two categories become two tabs, in the order asserted next.
        waitFor(() -> tabs.getTabCount() == 2);
        assertEquals("Drama", tabs.getTabAt(0).getText().toString());
        assertEquals("Comedy", tabs.getTabAt(1).getText().toString());

        // Lays the window out so the grid has rows to click; the first tab, Drama, shows two
        // movies.
        layout(home);
        RecyclerView grid = home.findViewById(R.id.gridview_channels);
        assertEquals(2, grid.getAdapter().getItemCount());
        // Clicking the first row starts the built-in player with that movie's URL and request
        // headers.
        grid.getChildAt(0).performClick();

        IJKVodActivity player = openStarted(home, IJKVodActivity.class);
        IjkVideoView video = player.findViewById(R.id.video_view);
        assertEquals(baseUrl.replace("/app/", "/media/long-road.mp4"), playedUri(video));
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", "BoxPlayer/1.0");
        headers.put("Referer", "https://referer.example/");
        // mHeaders, read by reflection, must hold exactly the movie's user agent and referer.
        assertEquals(headers, ReflectionHelpers.getField(video, "mHeaders"));
    }

    @Test
    public void errorsAndAnEmptyListShowTheirMessages() throws Exception {
        MainActivity home = openHome();
        // Stopping the server before the movies open makes their fetch fail.
        server.stop();
        showMovies(home);
        waitFor(() -> message(home).startsWith("Unable to fetch data from server"));

        // Empty movie and category lists give the no-movies message instead.
        serveChanged("movies", new JSONArray(), "movie_categories", new JSONArray());
        MainActivity empty = openMovies();
        waitFor(() -> message(empty).startsWith("No movies available!"));

        MainActivity notJson = openHome();
        // Changed after the home screen loads but before movies open, so only the movie fetch goes
        // to the token endpoint, whose reply the movie parsing must reject.
        useBaseUrl(baseUrl.replace("/app/", "/token/a?path="));
        showMovies(notJson);
        waitFor(() -> message(notJson).startsWith("Unable to fetch data from server"));
    }

    @Test
    public void leavingBeforeTheListArrivesOrRestoringTheScreenLoadsItSafely() {
        MainActivity home = openHome();
        ((ViewGroup) home.findViewById(R.id.gl_main)).getChildAt(1).performClick();
        // Commits the pending fragment transaction so back pops the movies screen at once.
        home.getSupportFragmentManager().executePendingTransactions();
        home.onBackPressed();
        // The load started before leaving still finishes and writes vodCache.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(home).getString("vodCache", null) != null);
        boolean[] loadedAfter = new boolean[1];
        // A later load with true must still reach its callback.
        ChannelRepository.loadVodList(home, true, vods -> loadedAfter[0] = true);
        waitFor(() -> loadedAfter[0]);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> controller.get().findViewById(R.id.gl_main).getVisibility() == View.VISIBLE);
        TabLayout tabs = showMovies(controller.get()).findViewById(R.id.tabs);
        waitFor(() -> tabs.getTabCount() == 2);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // Clearing both statics makes the restored screen load the list again instead of reusing
        // what is in memory.
        ReflectionHelpers.setStaticField(MoviesFragment.class, "categories", null);
        ChannelRepository.vodList = null;
        // Restored from the saved state, the screen must still show both tabs and both movies of
        // the first.
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        TabLayout restoredTabs = restored.findViewById(R.id.tabs);
        waitFor(() -> restoredTabs.getTabCount() == 2);
        layout(restored);
        RecyclerView grid = restored.findViewById(R.id.gridview_channels);
        assertEquals(2, grid.getAdapter().getItemCount());
    }

    @Test
    public void severalLinksOpenTheChooserAndNoneToasts() {
        MainActivity home = openMovies();
        List<VodItem> movies = movies(home);
        home.onMovieSelected(movies.get(1));
        // Movie 1's two links are offered as "Link n (quality)" rows.
        ListView links = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Link 1 (SD)", links.getAdapter().getItem(0));
        assertEquals("Link 2 (HD)", links.getAdapter().getItem(1));
        // Choosing the second link starts the player only after its token is resolved, hence the
        // wait.
        links.performItemClick(null, 1, 1);
        // peek leaves the intent queued, so getNextStartedActivity below still returns it.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(baseUrl.replace("/app/", "/media/quiet-harbour.mp4?token=alpha-21"),
                shadowOf(home).getNextStartedActivity().getStringExtra("video_path"));

        // Movie 3 has no links, so only a toast follows.
        home.onMovieSelected(movies.get(3));
        assertEquals(home.getString(R.string.no_links_available), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void askEveryTimeOffersThePlayersAndAlwaysKeepsTheChoice() {
        MainActivity home = openMovies();
        VodItem laughLines = movies(home).get(2);
        String key = home.getString(R.string.key_default_player);
        // "-1" makes each selection ask which player to use.
        PreferenceManager.getDefaultSharedPreferences(home).edit().putString(key, "-1").commit();

        // The negative button opens the built-in player and leaves "-1" stored; the positive one
        // opens it too but stores "1".
        assertEquals(IJKVodActivity.class.getName(), choosePlayer(home, laughLines, AlertDialog.BUTTON_NEGATIVE));
        assertEquals("-1", PreferenceManager.getDefaultSharedPreferences(home).getString(key, null));

        assertEquals(IJKVodActivity.class.getName(), choosePlayer(home, laughLines, AlertDialog.BUTTON_POSITIVE));
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(home).getString(key, null));
    }

    @Test
    public void androidPlayerGetsTheResolvedUrlOfAMovieAndOfASearchedChannel() {
        MainActivity home = openMovies();
        // "3" sends movies to an outside app through a view intent carrying the resolved URL.
        PreferenceManager.getDefaultSharedPreferences(home).edit()
                .putString(home.getString(R.string.key_default_player), "3").commit();
        home.onMovieSelected(movies(home).get(2));
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent movie = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, movie.getAction());
        assertEquals("video/*", movie.getType());
        assertEquals(baseUrl.replace("/app/", "/media/laugh-lines.mp4"), movie.getDataString());

        // A search for "sports live" opens results whose first entry goes the same way, its token
        // resolved into the URL, since the "3" preference still applies.
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class,
                new Intent().putExtra("query", "sports live")).setup().get();
        ((android.widget.GridView) results.findViewById(R.id.gridview_channels)).performItemClick(null, 0, 0);
        waitFor(() -> shadowOf(results).peekNextStartedActivity() != null);
        assertEquals(baseUrl.replace("/app/", "/media/sports-live.m3u8?token=alpha-21"),
                shadowOf(results).getNextStartedActivity().getDataString());
    }

    /** Selects the movie, answers the player chooser with the given button, returns what started. */
    private static String choosePlayer(MainActivity home, VodItem movie, int button) {
        home.onMovieSelected(movie);
        // Idles so the chooser dialog is showing before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Waits for the start without consuming it, then consumes it to read the class name.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    private static IJKVodActivity openPlayer() {
        // Playback is driven through the shadow's listeners, so this path is only handed to the
        // video view.
        Intent intent = new Intent().putExtra("video_path", "http://127.0.0.1:1/movie.mp4").putExtra("title", "The Long Road");
        return Robolectric.buildActivity(IJKVodActivity.class, intent).setup().get();
    }

    @Test
    public void controlsShowTheTitleSeekAndSkip() {
        IJKVodActivity player = openPlayer();
        IjkVideoView video = player.findViewById(R.id.video_view);
        ShadowVideoView shadow = shadowOf(video);
        // A 100 000 ms duration makes each of the seek bar's 1000 steps worth 100 ms.
        shadow.setDuration(100_000);
        shadow.getOnPreparedListener().onPrepared(new MediaPlayer());
        // The controls' root is the seek bar's grandparent, hidden until the video is tapped.
        View controls = (View) player.findViewById(R.id.seekbar).getParent().getParent();
        assertEquals(View.GONE, controls.getVisibility());
        video.performClick();
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertEquals("The Long Road", ((TextView) player.findViewById(R.id.textview_title)).getText().toString());

        // From 20 000, forward and rewind each move 10 000 ms in this activity.
        video.seekTo(20_000);
        player.findViewById(R.id.button_forward).performClick();
        assertEquals(30_000, video.getCurrentPosition());
        player.findViewById(R.id.button_rewind).performClick();
        assertEquals(20_000, video.getCurrentPosition());

        SeekBar seekBar = player.findViewById(R.id.seekbar);
        // 20 000 × 1000 / 100 000 gives 200.
        assertEquals(200, seekBar.getProgress());
        // Key down moves the bar one step, to 201, without seeking yet.
        seekBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(20_000, video.getCurrentPosition());
        // Key up seeks to 201 × 100 000 / 1000 = 20 100 ms.
        seekBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(20_100, video.getCurrentPosition());

        // A second tap hides the controls.
        video.performClick();
        assertEquals(View.GONE, controls.getVisibility());
    }

    @Test
    public void returningToThePlayerOpensTheMovieAgain() {
        Intent intent = new Intent().putExtra("video_path", "http://127.0.0.1:1/movie.mp4");
        ActivityController<IJKVodActivity> controller = Robolectric.buildActivity(IJKVodActivity.class, intent).setup();
        IjkVideoView video = controller.get().findViewById(R.id.video_view);
        View loading = controller.get().findViewById(R.id.probar);
        // Readiness hides loading; leaving and returning shows it again while the movie is opened
        // anew.
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(View.GONE, loading.getVisibility());
        controller.pause().stop().restart().start().resume();
        assertEquals(View.VISIBLE, loading.getVisibility());
    }

    @Test
    public void completionOrAnErrorClosesThePlayer() {
        IJKVodActivity finished = openPlayer();
        // Completion finishes the activity.
        shadowOf((IjkVideoView) finished.findViewById(R.id.video_view)).getOnCompletionListener().onCompletion(null);
        assertTrue(finished.isFinishing());

        IJKVodActivity failed = openPlayer();
        // An error instead shows this dialog, and its positive button finishes the player.
        shadowOf((IjkVideoView) failed.findViewById(R.id.video_view)).getOnErrorListener().onError(null, 1, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Unable To Play This Link", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click before checking isFinishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(failed.isFinishing());
    }
}
