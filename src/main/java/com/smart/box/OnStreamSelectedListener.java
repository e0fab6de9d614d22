/*
 * Callback that reports the channel and the particular stream the user picked.
 */
package com.smart.box;

public interface OnStreamSelectedListener {
    void onStreamSelected(Channel channel, StreamInfo stream);
}
