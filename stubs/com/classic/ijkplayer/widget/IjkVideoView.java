package com.classic.ijkplayer.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Stand-in for the video player library's view: the platform's own VideoView, handed the URI and
 * headers, with the library's listener interfaces bridged onto the platform player. Background
 * play is not offered.
 */
public class IjkVideoView extends VideoView {

    private IMediaController mediaController;
    private boolean prepared;

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setVideoURI(Uri uri) {
        prepared = false;
        super.setVideoURI(uri);
    }

    @Override
    public void setVideoURI(Uri uri, Map<String, String> headers) {
        prepared = false;
        super.setVideoURI(uri, headers);
    }

    public void setMediaController(IMediaController controller) {
        mediaController = controller;
    }

    public boolean isInPlaybackState() {
        return prepared;
    }

    public void toggleMediaControlsVisiblity() {
        if (mediaController == null) return;
        if (mediaController.isShowing()) {
            mediaController.hide();
        } else {
            mediaController.show();
        }
    }

    public void setOnPreparedListener(final IMediaPlayer.OnPreparedListener listener) {
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                listener.onPrepared(wrap(mp));
            }
        });
    }

    public void setOnCompletionListener(final IMediaPlayer.OnCompletionListener listener) {
        super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                listener.onCompletion(wrap(mp));
            }
        });
    }

    public void setOnErrorListener(final IMediaPlayer.OnErrorListener listener) {
        super.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                prepared = false;
                return listener.onError(wrap(mp), what, extra);
            }
        });
    }

    public void setOnInfoListener(final IMediaPlayer.OnInfoListener listener) {
        super.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return listener.onInfo(wrap(mp), what, extra);
            }
        });
    }

    /**
     * Always false in this stub, while ijkplayer's view returns its background-play setting.
     */
    public boolean isBackgroundPlayEnabled() {
        return false;
    }

    /**
     * Empty here, while ijkplayer's view hands its player to its background service.
     */
    public void enterBackground() {
    }

    /**
     * Empty here, while ijkplayer's view detaches its player from that service.
     */
    public void stopBackgroundPlay() {
    }

    public void release(boolean clearTargetState) {
        prepared = false;
        suspend();
    }

    /**
     * Listeners get a wrapper that answers only the frame size, while ijkplayer passes them its
     * own player.
     */
    private static IMediaPlayer wrap(final MediaPlayer mp) {
        return new IMediaPlayer() {
            @Override
            public int getVideoWidth() {
                return mp.getVideoWidth();
            }

            @Override
            public int getVideoHeight() {
                return mp.getVideoHeight();
            }
        };
    }
}
