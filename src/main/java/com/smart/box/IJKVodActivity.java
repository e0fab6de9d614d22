/*
 * Plays one video from a URL given in the launching intent through an IjkVideoView, sending
 * optional User-Agent and Referer headers, and maps remote-control and D-pad keys to playback,
 * seeking and volume. onCreate reads the extras, wires the listeners and the PlayerControlHelper,
 * then opens the source, and the prepared callback starts playback. onStop either releases the
 * player and keeps its position or moves playback to the background, and onRestart reopens and
 * seeks back in the first case. Completion finishes the screen, and an error shows a dialog that
 * finishes it when dismissed.
 */
package com.smart.box;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.classic.ijkplayer.widget.IjkVideoView;
import com.smart.box.playercontrolview.PlayerControlHelper;

import java.util.HashMap;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class IJKVodActivity extends AppCompatActivity implements IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener, IMediaPlayer.OnInfoListener {

    private IjkVideoView videoView;
    private TextView seekTimeText;
    private ProgressBar progressBar;
    private LinearLayout channelsOverlay;
    private TextView downloadRate;
    private String videoPath;
    private String title;
    private PlayerControlHelper controller;
    private String userAgent;
    private String referer;
    /**
     * Fetched on the first D-pad volume press and reused after that.
     */
    private AudioManager audioManager;
    private int bufferCount;
    /**
     * Wall-clock time in milliseconds of the most recent onPrepared call.
     */
    private long preparedTime;
    /**
     * Playback position in milliseconds saved by onStop when the player is released, and read back
     * by onRestart to seek to.
     */
    private int stoppedAt;
    private TextView currentTimeText;
    /**
     * Created in onCreate on the main thread; it runs timeUpdater, and onStop removes its pending
     * runs.
     */
    private Handler handler;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ijk_player);

        // Hardware volume keys change the media stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        videoView = findViewById(R.id.video_view);
        seekTimeText = findViewById(R.id.seek_time_text);
        progressBar = findViewById(R.id.probar);
        channelsOverlay = findViewById(R.id.channels_overlay);
        downloadRate = findViewById(R.id.download_rate);
        currentTimeText = findViewById(R.id.current_time_text);
        handler = new Handler();
        Intent intent = getIntent();
        // The video_path extra must be present for the Uri.parse call below, while a null
        // user_agent or referer just leaves that header out.
        videoPath = intent.getStringExtra("video_path");
        userAgent = intent.getStringExtra("user_agent");
        referer = intent.getStringExtra("referer");
        title = intent.getStringExtra("title");

        // Listeners and the controller are set before the source, so the prepared, error and info
        // callbacks are in place when loading starts.
        setupListeners();
        setupController();

        setVideoSource(Uri.parse(videoPath), userAgent, referer);
    }

    /**
     * Puts only non-empty User-Agent and Referer values into the header map, so a null or empty
     * extra sends no header, then shows the spinner and passes the URI and headers to the view.
     * The spinner stays until onPrepared hides it, and an exception from setVideoURI is printed
     * and not rethrown.
     */
    private void setVideoSource(Uri uri, String userAgent, String referer) {

        Map<String, String> httpHeaders = new HashMap<>();
        if (userAgent != null && !userAgent.isEmpty()) {
            httpHeaders.put("User-Agent", userAgent);
        }
        if (referer != null && !referer.isEmpty()) {
            httpHeaders.put("Referer", referer);
        }
        try {
            progressBar.setVisibility(View.VISIBLE);
            videoView.setVideoURI(uri, httpHeaders);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupListeners() {
        // Taps only toggle the controls once the player is in a playback state, so a tap while
        // loading does nothing.
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.isInPlaybackState()) {
                    videoView.toggleMediaControlsVisiblity();
                }
            }
        });
        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                // Each prepare resets these, including the one after onRestart reopens the source.
                preparedTime = System.currentTimeMillis();
                bufferCount = 0;
                // Only wider-than-tall video forces landscape: 1920x1080 switches, 720x1280 keeps
                // the current orientation.
                if (mp.getVideoWidth() > mp.getVideoHeight()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                progressBar.setVisibility(View.GONE);
                downloadRate.setVisibility(View.GONE);
                videoView.start();
            }
        });

        // Media keys act on key-up and consume their key-down: PLAY_PAUSE toggles, PLAY only
        // starts and PAUSE only pauses. The key-up of PLAY and of PAUSE still reaches return false
        // after acting.
        videoView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                int action = event.getAction();
                Log.i("mytag", "action: " + action + ", key pressed: " + keyCode);
                if (action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                    return true;
                } else if (action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                    if (!videoView.isPlaying()) {
                        videoView.start();
                    } else {
                        videoView.pause();
                    }
                    return true;
                } else if (action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                    return true;
                } else if (action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                    if (!videoView.isPlaying()) {
                        videoView.start();
                    }
                } else if (action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                    return true;
                } else if (action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                    }
                } else if (action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)) {
                    controller.show();
                    controller.getViewHolder().seekBar.requestFocus();
                    return true;
                } else if (action == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)) {
                    return true;
                } else if (action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND)) {
                    controller.show();
                    controller.getViewHolder().seekBar.requestFocus();
                    return true;
                } else if (action == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND)) {
                    return true;
                }

                else if (action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_UP)) {
                    if (audioManager == null) {
                        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                    }
                    if (audioManager != null) {
                        audioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                    }
                    return true;
                } else if (action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
                    if (audioManager == null) {
                        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                    }
                    if (audioManager != null) {
                        audioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                    }
                    return true;
                }
                return false;
            }
        });
        // Key events go to the focused view, so without focus this listener would not see D-pad or
        // media keys.
        videoView.requestFocus();
        // This activity handles the error, completion and info events itself.
        videoView.setOnErrorListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnInfoListener(this);
    }

    private void setupController() {
        // The helper drives the view and supplies the media controller wrapper attached to it,
        // which is what the tap handler toggles.
        controller = new PlayerControlHelper(this);
        controller.setPlayer(videoView);
        controller.setFileName(title);
        videoView.setMediaController(controller.getMediaControllerWrapper());
        // The fast-forward and rewind buttons, made visible below, jump 10000 ms each way.
        controller.setFastForwardMs(10000);
        controller.setFastRewindMs(10000);
        controller.getViewHolder().fastRewindButton.setVisibility(View.VISIBLE);
        controller.getViewHolder().fastForwardButton.setVisibility(View.VISIBLE);
        // Each key-down moves the bar one progress unit with dragging turned on and passes the new
        // value to updateSeekProgress; key-up turns dragging off and passes the final value.
        // Key-down is consumed, while key-up returns false so the seek bar sees it too. For
        // example, three right presses from progress 40 leave it at 43, and the bar clamps at its
        // bounds.
        controller.getViewHolder().seekBar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.i("mytag", "seekbar, action: " + event.getAction() + ", keycde: " + keyCode);
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    controller.setDragging(true);
                    controller.getViewHolder().seekBar.incrementProgressBy(1);
                    controller.updateSeekProgress(controller.getViewHolder().seekBar.getProgress());
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    controller.setDragging(false);
                    controller.updateSeekProgress(controller.getViewHolder().seekBar.getProgress());
                } else if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    controller.setDragging(true);
                    controller.getViewHolder().seekBar.incrementProgressBy(-1);
                    controller.updateSeekProgress(controller.getViewHolder().seekBar.getProgress());
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    controller.setDragging(false);
                    controller.updateSeekProgress(controller.getViewHolder().seekBar.getProgress());
                }
                return false;
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(timeUpdater);
        if (!videoView.isBackgroundPlayEnabled()) {
            // Read before stopping and releasing so it reflects where playback actually stopped.
            stoppedAt = videoView.getCurrentPosition();
            videoView.stopPlayback();
            videoView.release(true);
            videoView.stopBackgroundPlay();
        } else {
            videoView.enterBackground();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop released the player, so the movie is opened again where it stopped.
        if (!videoView.isBackgroundPlayEnabled()) {
            setVideoSource(Uri.parse(videoPath), userAgent, referer);
            videoView.seekTo(stoppedAt);
        }
        // Restarts the clock updates, which keep going only while the channels overlay is shown.
        handler.post(timeUpdater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home arrow closes the player.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
        // Playing to the end closes the screen.
        finish();
    }

    @Override
    public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
        // Back and outside taps cannot cancel the dialog, so OK is the way out, and dismissing it
        // finishes the activity. Returning true marks the error as handled by this listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(IJKVodActivity.this);
        builder.setMessage("Unable To Play This Link");
        builder.setPositiveButton("OK", null);
        builder.setCancelable(false);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        builder.show();
        return true;
    }

    @Override
    public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
        // Every info event is reported as handled and otherwise ignored.
        return true;
    }

    /**
     * Writes the current position, formatted by ChannelRepository.formatDuration, to the time text
     * and returns it in milliseconds, or returns 0 without touching the text when there is no
     * view.
     */
    public long updateCurrentTime() {
        if (videoView == null) {
            return 0;
        }

        long position = videoView.getCurrentPosition();
        currentTimeText.setText(ChannelRepository.formatDuration(position));
        return position;
    }
    private Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
            long position = updateCurrentTime();
            // Reschedule at the next full second while the overlay is shown
            if (channelsOverlay != null && channelsOverlay.isShown() && videoView != null) {
                // The delay lands on the next whole second of the position: at 12345 ms the next
                // run comes 1000 - 345 = 655 ms later.
                handler.postDelayed(timeUpdater, 1000 - (position % 1000));
            }
        }
    };
}
