package com.idevicesinc.sweetblue.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

/**
 * Stand-in for the SweetBlue BLE library: only the members this app calls. Turns Bluetooth on
 * when it is off, as a user accepting the enable prompt would.
 */
public class BluetoothEnabler {

    public static void start(Activity activity) {
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // Unlike SweetBlue's, asks for no location permission or location services.
        if (adapter != null && !adapter.isEnabled()) {
            adapter.enable();
        }
    }
}
