package com.crashlytics.android;

/**
 * Stand-in for the crash-reporting kit handed to Fabric.with; it holds nothing.
 */
public class Crashlytics {
}
