/*
 * Application class that enables AppCompat vector drawables from resources at class load, starts
 * Crashlytics through Fabric at startup, and hands out one shared Volley request queue.
 */
package com.smart.box;

import android.content.Context;
import android.support.multidex.MultiDexApplication;
import android.support.v7.app.AppCompatDelegate;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class LiveNetTV extends MultiDexApplication {

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private static RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
    }

    /**
     * Creates the queue on the first call with that context and returns the same queue after that;
     * each call clears its cache first.
     */
    public static RequestQueue getRequestQueue(Context context) {

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        requestQueue.getCache().clear();
        return requestQueue;
    }
}
