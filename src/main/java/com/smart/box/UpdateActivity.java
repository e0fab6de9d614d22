/*
 * Downloads and installs an app update whose version code, name, changelog and URL were stored
 * earlier in default preferences. The system DownloadManager does the transfer, and its id is
 * saved under a key built from the version code. Reopening the screen therefore finds the same
 * download and offers Install, resumes progress polling, or drops it and offers a fresh download.
 * The action button is rebound as the state changes: download once storage permission is granted,
 * disabled while running, Retry after failure, Install on success. A Handler runnable polls
 * progress every second; it stops in onStop and restarts in onStart while a download is running.
 */
package com.smart.box;

import android.Manifest;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.numberprogressbar.NumberProgressBar;

import java.io.File;

public class UpdateActivity extends AppCompatActivity {

    private SharedPreferences prefs;
    private DownloadManager downloadManager;
    private Handler handler;


    private TextView updateTitleView;
    private TextView changelogView;
    private Button actionButton;
    private NumberProgressBar progressBar;
    private int latestVersionCode;
    private String latestVersionName;
    private String changelog;
    private String updateUrl;

    /**
     * Kept in a field so it can remove its own pending posts, and so onStart can post it again.
     */
    private Runnable progressPoller;
    /**
     * True only while the last poll saw a status other than successful or failed; onStart uses it
     * to decide whether to resume polling.
     */
    private boolean isDownloading = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Setting the status bar color needs API 21, so older versions keep the theme color.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }

        updateTitleView = findViewById(R.id.textview_update);
        changelogView = findViewById(R.id.textview_2);
        actionButton = findViewById(R.id.button_2);
        progressBar = findViewById(R.id.progressbar_2);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        handler = new Handler();

        latestVersionCode = prefs.getInt("latestVersionCode", 0);
        latestVersionName = prefs.getString("latestVersionName", "");
        changelog = prefs.getString("latestChangelog", "");
        updateUrl = prefs.getString("latestUpdateUrl", "");

        updateTitleView.setText(getString(R.string.app_name) + "\nUpdate Available " + latestVersionName);
        // The stored changelog holds line breaks as a backslash followed by n, and these are
        // turned into real newlines.
        changelogView.setText(changelog.replace("\\n", "\n"));

        // The key is the version code followed by -downloadId, so code 42 uses "42-downloadId". A
        // value of 0 means no download was recorded for this version.
        final long downloadId = prefs.getLong(latestVersionCode + "-downloadId", 0);

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);

        Cursor cursor = downloadManager.query(query);
        // An empty cursor means no download with this id exists, so the stored id is reset to 0
        // and a new download is offered.
        if (cursor.moveToFirst()) {
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                final String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                // The file is checked as well because a download can still be listed as successful
                // after its file has been deleted.
                File downloadedFile = new File(Uri.parse(localUri).getPath());
                if (downloadedFile.exists()) {
                    actionButton.setText("Install");
                    actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            installApk(downloadId, localUri);
                        }
                    });
                } else {
                    // The stale entry is removed before a fresh download is offered.
                    downloadManager.remove(downloadId);
                    setupPermissionButton();
                }
            } else if (status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING
                    || status == DownloadManager.STATUS_PAUSED) {
                // Bound now, so the button offered when the download fails can retry it.
                setupPermissionButton();
                actionButton.setEnabled(false);
                // A download already in progress resumes polling without being enqueued again.
                pollDownloadProgress(downloadId);
            } else {
                // Any other status, such as failed, drops the entry and offers a fresh download.
                downloadManager.remove(downloadId);
                setupPermissionButton();
            }
        } else {
            prefs.edit().putLong(latestVersionCode + "-downloadId", 0).apply();
            setupPermissionButton();
        }
        // Closed only here, after localUri has already been read into a local variable.
        cursor.close();

    }

    private void setupPermissionButton() {
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network, a toast is shown, but the permission request and download
                // still go ahead.
                if (!NetworkUtils.isNetworkAvailable(UpdateActivity.this)) {
                    Toast.makeText(UpdateActivity.this, "No Internet Connection", Toast.LENGTH_SHORT).show();
                }
                // The library passes the outcome to this action, and onRequestPermissionsResult
                // forwards the system dialog's results to the library.
                com.anthonycr.grant.PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(UpdateActivity.this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        new com.anthonycr.grant.PermissionsResultAction() {
                            @Override
                            public void onGranted() {
                                startDownload(updateUrl);
                            }

                            @Override
                            public void onDenied(String deniedPermission) {
                                // This returns true after a plain denial and false once the user
                                // has chosen not to be asked again. The second branch sends the
                                // user to the app's settings page instead.
                                if (ActivityCompat.shouldShowRequestPermissionRationale(UpdateActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    new AlertDialog.Builder(UpdateActivity.this)
                                            .setTitle("Permission Required")
                                            .setMessage("Without this permission the app will not be able to download the new update. Are you sure you want to deny this permission?")
                                            .setNegativeButton("I'm Sure", null)
                                            .setPositiveButton("Re-Try", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Re-Try asks the system directly with request code
                                                    // 1, without a new action from the library.
                                                    ActivityCompat.requestPermissions(UpdateActivity.this,
                                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                                                }
                                            }).show();
                                } else {
                                    new AlertDialog.Builder(UpdateActivity.this)
                                            .setTitle("Permission Required")
                                            .setMessage("You have denied the Storage Permission. Please enable it from settings to download the update.")
                                            .setNegativeButton("Cancel", null)
                                            .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent appPermissionIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                    appPermissionIntent.setData(Uri.fromParts("package", getPackageName(), null));
                                                    // Request code 50 is matched in onActivityResult,
                                                    // which starts the download if the permission is now
                                                    // held.
                                                    startActivityForResult(appPermissionIntent, 50);
                                                }
                                            }).show();
                                }
                            }
                        });
            }
        });
    }

    private void startDownload(String url) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle(getString(R.string.app_name));
            request.setDescription("Downloading Update " + latestVersionName);
            request.setVisibleInDownloadsUi(true);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file is saved in the public Downloads folder under a name guessed from the URL.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, null, null));

            long downloadId = downloadManager.enqueue(request);

            // The id is stored at once so that a later onCreate for the same version finds this
            // download.
            prefs.edit().putLong(latestVersionCode + "-downloadId", downloadId).apply();

            // The button stays disabled until polling sees the download succeed or fail.
            actionButton.setEnabled(false);

            pollDownloadProgress(downloadId);
        } catch (Exception ex) {
            // If building or enqueueing the request throws, the URL is opened in another app
            // instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 50) {
            if (com.anthonycr.grant.PermissionsManager.getInstance().hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                startDownload(updateUrl);
            }
        }
    }

    /**
     * Queries the download once per run and updates the progress bar. On success it installs and
     * switches the button to Install, and on failure it re-enables the button for a retry.
     */
    private void pollDownloadProgress(final long downloadId) {
        progressPoller = new Runnable() {
            @Override
            public void run() {
                final DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                final Cursor cursor = downloadManager.query(query);
                // A download cancelled from its notification is gone, and counts as failed.
                boolean found = cursor.moveToFirst();
                // Byte counts are held as doubles so the division below is not integer division;
                // 3,000,000 of 12,000,000 bytes gives 25.
                double downloaded = found ? cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)) : 0;
                double total = found ? cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)) : 0;
                int status = found ? cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) : DownloadManager.STATUS_FAILED;

                boolean isSuccess = false;
                boolean isFailed = false;
                // Success and failure stop polling, and any other status posts the runnable again
                // one second later.
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    isSuccess = true;
                    isDownloading = false;
                    handler.removeCallbacks(progressPoller);
                } else if (status == DownloadManager.STATUS_FAILED) {
                    isFailed = true;
                    isDownloading = false;
                    handler.removeCallbacks(progressPoller);
                } else {
                    isDownloading = true;
                    handler.postDelayed(progressPoller, 1000);
                }

                final double percent = (downloaded / total) * 100;

                final boolean fIsSuccess = isSuccess;
                final boolean fIsFailed = isFailed;

                // The handler was created in onCreate, so this runs on the main thread and
                // runOnUiThread executes the block at once. That is before cursor.close below, and
                // the success branch still reads the local URI from the cursor.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress((int) percent);
                        if (progressBar.getVisibility() != View.VISIBLE) {
                            progressBar.setVisibility(View.VISIBLE);
                        }

                        // The installer starts straight away, and the button is also switched to
                        // Install for the same download.
                        if (fIsSuccess) {
                            Toast.makeText(UpdateActivity.this, "Download Successfull", Toast.LENGTH_SHORT).show();
                            final String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            installApk(downloadId, localUri);
                            actionButton.setText("Install");
                            actionButton.setEnabled(true);
                            actionButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    installApk(downloadId, localUri);
                                }
                            });

                        } else if (fIsFailed) {
                            Toast.makeText(UpdateActivity.this, "Download Failed", Toast.LENGTH_SHORT).show();
                            // The button keeps the click handler bound earlier by
                            // setupPermissionButton, so Retry requests a fresh download.
                            actionButton.setEnabled(true);
                            actionButton.setText("Download Failed, Retry");
                        }

                    }
                });
                // Closed after the main-thread block has run, since that block reads from this
                // cursor.
                cursor.close();
            }
        };

        // The first poll runs on the next pass of the main loop rather than inside this call.
        handler.post(progressPoller);
    }

    /**
     * Starting with Android N, a file URI passed to another app throws. So the content URI from
     * DownloadManager is used with read permission granted, while older versions pass the file
     * path directly.
     */
    private void installApk(long downloadId, String localUri) {

        File downloadedApk = new File(Uri.parse(localUri).getPath());

        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(downloadManager.getUriForDownloadedFile(downloadId), "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(downloadedApk), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);
        // The activity closes once the installer has been started.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Forwarding is needed so the library can report the system dialog's result to the pending
        // action.
        com.anthonycr.grant.PermissionsManager.getInstance()
                .notifyPermissionsChange(permissions, grantResults);
    }


    @Override
    protected void onStop() {
        // Polling stops while the activity is not visible, so the runnable touches no views then.
        if (progressPoller != null) {
            handler.removeCallbacks(progressPoller);
        }
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // progressPoller is set whenever isDownloading is true, so posting it here resumes the
        // same download's polling.
        if (isDownloading)
            handler.post(progressPoller);
    }
}
