package io.fabric.sdk.android;

/**
 * Stand-in for the Fabric SDK (io.fabric.sdk.android.Kit): a component that Fabric.with starts.
 */
public abstract class Kit {
}
