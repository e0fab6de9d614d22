/*
 * Exercises UpdateActivity's download flow with Robolectric's DownloadManager, permission and
 * dialog shadows. Every test reaches the screen through openUpdate, which serves version code 2 so
 * that MainActivity finishes and starts the update screen. The queued request is found again
 * through the id stored under "2-downloadId". Tests then set statuses on the shadow request and
 * idle the main looper for a second, so that whatever the activity scheduled in that time runs and
 * relabels button_2.
 */
package com.smart.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.time.Duration;

public class UpdateTest extends AppTestBase {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Each call builds a new MainActivity and UpdateActivity, so a test that calls it twice gets a
     * second screen that can learn of an earlier download only from stored state.
     */
    private UpdateActivity openUpdate() throws Exception {
        serveChanged("app_version.new_version_code", 2);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(home::isFinishing);
        return openStarted(home, UpdateActivity.class);
    }

    private static ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private static Button button(UpdateActivity update) {
        return update.findViewById(R.id.button_2);
    }

    private static DownloadManager.Request download(UpdateActivity update) {
        // Reads the id the activity stored; if none was stored, the default 0 is looked up
        // instead.
        long id = PreferenceManager.getDefaultSharedPreferences(update).getLong("2-downloadId", 0);
        return downloads().getRequest(id);
    }

    @Test
    public void serverVersionLeadsToTheDownloadRequest() throws Exception {
        UpdateActivity update = openUpdate();
        // Title and version, then the release notes, come from the served data, each joined with
        // "\n".
        assertEquals("Smart Box\nUpdate Available 1.1", ((TextView) update.findViewById(R.id.textview_update)).getText().toString());
        assertEquals("Faster start\nNew channels", ((TextView) update.findViewById(R.id.textview_2)).getText().toString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        button(update).performClick();
        DownloadManager.Request request = download(update);
        // The APK URL is the base URL with "/app/" replaced by "/files/smartbox-1.1.apk", and the
        // same name ends the local destination. The button must be disabled once the request is
        // queued.
        assertEquals(baseUrl.replace("/app/", "/files/smartbox-1.1.apk"), shadowOf(request).getUri().toString());
        assertEquals("smartbox-1.1.apk", shadowOf(request).getDestination().getLastPathSegment());
        assertFalse(button(update).isEnabled());
    }

    @Test
    public void grantedDownloadShowsProgressThenInstallsOrOffersARetry() throws Exception {
        UpdateActivity update = openUpdate();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        button(update).performClick();
        // After one second of idling with the request not yet finished, progressbar_2 must be
        // visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, update.findViewById(R.id.progressbar_2).getVisibility());

        // On SUCCESSFUL the label becomes "Install" and an intent with the APK MIME type is
        // started without another click.
        shadowOf(download(update)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Install", button(update).getText().toString());
        Intent install = shadowOf(update).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());

        // No new grant is needed here: the permission granted above is still held by the
        // application.
        UpdateActivity retry = openUpdate();
        button(retry).performClick();
        shadowOf(download(retry)).setStatus(DownloadManager.STATUS_FAILED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Download Failed, Retry", button(retry).getText().toString());
    }

    @Test
    public void reopenedWhilePendingFollowsTheDownloadAndACancelledOneOffersARetry() throws Exception {
        UpdateActivity first = openUpdate();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        button(first).performClick();
        shadowOf(download(first)).setStatus(DownloadManager.STATUS_PENDING);
        UpdateActivity later = openUpdate();
        // Reopening while the status is PENDING must not enqueue again: the count stays 1 and the
        // button stays disabled.
        assertEquals(1, downloads().getRequestCount());
        assertFalse(button(later).isEnabled());

        long id = PreferenceManager.getDefaultSharedPreferences(later).getLong("2-downloadId", 0);
        ((DownloadManager) later.getSystemService(Context.DOWNLOAD_SERVICE)).remove(id);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Download Failed, Retry", button(later).getText().toString());
        button(later).performClick();
        assertEquals(1, downloads().getRequestCount());
    }

    /**
     * With no grant, the click triggers a permission request. The denial is delivered by calling
     * onRequestPermissionsResult with the request code Robolectric recorded, and the dialog's
     * positive button label is returned.
     */
    private static String deniedDialog(UpdateActivity update) {
        button(update).performClick();
        update.onRequestPermissionsResult(shadowOf(update).getLastRequestedPermission().requestCode,
                new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString();
    }

    @Test
    public void deniedPermissionPointsAtSettingsOrRetriesUntilGranted() throws Exception {
        UpdateActivity update = openUpdate();
        // Without the rationale flag the denial counts as final and the dialog points to Settings;
        // with shouldShowRequestPermissionRationale set it offers "Re-Try".
        assertEquals("Settings", deniedDialog(update));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        UpdateActivity update2 = openUpdate();
        assertEquals("Re-Try", deniedDialog(update2));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        update2.onRequestPermissionsResult(shadowOf(update2).getLastRequestedPermission().requestCode,
                new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(baseUrl.replace("/app/", "/files/smartbox-1.1.apk"), shadowOf(download(update2)).getUri().toString());
    }

    @Test
    public void laterOpenInstallsAFinishedDownloadAndDropsAFailedOne() throws Exception {
        UpdateActivity first = openUpdate();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        button(first).performClick();
        DownloadManager.Request request = download(first);
        // The shadow writes no file, so an empty one is created at the destination. With the file
        // present and the status SUCCESSFUL, a fresh screen must offer "Install" at once.
        File apk = new File(shadowOf(request).getDestination().getPath());
        apk.getParentFile().mkdirs();
        apk.createNewFile();
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("Install", button(openUpdate()).getText().toString());

        // With the same request now FAILED, a fresh screen must drop it, leaving no requests, and
        // show "Download" again.
        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        UpdateActivity later = openUpdate();
        assertEquals(0, downloads().getRequestCount());
        assertEquals("Download", button(later).getText().toString());
    }
}
