package com.idevicesinc.sweetblue;

/**
 * Stand-in for the SweetBlue BLE library: only the members this app calls. A transaction is a
 * piece of app logic run against one device; it ends with succeed(), fail() or onEnd(...).
 */
public abstract class BleTransaction {

    public enum EndReason {
        SUCCEEDED,
        CANCELLED,
        FAILED
    }

    private BleDevice mDevice;
    private boolean mRunning;
    private long mStartMillis;

    /**
     * Called by the device when the transaction begins (for Auth: once the device is connected).
     */
    protected abstract void start(BleDevice device);

    /**
     * Called with the time since the last call; the stand-in does not tick, so nothing calls it.
     */
    protected void update(double timeStep) {
    }

    protected void onEnd(BleDevice device, EndReason reason) {
        mRunning = false;
    }

    public boolean isRunning() {
        return mRunning;
    }

    /**
     * Seconds since the transaction began, 0 when it never began.
     */
    protected double getTime() {
        return mStartMillis == 0 ? 0 : (System.currentTimeMillis() - mStartMillis) / 1000.0;
    }

    protected boolean needsAtomicity() {
        return false;
    }

    protected final void succeed() {
        end(EndReason.SUCCEEDED);
    }

    protected final void fail() {
        end(EndReason.FAILED);
    }

    void begin(BleDevice device) {
        mDevice = device;
        mRunning = true;
        mStartMillis = System.currentTimeMillis();
        start(device);
    }

    private void end(EndReason reason) {
        if (!mRunning) {
            return;
        }
        mRunning = false;
        onEnd(mDevice, reason);
        mDevice.onTransactionEnded(this, reason);
    }

    /**
     * Authentication run by BleDevice.connect between CONNECTED and AUTHENTICATED.
     */
    public abstract static class Auth extends BleTransaction {
    }

    /**
     * Firmware update. The app starts it and reports its end itself.
     */
    public abstract static class Ota extends BleTransaction {
    }
}
