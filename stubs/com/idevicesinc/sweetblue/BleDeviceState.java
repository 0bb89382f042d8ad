package com.idevicesinc.sweetblue;

/**
 * Stand-in for the SweetBlue BLE library: only the members this app calls. States of one
 * peripheral; several can hold at once (e.g. CONNECTED and AUTHENTICATED).
 */
public enum BleDeviceState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCOVERING_SERVICES,
    AUTHENTICATING,
    AUTHENTICATED,
    INITIALIZED,
    BONDING,
    BONDED,
    UNBONDED,
    RECONNECTING_SHORT_TERM,
    RECONNECTING_LONG_TERM,
    PERFORMING_OTA
}
