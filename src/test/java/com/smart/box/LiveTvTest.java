/*
 * Drives the live player that home card 0 starts, against the served catalogue, checking the
 * stream URLs it hands to the video view. Channels are addressed by position in
 * ChannelRepository.getChannels(): from the URLs checked below, positions 0 to 5 play news-one,
 * news-two, sports-live, sports-extra, music-hits and music-classics, and position 6 has no
 * streams. The tests cover the overlay's channel groups, D-pad moves and errors that skip
 * stream-less channels, retries and their counter, reopening the same link, token resolution with
 * its error codes, and the channel database with its lock preferences. Errors and readiness are
 * simulated by calling the ShadowVideoView's listeners directly.
 */
package com.smart.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.classic.ijkplayer.widget.IjkVideoView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class LiveTvTest extends AppTestBase {

    /**
     * Goes through the home screen and card 0, then opens the player activity that the click
     * started.
     */
    private IJKVideoActivity openPlayer() {
        MainActivity home = openHome();
        ((android.view.ViewGroup) home.findViewById(R.id.gl_main)).getChildAt(0).performClick();
        return openStarted(home, IJKVideoActivity.class);
    }

    private String host() {
        // Cutting "/app/" from the base URL leaves scheme, host and port, to which the media paths
        // below are appended.
        return baseUrl.replace("/app/", "");
    }

    @Test
    public void cardZeroPlaysTheFirstChannel() {
        IJKVideoActivity player = openPlayer();
        IjkVideoView video = player.findViewById(R.id.video_view);
        waitFor(() -> playedUri(video).endsWith(".m3u8"));
        assertEquals(host() + "/media/news-one.m3u8", playedUri(video));
        // lastChannelId is stored as 1 for the channel at position 0.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(player).getInt("lastChannelId", -1));
    }

    @Test
    public void overlayStepsThroughTheGroupsAndPlaysTheClickedChannel() {
        IJKVideoActivity player = openPlayer();
        IjkVideoView video = player.findViewById(R.id.video_view);
        TextView title = player.findViewById(R.id.textview_1);
        ListView list = player.findViewById(R.id.listview_channels);
        // Tapping the video opens the overlay on All Channels, listing all seven channels.
        video.performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.channels_overlay).getVisibility());
        assertEquals("All Channels", title.getText().toString());
        assertEquals(7, list.getAdapter().getCount());
        // Waits for the first stream before clicking, so the URL check below proves the click on
        // the stream-less channel changed nothing.
        waitFor(() -> playedUri(video).endsWith(".m3u8"));
        list.performItemClick(null, 6, 6);
        assertEquals(player.getString(R.string.no_links_available), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, player.findViewById(R.id.channels_overlay).getVisibility());
        assertEquals(host() + "/media/news-one.m3u8", playedUri(video));

        // The arrows step around a ring of groups: right from All Channels is News, left is Music,
        // and two rights from Music pass All Channels to reach News.
        player.findViewById(R.id.button_right).performClick();
        assertEquals("News", title.getText().toString());
        player.findViewById(R.id.button_left).performClick();
        assertEquals("All Channels", title.getText().toString());
        player.findViewById(R.id.button_left).performClick();
        assertEquals("Music", title.getText().toString());
        player.findViewById(R.id.button_right).performClick();
        player.findViewById(R.id.button_right).performClick();
        assertEquals("News", title.getText().toString());

        // Position 1 in the News group is News Two; playing it toasts the name, closes the overlay
        // and marks its row.
        list.performItemClick(null, 1, 1);
        waitFor(() -> playedUri(video).equals(host() + "/media/news-two.m3u8"));
        assertEquals("Now Playing: News Two", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, player.findViewById(R.id.channels_overlay).getVisibility());
        // A null convertView makes the adapter build a fresh row, whose label carries the marker.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("News Two (NOW PLAYING)", ((TextView) row.findViewById(R.id.textview_2)).getText().toString());
    }

    @Test
    public void noCategoriesKeepAllChannelsAndChannelsWithoutStreamsAreSkipped() throws Exception {
        MainActivity home = openHome();
        // With channelCache removed, stepping right still shows All Channels, so no category group
        // is offered.
        PreferenceManager.getDefaultSharedPreferences(home).edit().remove("channelCache").commit();
        ((android.view.ViewGroup) home.findViewById(R.id.gl_main)).getChildAt(0).performClick();
        IJKVideoActivity player = openStarted(home, IJKVideoActivity.class);
        player.findViewById(R.id.video_view).performClick();
        player.findViewById(R.id.button_right).performClick();
        assertEquals("All Channels", ((TextView) player.findViewById(R.id.textview_1)).getText().toString());

        // With the first channel bare, opening and wrapping forwards land on the second.
        JSONArray channels = new JSONObject(new String(Files.readAllBytes(CATALOGUE.toPath()), StandardCharsets.UTF_8))
                .getJSONArray("channels");
        // The first channel keeps its place but loses all its streams.
        channels.getJSONObject(0).put("streams", new JSONArray());
        // Served with last_modified 1, and the empty list below with 2, so each edited catalogue
        // carries a different value.
        serveChanged("channels", channels, "last_modified", 1);
        // A new home screen and player load the edited catalogue; the player starts on news-two
        // because position 0 has no streams.
        IjkVideoView video = openPlayer().findViewById(R.id.video_view);
        waitFor(() -> playedUri(video).equals(host() + "/media/news-two.m3u8"));
        // Down steps backwards: from position 1 it passes 0 and then, wrapping, 6, both without
        // streams, to land on 5; startsWith because that URL carries a token query.
        video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        waitFor(() -> playedUri(video).startsWith(host() + "/media/music-classics.m3u8"));
        // Up steps forwards from 5 past 6 and 0 back to 1.
        video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        waitFor(() -> playedUri(video).equals(host() + "/media/news-two.m3u8"));

        // With no channels at all, opening the player toasts the no-links text and finishes the
        // activity.
        serveChanged("channels", new JSONArray(), "last_modified", 2);
        IJKVideoActivity empty = openPlayer();
        assertEquals(empty.getString(R.string.no_links_available), ShadowToast.getTextOfLatestToast());
        assertTrue(empty.isFinishing());
    }

    /**
     * Checks that a retry and a return to the player both reopen the chosen stream, here the
     * second of position 5, rather than that channel's first.
     */
    @Test
    public void aRetryOrReturningToThePlayerOpensTheSameLinkAgain() {
        MainActivity home = openHome();
        // Position 5 holds music-classics, whose stream 1 is the SD link.
        Channel classics = ChannelRepository.getChannels().get(5);
        PlayerLauncher.playChannel(home, classics, classics.getStreams().get(1));
        // The launcher only starts an intent; the player is built from that intent with a
        // controller kept for the lifecycle steps below.
        ActivityController<IJKVideoActivity> controller = Robolectric.buildActivity(IJKVideoActivity.class,
                org.robolectric.Shadows.shadowOf(home).getNextStartedActivity()).setup();
        IjkVideoView video = controller.get().findViewById(R.id.video_view);
        View loading = controller.get().findViewById(R.id.probar);
        String sd = host() + "/media/music-classics-sd.m3u8";
        waitFor(() -> playedUri(video).equals(sd));
        ShadowVideoView shadow = org.robolectric.Shadows.shadowOf(video);
        shadow.getOnErrorListener().onError(null, 1, 0);
        // Advances the main looper's clock two seconds so that work the error scheduled for later
        // gets to run.
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The dialog shown during the retry must be gone, and the retried URL must still be the SD
        // one.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(sd, playedUri(video));
        // Readiness hides the loading indicator.
        shadow.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(View.GONE, loading.getVisibility());
        // Leaving and returning shows loading again and plays the same SD link.
        controller.pause().stop().restart().start().resume();
        waitFor(() -> loading.getVisibility() == View.VISIBLE);
        assertEquals(sd, playedUri(video));
    }

    @Test
    public void dpadAndErrorsMoveToChannelsThatHaveStreams() {
        IJKVideoActivity player = openPlayer();
        IjkVideoView video = player.findViewById(R.id.video_view);
        // Up from position 0 moves to position 1, news-two.
        video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        waitFor(() -> playedUri(video).equals(host() + "/media/news-two.m3u8"));

        // Before any start a failure is retried; soon after a start it counts as a dead channel.
        ShadowVideoView shadow = org.robolectric.Shadows.shadowOf(video);
        shadow.getOnErrorListener().onError(null, 1, 0);
        // Retry progress appears in the download_rate text, counting from 1 of 5.
        assertEquals("Retrying (1/5)", ((TextView) player.findViewById(R.id.download_rate)).getText().toString());
        // Once five retries are spent, a channel chosen from the dialog gets five of its own.
        for (int i = 0; i < 5; i++) shadow.getOnErrorListener().onError(null, 1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Six errors in all reached news-two; the negative button of the dialog they raised then
        // switched to news-one.
        waitFor(() -> playedUri(video).equals(host() + "/media/news-one.m3u8"));
        shadow.getOnErrorListener().onError(null, 1, 0);
        // The counter starts again at 1 of 5 on the new channel.
        assertEquals("Retrying (1/5)", ((TextView) player.findViewById(R.id.download_rate)).getText().toString());
        video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        waitFor(() -> playedUri(video).equals(host() + "/media/news-two.m3u8"));
        // news-two is reported ready, so its next error moves straight on to position 2,
        // sports-live, with no retry count.
        shadow.getOnPreparedListener().onPrepared(new MediaPlayer());
        shadow.getOnErrorListener().onError(null, 1, 0);
        waitFor(() -> playedUri(video).equals(host() + "/media/sports-live.m3u8?token=alpha-21"));

        // Down steps back one channel at a time: 2 to 1, then 1 to 0.
        video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        waitFor(() -> playedUri(video).equals(host() + "/media/news-two.m3u8"));
        video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        waitFor(() -> playedUri(video).equals(host() + "/media/news-one.m3u8"));
        // Going back from the first channel skips the last one, which has no streams.
        video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        // startsWith because the music-classics URL carries a token query.
        waitFor(() -> playedUri(video).startsWith(host() + "/media/music-classics.m3u8"));
    }

    /**
     * Each of the first six channels' first streams goes through the resolver, which must give
     * exactly the URL listed for it, token query included where there is one.
     */
    @Test
    public void eachTokenTypeResolvesToItsUrl() {
        MainActivity home = openHome();
        String[] expected = {
                host() + "/media/news-one.m3u8",
                host() + "/media/news-two.m3u8",
                host() + "/media/sports-live.m3u8?token=alpha-21",
                host() + "/media/sports-extra.m3u8?token=bravo-22",
                host() + "/media/music-hits.m3u8?token=charlie-33-0123456789abcdefghijklmnopqrstuvwxyz-ABCDEFGHIJ",
                host() + "/media/music-classics.m3u8?token=delta-38-0123456789abcdefghijklmnopqrstuvwxyz-ABCDEFGHIJKL"};
        // Channel i's first stream must resolve to expected[i], so the array follows the channel
        // order.
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], resolve(home, ChannelRepository.getChannels().get(i).getStreams().get(0)));
        }
        // A timestamp token must consist of digits only.
        assertTrue(TokenUtils.timestampToken(new Checksum("APPLICATION_PGS", 0)).matches("[0-9]+"));
    }

    /**
     * Error codes read as the stream type, an x, then a status.
     */
    @Test
    public void failuresGiveTheTypeAndTheStatus() {
        MainActivity home = openHome();
        // Points token B's lookup at /token/none, so resolving position 3's first stream fails
        // with 22x404.
        new ApiSettings(home).setTokenB(host() + "/token/none");
        StreamInfo tokenB = ChannelRepository.getChannels().get(3).getStreams().get(0);
        assertEquals("error 22x404", resolve(home, tokenB));
        // The third argument, 18, is the prefix that appears in both codes; the off-air page
        // yields 601 and the missing page 404.
        assertEquals("error 18x601", resolve(home, new StreamInfo(9, host() + "/page/off-air", 18, "", "", "")));
        assertEquals("error 18x404", resolve(home, new StreamInfo(9, host() + "/page/none", 18, "", "", "")));
    }

    private static String resolve(MainActivity context, StreamInfo stream) {
        // A one-element array lets the anonymous callback hand back its result, since a local
        // captured by it must be effectively final.
        final String[] result = new String[1];
        new StreamLinkResolver(context).resolve(stream, new StreamLinkResolver.ResultCallback() {
            @Override
            public void onSuccess(StreamInfo s, String url) {
                result[0] = url;
            }

            @Override
            public void onError(String code) {
                result[0] = "error " + code;
            }
        });
        // Polls the main looper until either callback has run: success gives the URL, failure
        // "error " plus the code, and neither within ten seconds fails the test.
        waitFor(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void databaseKeepsEveryChannelsStreamsAndLeavesLockedOnesOut() {
        MainActivity home = openHome();
        List<Channel> saved = ChannelRepository.getChannels();
        List<Channel> loaded = ChannelDatabase.getInstance(home).loadChannels();
        // Loaded channels must match the repository's in count, order, names and stream counts.
        assertEquals(saved.size(), loaded.size());
        for (int i = 0; i < saved.size(); i++) {
            assertEquals(saved.get(i).getName(), loaded.get(i).getName());
            assertEquals(saved.get(i).getStreams().size(), loaded.get(i).getStreams().size());
        }
        // The SD stream at position 5 keeps its id, quality, user agent and referer through the
        // database.
        StreamInfo sd = loaded.get(5).getStreams().get(1);
        assertEquals(Arrays.asList(602, "SD", "BoxPlayer/1.0", "https://referer.example/"),
                Arrays.asList(sd.getId(), sd.getQuality(), sd.getUserAgent(), sd.getReferer()));

        // Lock sets hold id strings in the application's default preferences; with country "2" and
        // category "2" locked, the next loadChannels returns only the three channels asserted
        // below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putStringSet(home.getString(R.string.key_country_lock), new HashSet<>(Arrays.asList("2")))
                .putStringSet(home.getString(R.string.key_category_lock), new HashSet<>(Arrays.asList("2")))
                .commit();
        List<String> names = new ArrayList<>();
        for (Channel channel : ChannelDatabase.getInstance(home).loadChannels()) names.add(channel.getName());
        assertEquals(Arrays.asList("News One", "Music Hits", "Music Off Air"), names);
    }
}
