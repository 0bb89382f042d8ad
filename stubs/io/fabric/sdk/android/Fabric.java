package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Fabric SDK: only the members this app calls. Starting kits only logs them;
 * nothing is sent anywhere.
 */
public class Fabric {

    private static final String TAG = "Fabric";

    private static final Fabric sInstance = new Fabric();

    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            // Kits are never initialised, unlike the Fabric SDK.
            Log.i(TAG, "Started " + kit.getClass().getSimpleName());
        }
        return sInstance;
    }
}
