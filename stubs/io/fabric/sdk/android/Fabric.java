package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the crash-reporting SDK, which no registry serves: it starts nothing and reports
 * nothing.
 */
public class Fabric {

    /**
     * Does nothing here, while the real Fabric.with starts the given kits.
     */
    public static void with(Context context, Object... kits) {
    }
}
