/*
 * Starts playback in one of four ways: an external MX Player build given title and header extras,
 * the in-app channel activity, the in-app VOD activity, or any app that handles a video intent.
 * For device playback of a channel, StreamLinkResolver first resolves the stream link
 * asynchronously, and the intent is launched only from its success callback. Every launch uses
 * startActivityForResult with request code 1, so the calling activity gets a result when the
 * player closes. When neither MX Player build is installed, playExternal shows a dialog that links
 * to the store page instead of playing.
 */
package com.smart.box;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.util.ArrayList;

public class PlayerLauncher {

    /**
     * Prefers the pro package when it is installed; otherwise it returns the ad package without
     * checking it, so callers check first, as playExternal does.
     */
    private static String getPlayerPackage(Activity activity) {
        if (isPackageInstalled(activity, "com.mxtech.videoplayer.pro")) {
            return "com.mxtech.videoplayer.pro";
        } else {
            return "com.mxtech.videoplayer.ad";
        }
    }

    public static void playExternal(final Activity activity, String name, String url, StreamInfo streamInfo) {
        if (isPackageInstalled(activity, "com.mxtech.videoplayer.pro") || isPackageInstalled(activity, "com.mxtech.videoplayer.ad")) {
            // Neither value may be null, since isEmpty is called on both below.
            String userAgent = streamInfo.getUserAgent();
            String referer = streamInfo.getReferer();

            Bundle extras = new Bundle();

            extras.putString("title", name);
            extras.putBoolean("secure_uri", true);
            extras.putInt("position", 0);
            extras.putInt("video_zoom", 0);
            extras.putBoolean("sticky", false);

            // The headers extra is a flat array of alternating names and values; with both set it
            // is User-Agent, the agent, Referer, the referer.
            ArrayList<String> headers = new ArrayList<>();
            if (!userAgent.isEmpty()) {
                headers.add("User-Agent");
                headers.add(userAgent);
            }

            if (!referer.isEmpty()) {
                headers.add("Referer");
                headers.add(referer);
            }

            // When neither header has a value, the extra is left out entirely.
            if (headers.size() > 0) {
                extras.putStringArray("headers", headers.toArray(new String[headers.size()]));
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.putExtras(extras);
            if (url.startsWith("rtmp")) {
                intent.setData(Uri.parse(url));
            } else {
                intent.setDataAndType(Uri.parse(url), "video/*");
            }
            // Setting the package sends the intent straight to the chosen MX Player build, without
            // a chooser.
            intent.setPackage(getPlayerPackage(activity));
            try {
                activity.startActivityForResult(intent, 1);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, "Unable to play this link", Toast.LENGTH_SHORT).show();
            }
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // The default player is stored as a string, and -1 means none was chosen. A chosen
            // default gets a message saying it is missing, plus a Go to settings button.
            String defaultPlayerId = prefs.getString(activity.getString(R.string.key_default_player), "-1");

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Important");
            if (defaultPlayerId.equals("-1")) {
                builder.setMessage("MX Player is not installed. We recommend you to install it. Click the button below to download it or select any other player..");
            } else {
                builder.setMessage("MX Player is selected as the default player but it is not installed in your device. Click the button below to download it or select any other player.")
                        .setNeutralButton("Go to settings", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ChannelRepository.showSettingsGate(activity);
                            }
                        });
            }

            // The Install button always targets the ad build, even when the pro build was the one
            // expected.
            final String playerPackage = "com.mxtech.videoplayer.ad";

            builder.setPositiveButton("Install", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // The market scheme opens the Play Store app; when nothing handles it, the
                        // store's web page is opened instead.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + playerPackage));
                        // NO_HISTORY keeps the store out of the back stack once the user leaves
                        // it, and NEW_DOCUMENT with MULTIPLE_TASK opens it as a separate task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + playerPackage)));
                    }
                }
            })
                    .setNegativeButton("Cancel", null)
                    .show();
        }
    }

    /**
     * putExtra with Channel and StreamInfo compiles only if both are Serializable or Parcelable.
     * User agent and referer are also sent as plain strings for the player activity.
     */
    static void playChannel(Activity activity, Channel channel, StreamInfo streamInfo) {
        String userAgent = streamInfo.getUserAgent();
        String referer = streamInfo.getReferer();
        Intent playerIntent = new Intent(activity, IJKVideoActivity.class);
        playerIntent.putExtra("channel", channel);
        playerIntent.putExtra("stream", streamInfo);
        playerIntent.putExtra("user_agent", userAgent);
        playerIntent.putExtra("referer", referer);
        activity.startActivityForResult(playerIntent, 1);
    }

    /**
     * Unlike playChannel, this receives the URL and header values directly, with no StreamInfo.
     */
    static void playVod(Activity activity, String videoPath, String name, String userAgent, String referer) {
        Intent playerIntent = new Intent(activity, IJKVodActivity.class);
        playerIntent.putExtra("video_path", videoPath);
        playerIntent.putExtra("user_agent", userAgent);
        playerIntent.putExtra("referer", referer);
        playerIntent.putExtra("title", name);
        activity.startActivityForResult(playerIntent, 1);
    }

    /**
     * No package is set, so Android picks the handler or shows a chooser; when no app can play it,
     * a toast is shown instead.
     */
    static void playDevice(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        try {
            activity.startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "Unable to play this link", Toast.LENGTH_SHORT).show();
        }
    }

    static void playDeviceChannel(final Activity activity, StreamInfo streamInfo) {
        // Playback starts only in onSuccess, after resolution finishes. Only the resolved URL is
        // used; the resolved StreamInfo is ignored.
        new StreamLinkResolver(activity).resolve(streamInfo, new StreamLinkResolver.ResultCallback() {
            @Override
            public void onSuccess(StreamInfo resolved, String url) {
                playDevice(activity, url);
            }

            @Override
            public void onError(String message) {
                String msg = "Error Fetching Data";
                // The message is added in parentheses only when it is not empty, so an empty
                // message leaves the generic text alone.
                if (!message.isEmpty()) msg += " (" + message + ")";
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * NameNotFoundException means the package is absent. GET_ACTIVITIES only adds activity details
     * to the returned info, which is discarded.
     */
    static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
