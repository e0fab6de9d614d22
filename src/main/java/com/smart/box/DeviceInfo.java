/*
 * Joins the build's manufacturer and model with one space into a device label.
 */
package com.smart.box;

import android.os.Build;

class DeviceInfo {

    static String getInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
