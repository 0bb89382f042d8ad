package com.idevicesinc.sweetblue;

/**
 * Stand-in for the SweetBlue BLE library: only the members this app calls. Settings given to
 * BleManager.get.
 */
public class BleManagerConfig extends BleDeviceConfig {
}
