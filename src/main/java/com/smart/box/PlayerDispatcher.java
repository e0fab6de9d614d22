/*
 * Routes a channel or a VOD item to a player by numeric id. Id 1 opens the in-app player
 * activities, and id 3 sends the stream to another app through a video intent. Any other id does
 * nothing.
 */
package com.smart.box;

import android.app.Activity;

class PlayerDispatcher {

    static void dispatchChannel(Activity activity, int playerId, Channel channel,
                                StreamInfo streamInfo) {
        if (playerId == 1) {
            PlayerLauncher.playChannel(activity, channel, streamInfo);
        } else if (playerId == 3) {
            PlayerLauncher.playDeviceChannel(activity, streamInfo);
        }
    }

    static void dispatchVod(Activity activity, int playerId, String url,
                            String vodName, String userAgent, String referer) {
        if (playerId == 1) {
            PlayerLauncher.playVod(activity, url, vodName, userAgent, referer);
        } else if (playerId == 3) {
            PlayerLauncher.playDevice(activity, url);
        }
    }
}
