/*
 * Drives the home screen's toolbar SearchView under Robolectric and checks where each query leads.
 * Typed queries refill the suggestions adapter, whose counts are checked. Suggestion clicks and
 * submitted queries start SearchResultsActivity, whose grid and link dialog in turn start a
 * player. Expected URLs are built from baseUrl, so they follow whatever address the test server
 * has. searchView and names are the shared helpers: one digs the SearchView out of the toolbar
 * menu, the other flattens a results grid into a comparable string.
 */
package com.smart.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.classic.ijkplayer.widget.IjkVideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class SearchTest extends AppTestBase {

    /**
     * The wait holds until the search item exists in the toolbar menu, so the second findItem
     * cannot return null before getActionView is cast.
     */
    private static SearchView searchView(MainActivity home) {
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        waitFor(() -> toolbar.getMenu().findItem(R.id.search) != null);
        MenuItem item = toolbar.getMenu().findItem(R.id.search);
        return (SearchView) item.getActionView();
    }

    /**
     * Appends one "name;" per adapter position, so an empty grid gives "" and every expected
     * string ends in a semicolon. Any item that is not a Channel is cast to VodItem, so a grid
     * holding another type throws ClassCastException.
     */
    private static String names(GridView grid) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            names.append(item instanceof Channel ? ((Channel) item).getName() : ((VodItem) item).getName()).append(';');
        }
        return names.toString();
    }

    @Test
    public void channelSearchSuggestsListsAndPlays() {
        MainActivity home = openHome();
        SearchView search = searchView(home);
        // With submit false only the text changes and only suggestions update. "new s" is expected
        // to give two suggestions, and the upper-case "MUSIC H" to give one.
        search.setQuery("new s", false);
        waitFor(() -> search.getSuggestionsAdapter().getCount() == 2);
        search.setQuery("MUSIC H", false);
        waitFor(() -> search.getSuggestionsAdapter().getCount() == 1);
        // SearchView keeps its suggestion listener in a private field, so it is read by reflection
        // and called directly instead of tapping a row in a popup.
        SearchView.OnSuggestionListener suggestions = ReflectionHelpers.getField(search, "mOnSuggestionListener");
        suggestions.onSuggestionClick(0);
        Intent picked = shadowOf(home).getNextStartedActivity();
        assertEquals(5, picked.getIntExtra("cid", 0));
        // The suggestion's id is the channel's own, so it lists that channel alone.
        assertEquals("Music Hits;", names(Robolectric.buildActivity(SearchResultsActivity.class, picked).setup().get()
                .findViewById(R.id.gridview_channels)));

        // Submitting with true starts SearchResultsActivity from home. "o" is expected to match
        // five channels, in the grid order shown below.
        search.setQuery("o", true);
        SearchResultsActivity results = openStarted(home, SearchResultsActivity.class);
        assertEquals("Search Query: \"o\"", results.getSupportActionBar().getSubtitle().toString());
        GridView grid = results.findViewById(R.id.gridview_channels);
        assertEquals("News One;News Two;Sports Extra;Sports Live;Music Off Air;", names(grid));

        // Position 1 is "News Two", so the player must end up on news-two.m3u8 under the server's
        // /media/ path.
        grid.performItemClick(null, 1, 1);
        IJKVideoActivity player = openStarted(results, IJKVideoActivity.class);
        IjkVideoView video = player.findViewById(R.id.video_view);
        waitFor(() -> playedUri(video).equals(baseUrl.replace("/app/", "/media/news-two.m3u8")));

        // "classics" matches one channel that has several links, so clicking it opens an
        // AlertDialog listing them; index 1 is "Link 2 (SD)" and must play the SD stream.
        search.setQuery("classics", true);
        results = openStarted(home, SearchResultsActivity.class);
        grid = results.findViewById(R.id.gridview_channels);
        grid.performItemClick(null, 0, 0);
        ListView links = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Link 2 (SD)", links.getAdapter().getItem(1));
        links.performItemClick(null, 1, 1);
        IjkVideoView sd = openStarted(results, IJKVideoActivity.class).findViewById(R.id.video_view);
        waitFor(() -> playedUri(sd).equals(baseUrl.replace("/app/", "/media/music-classics-sd.m3u8")));
    }

    @Test
    public void movieSearchWithTheMoviesListOpen() {
        // The second card under gl_main is clicked and the wait holds until
        // ChannelRepository.vodList has four entries, so the search below runs with the movies
        // list loaded.
        MainActivity home = openHome();
        ((ViewGroup) home.findViewById(R.id.gl_main)).getChildAt(1).performClick();
        waitFor(() -> ChannelRepository.vodList != null && ChannelRepository.vodList.size() == 4);
        SearchView search = searchView(home);
        // "thelong" has no space yet is expected to suggest "The Long Road", so this match ignores
        // spaces and case.
        search.setQuery("thelong", false);
        waitFor(() -> search.getSuggestionsAdapter().getCount() == 1);
        ((SearchView.OnSuggestionListener) ReflectionHelpers.getField(search, "mOnSuggestionListener")).onSuggestionClick(0);
        GridView picked = openStarted(home, SearchResultsActivity.class).findViewById(R.id.gridview_channels);
        // names() dereferences getAdapter() and would throw on null, so the adapter is awaited
        // first.
        waitFor(() -> picked.getAdapter() != null);
        assertEquals("The Long Road;", names(picked));

        search.setQuery("L", true);
        SearchResultsActivity results = openStarted(home, SearchResultsActivity.class);
        GridView grid = results.findViewById(R.id.gridview_channels);
        waitFor(() -> grid.getAdapter() != null);
        assertEquals("The Long Road;Laugh Lines;Lost Reel;", names(grid));

        // The click is awaited with peekNextStartedActivity, which leaves the intent in place for
        // getNextStartedActivity. The movie must start IJKVodActivity with the file URL and user
        // agent as extras.
        grid.performItemClick(null, 0, 0);
        waitFor(() -> shadowOf(results).peekNextStartedActivity() != null);
        Intent play = shadowOf(results).getNextStartedActivity();
        assertEquals(IJKVodActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(baseUrl.replace("/app/", "/media/long-road.mp4"), play.getStringExtra("video_path"));
        assertEquals("BoxPlayer/1.0", play.getStringExtra("user_agent"));
    }

    @Test
    public void noMatchSaysSoAndNoCacheCloses() {
        // The home screen is opened only for its side effects and then ignored; the results screen
        // is built straight from an intent carrying just "query".
        openHome();
        Intent query = new Intent().putExtra("query", "zzz");
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, query).setup().get();
        assertEquals("No results found for \"zzz\"", ((TextView) results.findViewById(R.id.textview_1)).getText().toString());

        // For the same query with isLive false, the activity must already be finishing after setup
        // instead of showing the no-results text.
        Intent movies = new Intent().putExtra("query", "zzz").putExtra("isLive", false);
        assertTrue(Robolectric.buildActivity(SearchResultsActivity.class, movies).setup().get().isFinishing());
    }
}
