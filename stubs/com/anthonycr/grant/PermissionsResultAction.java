package com.anthonycr.grant;

/**
 * Stand-in for the runtime-permission helper's answer: onGranted() when all are granted,
 * onDenied(permission) with the first one denied.
 */
public abstract class PermissionsResultAction {
    public abstract void onGranted();

    public abstract void onDenied(String permission);
}
