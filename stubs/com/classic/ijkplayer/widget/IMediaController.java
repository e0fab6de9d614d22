package com.classic.ijkplayer.widget;

/**
 * Stand-in for the video player library's controller type, which IjkVideoView shows and hides.
 */
public interface IMediaController {

    void show();

    void hide();

    boolean isShowing();
}
