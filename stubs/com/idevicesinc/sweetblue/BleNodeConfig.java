package com.idevicesinc.sweetblue;

import com.idevicesinc.sweetblue.utils.Interval;

/**
 * Stand-in for the SweetBlue BLE library: only the members this app calls. The reconnect filter
 * tells how long a device whose peripheral dropped the connection tries to connect again.
 */
public class BleNodeConfig {

    public DefaultReconnectFilter reconnectFilter;

    /**
     * Reconnecting runs short term until shortTermTimeout, then long term until longTermTimeout,
     * both counted from the drop. The stand-in tries once a second, whatever the delays.
     */
    public static class DefaultReconnectFilter {

        final Interval shortTermTimeout;
        final Interval longTermTimeout;

        public DefaultReconnectFilter(Interval shortTermDelay, Interval shortTermTimeout, Interval longTermDelay, Interval longTermTimeout) {
            this.shortTermTimeout = shortTermTimeout;
            this.longTermTimeout = longTermTimeout;
        }
    }
}
