package com.idevicesinc.sweetblue;

import com.idevicesinc.sweetblue.utils.Interval;

/**
 * Stand-in for the SweetBlue BLE library: only the members this app calls. Per-device settings;
 * the stand-in has no GATT cache, so they are only kept.
 */
public class BleDeviceConfig extends BleNodeConfig {

    public Boolean useGattRefresh = false;
    public boolean autoEnableNotifiesOnReconnect = true;
    public Interval gattRefreshDelay = Interval.millis(0);
}
