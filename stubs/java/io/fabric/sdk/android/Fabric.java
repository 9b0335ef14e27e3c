package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric SDK (io.fabric.sdk.android.Fabric): crash reporting is a remote service
 * that cannot be had here, so with() starts nothing and returns the one Fabric of the process.
 */
public class Fabric {
    private static Fabric singleton;

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
        }
        return singleton;
    }
}
