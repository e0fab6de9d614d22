/*
 * Keeps one waiting permission request at a time. It asks through ActivityCompat only for what is
 * missing, then answers onDenied for the first permission not granted or onGranted once all are,
 * and only the latter clears the waiting action.
 */
package com.anthonycr.grant;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the runtime-permission helper, over ActivityCompat: asks for what is not granted
 * and answers the pending request when the results come back, until it is granted.
 */
public class PermissionsManager {
    private static final int REQUEST_CODE = 7361;
    private static PermissionsManager instance;
    private PermissionsResultAction pending;
    private String[] pendingPermissions;

    public static synchronized PermissionsManager getInstance() {
        if (instance == null) {
            instance = new PermissionsManager();
        }
        return instance;
    }

    public boolean hasPermission(Context context, String permission) {
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermissionsIfNecessaryForResult(Activity activity, String[] permissions,
            PermissionsResultAction answer) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!hasPermission(activity, permission)) missing.add(permission);
        }
        if (missing.isEmpty()) {
            answer.onGranted();
            return;
        }
        pending = answer;
        pendingPermissions = missing.toArray(new String[0]);
        ActivityCompat.requestPermissions(activity, pendingPermissions, REQUEST_CODE);
    }

    public void notifyPermissionsChange(String[] permissions, int[] grantResults) {
        PermissionsResultAction answer = pending;
        if (answer == null) return;
        // A request that was interrupted comes back empty: what was asked for counts as denied.
        // A denied request stays pending, so that a later result that grants it still answers.
        for (String permission : pendingPermissions) {
            int i = java.util.Arrays.asList(permissions).indexOf(permission);
            if (i < 0 || i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                answer.onDenied(permission);
                return;
            }
        }
        pending = null;
        answer.onGranted();
    }
}
