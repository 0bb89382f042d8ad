package com.idevicesinc.sweetblue;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.idevicesinc.sweetblue.utils.Interval;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.StandInLock;

/**
 * Stand-in for the SweetBlue BLE library: only the members this app calls. One manager per
 * application. Scanning finds the StandInLocks placed in range (StandInLock.placeInRange) while
 * Bluetooth is on; power state comes from Android's BluetoothAdapter, and every connection drops
 * when the adapter leaves STATE_ON. Every listener event is posted to the main looper.
 */
public class BleManager {

    private static BleManager sInstance;

    private final Context mContext;
    private BleManagerConfig mConfig;
    private final Map<String, BleDevice> mDevices = new LinkedHashMap<>();
    // The listener of the running scan, null while not scanning.
    private DiscoveryListener mScanListener;
    private BleDevice.ReadWriteListener mReadWriteListener;

    private BleManager(Context context, BleManagerConfig config) {
        mContext = context;
        mConfig = config;
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON) != BluetoothAdapter.STATE_ON) {
                    disconnectAll();
                }
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public static BleManager get(Context context) {
        return get(context, sInstance != null ? sInstance.mConfig : new BleManagerConfig());
    }

    public static BleManager get(Context context, BleManagerConfig config) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new BleManager(app, config);
        }
        sInstance.mConfig = config;
        return sInstance;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * True when the phone has Bluetooth LE and a Bluetooth adapter.
     */
    public boolean isBleSupported() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && adapter() != null;
    }

    /**
     * SCANNING from the scan in progress, the power states from the adapter's state (OFF for
     * any state that is none of the other three, and when there is no adapter).
     */
    public boolean is(BleManagerState state) {
        if (state == BleManagerState.SCANNING) {
            return mScanListener != null;
        }
        BluetoothAdapter adapter = adapter();
        int adapterState = adapter == null ? BluetoothAdapter.STATE_OFF : adapter.getState();
        switch (adapterState) {
            case BluetoothAdapter.STATE_ON:
                return state == BleManagerState.ON;
            case BluetoothAdapter.STATE_TURNING_ON:
                return state == BleManagerState.TURNING_ON;
            case BluetoothAdapter.STATE_TURNING_OFF:
                return state == BleManagerState.TURNING_OFF;
            default:
                return state == BleManagerState.OFF;
        }
    }

    public void turnOn() {
        BluetoothAdapter adapter = adapter();
        if (adapter != null) {
            adapter.enable();
        }
    }

    /**
     * Reports each lock in range as a DiscoveryEvent and stops scanning after the interval.
     * A new scan replaces the running one.
     */
    public void startScan(Interval interval, final DiscoveryListener listener) {
        mScanListener = listener;
        if (is(BleManagerState.ON)) {
            for (final StandInLock lock : StandInLock.inRange()) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (mScanListener == listener) {
                            listener.onEvent(new DiscoveryListener.DiscoveryEvent(deviceFor(lock)));
                        }
                    }
                });
            }
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mScanListener == listener) {
                    mScanListener = null;
                }
            }
        }, interval.millis());
    }

    public void stopScan() {
        mScanListener = null;
    }

    public void stopAllScanning() {
        mScanListener = null;
    }

    private BleDevice deviceFor(StandInLock lock) {
        BleDevice device = mDevices.get(lock.getMacAddress());
        if (device == null) {
            device = new BleDevice(this, lock.getMacAddress(), lock.getNativeName());
            mDevices.put(lock.getMacAddress(), device);
        }
        return device;
    }

    /**
     * The device for a lock in range, null when no lock with that MAC is in range.
     */
    public BleDevice newDevice(String macAddress) {
        // SweetBlue's newDevice creates a device for a valid MAC even when nothing was scanned;
        // here a device is made only for a lock in range.
        StandInLock lock = StandInLock.inRange(macAddress);
        return lock == null ? null : deviceFor(lock);
    }

    /**
     * The known device; for an unknown MAC a disconnected device that is not kept, so calls on
     * it are safe and do nothing (reads and writes report NOT_CONNECTED).
     */
    public BleDevice getDevice(String macAddress) {
        BleDevice device = mDevices.get(macAddress);
        // SweetBlue answers an unknown MAC with its shared BleDevice.NULL object; here each such
        // call builds a fresh device, so two calls never give the same object.
        return device != null ? device : new BleDevice(this, macAddress, "");
    }

    public void disconnectAll() {
        for (BleDevice device : new ArrayList<>(mDevices.values())) {
            device.disconnect();
        }
    }

    /**
     * The stand-in does not change its behaviour in the background.
     */
    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * Stops scanning and drops every connection.
     */
    public void reset() {
        stopAllScanning();
        disconnectAll();
    }

    /**
     * Location services (the OS setting) are on.
     */
    public boolean isLocationEnabledForScanning_byOsServices() {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isLocationEnabled();
    }

    /**
     * A location permission is granted.
     */
    public boolean isLocationEnabledForScanning() {
        return mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public void turnOnLocationWithIntent_forOsServices(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
    }

    public void turnOnLocationWithIntent_forPermissions(Activity activity, int requestCode) {
        activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
    }

    /**
     * The stand-in radio has no trouble of its own to report (see UhOhListener).
     */
    public void setListener_UhOh(UhOhListener listener) {
    }

    public void setListener_ReadWrite(BleDevice.ReadWriteListener listener) {
        mReadWriteListener = listener;
    }

    BleDevice.ReadWriteListener getListener_ReadWrite() {
        return mReadWriteListener;
    }

    BleManagerConfig getConfig() {
        return mConfig;
    }

    public interface DiscoveryListener {

        void onEvent(DiscoveryEvent e);

        class DiscoveryEvent {
            private final BleDevice mDevice;

            DiscoveryEvent(BleDevice device) {
                mDevice = device;
            }

            public BleDevice device() {
                return mDevice;
            }

            public String macAddress() {
                return mDevice.getMacAddress();
            }
        }
    }

    /**
     * Reports Bluetooth trouble the user can act on. The stand-in radio has none of its own, so
     * nothing reports an UhOh; UhOhEvent can be made directly to show the app's dialogs.
     */
    public interface UhOhListener {

        enum Remedy {
            RESTART_PHONE,
            RESET_BLE,
            WAIT_AND_SEE
        }

        enum UhOh {
            BLUETOOTH_STACK_FAILED(Remedy.RESTART_PHONE),
            ADAPTER_NOT_RESPONDING(Remedy.RESET_BLE),
            UNEXPECTED_CALLBACK(Remedy.WAIT_AND_SEE);

            private final Remedy mRemedy;

            UhOh(Remedy remedy) {
                mRemedy = remedy;
            }

            public Remedy getRemedy() {
                return mRemedy;
            }
        }

        void onEvent(UhOhEvent e);

        class UhOhEvent {
            private final UhOh mUhOh;

            public UhOhEvent(UhOh uhOh) {
                mUhOh = uhOh;
            }

            public UhOh uhOh() {
                return mUhOh;
            }
        }
    }
}
