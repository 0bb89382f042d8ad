package com.idevicesinc.sweetblue.utils;

/**
 * Stand-in for the SweetBlue BLE library: only the members this app calls. A length of time.
 */
public class Interval {

    private final long mMillis;

    private Interval(long millis) {
        mMillis = millis;
    }

    public static Interval millis(long millis) {
        return new Interval(millis);
    }

    public static Interval secs(double secs) {
        return new Interval((long) (secs * 1000));
    }

    public static Interval mins(double mins) {
        return secs(mins * 60);
    }

    public long millis() {
        return mMillis;
    }
}
