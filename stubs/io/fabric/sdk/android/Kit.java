package io.fabric.sdk.android;

/**
 * Stand-in for the Fabric SDK: only the members this app calls. A service started by
 * Fabric.with.
 */
public abstract class Kit {
}
