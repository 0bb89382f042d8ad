package com.idevicesinc.sweetblue.utils;

import java.util.UUID;

/**
 * Stand-in for the SweetBlue BLE library: only the members this app calls. Standard GATT UUIDs.
 */
public class Uuids {

    /**
     * Bluetooth SIG descriptor 0x2901, Characteristic User Description.
     */
    public static final UUID CHARACTERISTIC_USER_DESCRIPTION_DESCRIPTOR_UUID = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
}
