package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics (com.crashlytics.android.Crashlytics): the crash-reporting kit handed
 * to Fabric.with; it reports nothing, as there is no crash-report service here.
 */
public class Crashlytics extends Kit {
}
