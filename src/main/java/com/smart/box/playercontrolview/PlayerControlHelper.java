/*
 * Inflates the control overlay into the activity's content view, hidden, and drives it from one
 * Handler. show() starts a loop that copies the player's position onto the seek bar every second
 * and arms a three-second hide timer; hide() cancels both. Seek bar releases and the skip buttons
 * seek whatever player setPlayer supplied, and nothing seeks until one is set. While a drag is
 * under way a flag stops the position loop from moving the bar and stops progress changes from
 * seeking, and the hide timer waits for the release. getMediaControllerWrapper lets a video view
 * drive show and hide through IMediaController.
 */
package com.smart.box.playercontrolview;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import com.classic.ijkplayer.widget.IMediaController;
import com.smart.box.R;

/**
 * The player's own controls: the title, a seek bar that follows the position, and skip buttons,
 * laid over the bottom of the activity's content. They hide themselves a few seconds after show.
 */
public class PlayerControlHelper {

    /**
     * Seek bar resolution: progress 0 to 1000 maps linearly onto 0 to the duration, so with a 100
     * 000 ms clip each step is 100 ms.
     */
    private static final int SEEK_MAX = 1000;
    private static final int HIDE_DELAY_MS = 3000;
    private static final int UPDATE_INTERVAL_MS = 1000;

    private final View rootView;
    private final ViewHolder viewHolder;
    /**
     * Created on the constructing thread's looper; the position loop and the hide timer both run
     * there, so their view updates happen on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Null until setPlayer; skipping, seeking and position display all check for it and do nothing
     * meanwhile.
     */
    private MediaController.MediaPlayerControl player;
    /**
     * Skip distances in milliseconds, read when a button is clicked, so the setters may be called
     * after construction; both stay 0 until set, making the buttons seek to the current position.
     */
    private int fastForwardMs;
    private int fastRewindMs;
    /**
     * True from the seek bar's touch start to its touch stop; see setDragging.
     */
    private boolean dragging;

    /**
     * Exposed through getViewHolder so callers can reach the inflated views directly.
     */
    public static class ViewHolder {
        public TextView titleText;
        public View fastRewindButton;
        public View fastForwardButton;
        public SeekBar seekBar;
    }

    /**
     * Inflating with content as parent but without attaching gives the root that parent's layout
     * params; it is hidden before being added, so it never appears until show().
     */
    public PlayerControlHelper(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        rootView = LayoutInflater.from(activity).inflate(R.layout.player_control_view, content, false);
        rootView.setVisibility(View.GONE);
        content.addView(rootView);

        viewHolder = new ViewHolder();
        viewHolder.titleText = (TextView) rootView.findViewById(R.id.textview_title);
        viewHolder.fastRewindButton = rootView.findViewById(R.id.button_rewind);
        viewHolder.fastForwardButton = rootView.findViewById(R.id.button_forward);
        viewHolder.seekBar = (SeekBar) rootView.findViewById(R.id.seekbar);
        // Set before any progress is written, so every setProgress and every progress callback
        // uses the 0 to 1000 scale.
        viewHolder.seekBar.setMax(SEEK_MAX);
        viewHolder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // showPosition's setProgress reports fromUser as false, so the position loop never
                // feeds back into seekTo.
                if (fromUser) updateSeekProgress(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setDragging(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The flag is cleared first because updateSeekProgress ignores calls while
                // dragging; the other order would drop the release seek.
                setDragging(false);
                updateSeekProgress(seekBar.getProgress());
            }
        });
        viewHolder.fastRewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A negative delta; skip clamps the result at 0, so rewinding 10 000 ms from 4 000
                // lands on 0.
                skip(-fastRewindMs);
            }
        });
        viewHolder.fastForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skip(fastForwardMs);
            }
        });
    }

    public void setPlayer(MediaController.MediaPlayerControl player) {
        this.player = player;
    }

    public void setFileName(String name) {
        viewHolder.titleText.setText(name);
    }

    public void setFastForwardMs(int ms) {
        fastForwardMs = ms;
    }

    public void setFastRewindMs(int ms) {
        fastRewindMs = ms;
    }

    public ViewHolder getViewHolder() {
        return viewHolder;
    }

    /**
     * Returns a new adapter on each call; all of them act on this helper's single overlay, and
     * isShowing reads the root's visibility directly.
     */
    public IMediaController getMediaControllerWrapper() {
        return new IMediaController() {
            @Override
            public void show() {
                PlayerControlHelper.this.show();
            }

            @Override
            public void hide() {
                PlayerControlHelper.this.hide();
            }

            @Override
            public boolean isShowing() {
                return rootView.getVisibility() == View.VISIBLE;
            }
        };
    }

    public void show() {
        rootView.setVisibility(View.VISIBLE);
        // Removing before posting leaves exactly one pending copy of each runnable, so repeated
        // show calls never start parallel update loops, and each call restarts the full three
        // seconds before hiding.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
        handler.removeCallbacks(hider);
        handler.postDelayed(hider, HIDE_DELAY_MS);
    }

    public void hide() {
        rootView.setVisibility(View.GONE);
        // The position loop reposts itself, so it must be removed here or it would keep running
        // while hidden.
        handler.removeCallbacks(positionUpdater);
        handler.removeCallbacks(hider);
    }

    /** While dragging the bar only moves; on release the player seeks to it. */
    public void setDragging(boolean dragging) {
        // Any pending hide is cancelled for the drag; on release the hide timer restarts from a
        // full three seconds rather than resuming.
        this.dragging = dragging;
        handler.removeCallbacks(hider);
        if (!dragging) handler.postDelayed(hider, HIDE_DELAY_MS);
    }

    public void updateSeekProgress(int progress) {
        if (!dragging && player != null) {
            // Maps progress to milliseconds: 201 of 1000 on a 100 000 ms duration seeks to 20 100.
            // The product is taken in long because duration times 1000 leaves int range once the
            // duration passes about 2 147 483 ms, roughly 36 minutes.
            player.seekTo((int) ((long) player.getDuration() * progress / SEEK_MAX));
        }
    }

    private void skip(int deltaMs) {
        if (player == null) return;
        // Clamps to 0 through the duration: from 20 000 with a 10 000 skip on a 100 000 duration
        // the target is 30 000, and a forward skip near the end stops at the duration.
        int position = Math.max(0, Math.min(player.getCurrentPosition() + deltaMs, player.getDuration()));
        player.seekTo(position);
        // Moves the bar at once rather than at the next one-second tick; show then keeps the
        // overlay up and restarts its hide timer.
        showPosition();
        show();
    }

    private void showPosition() {
        int duration = player == null ? 0 : player.getDuration();
        // Skipped during a drag so the bar stays where the user puts it, and while the duration is
        // 0 or less, which also avoids dividing by zero; position 20 000 of 100 000 gives progress
        // 200.
        if (!dragging && duration > 0) {
            viewHolder.seekBar.setProgress((int) ((long) player.getCurrentPosition() * SEEK_MAX / duration));
        }
    }

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            showPosition();
            // Reposts itself every second until hide, or the next show, removes it.
            handler.postDelayed(this, UPDATE_INTERVAL_MS);
        }
    };

    /**
     * Fires three seconds after the latest show or drag release, unless a drag start or hide has
     * removed it first.
     */
    private final Runnable hider = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };
}
