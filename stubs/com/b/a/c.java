package com.b.a;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the runtime-permission helper, over ActivityCompat: asks for what is not granted
 * and answers the pending request when the results come back.
 */
public class c {
    private static final int REQUEST_CODE = 7361;
    private static c instance;
    private d pending;

    public static synchronized c a() {
        if (instance == null) {
            instance = new c();
        }
        return instance;
    }

    public boolean a(Context context, String permission) {
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void a(Activity activity, String[] permissions, d answer) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!a(activity, permission)) missing.add(permission);
        }
        if (missing.isEmpty()) {
            answer.a();
            return;
        }
        pending = answer;
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
    }

    public void a(String[] permissions, int[] grantResults) {
        d answer = pending;
        if (answer == null) return;
        pending = null;
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                answer.a(permissions[i]);
                return;
            }
        }
        answer.a();
    }
}
