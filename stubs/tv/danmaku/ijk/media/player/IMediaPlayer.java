package tv.danmaku.ijk.media.player;

/**
 * Stand-in for the video player library's player type: the listener interfaces and the frame size
 * that the player activities use.
 */
public interface IMediaPlayer {

    /**
     * Only frame size is declared, while ijkplayer's interface also has start, pause and
     * getDuration.
     */
    int getVideoWidth();

    int getVideoHeight();

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }
}
