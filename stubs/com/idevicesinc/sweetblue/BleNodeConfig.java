package com.idevicesinc.sweetblue;

import com.idevicesinc.sweetblue.utils.Interval;

/**
 * Stand-in for the SweetBlue BLE library: only the members this app calls. The stand-in never
 * loses a connection on its own, so it never reconnects and the filter is only kept.
 */
public class BleNodeConfig {

    public DefaultReconnectFilter reconnectFilter;

    public static class DefaultReconnectFilter {

        public DefaultReconnectFilter(Interval shortTermDelay, Interval shortTermTimeout, Interval longTermDelay, Interval longTermTimeout) {
        }
    }
}
