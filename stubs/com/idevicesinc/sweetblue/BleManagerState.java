package com.idevicesinc.sweetblue;

/**
 * Stand-in for the SweetBlue BLE library: only the members this app calls. States of the
 * manager: the adapter's power states plus scanning.
 */
public enum BleManagerState {
    OFF,
    TURNING_ON,
    ON,
    TURNING_OFF,
    SCANNING
}
