package com.idevicesinc.sweetblue;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import standin.StandInLock;

/**
 * Stand-in for the SweetBlue BLE library: only the members this app calls. One peripheral. Its
 * GATT traffic goes to the StandInLock with the same MAC while connected. Every operation runs,
 * and every event is delivered, from a runnable posted to the main looper, never inside the
 * calling method.
 */
public class BleDevice {

    private static final int STATUS_NOT_CONNECTED = -1;
    private static final long RECONNECT_TRY_MILLIS = 1000;

    private final BleManager mManager;
    private final String mMacAddress;
    private final String mNativeName;
    private final EnumSet<BleDeviceState> mStates = EnumSet.of(BleDeviceState.DISCONNECTED);
    private final Map<UUID, ReadWriteListener> mNotifyListeners = new HashMap<>();
    private BleDeviceConfig mConfig = new BleDeviceConfig();
    private StateListener mStateListener;
    private BleTransaction.Auth mAuth;
    // The lock this device is connected to, null while not connected.
    private StandInLock mLock;

    private final StandInLock.Link mLink = new StandInLock.Link() {
        @Override
        public void onNotify(final UUID characteristic, final byte[] value) {
            BleManager.post(new Runnable() {
                @Override
                public void run() {
                    ReadWriteListener listener = mNotifyListeners.get(characteristic);
                    if (listener != null) {
                        deliver(new ReadWriteListener.ReadWriteEvent(BleDevice.this, ReadWriteListener.Type.NOTIFICATION,
                                ReadWriteListener.Target.CHARACTERISTIC, value, 0), listener);
                    }
                }
            });
        }

        @Override
        public void onDropped() {
            dropped();
        }
    };

    BleDevice(BleManager manager, String macAddress, String nativeName) {
        mManager = manager;
        mMacAddress = macAddress;
        mNativeName = nativeName;
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    public String getName_native() {
        return mNativeName;
    }

    public String getName_normalized() {
        return mNativeName.trim().toLowerCase(Locale.US).replace(' ', '_');
    }

    public String getName_debug() {
        String mac = mMacAddress.replace(":", "");
        return getName_normalized() + "_" + mac.substring(Math.max(0, mac.length() - 4));
    }

    public boolean is(BleDeviceState state) {
        return mStates.contains(state);
    }

    public BleDeviceConfig getConfig() {
        return mConfig;
    }

    public void setConfig(BleDeviceConfig config) {
        mConfig = config;
    }

    /**
     * The stand-in keeps no history (RSSI and the like), so there is nothing to clear.
     */
    public void clearHistoricalData() {
    }

    /**
     * Walks CONNECTING, CONNECTED and AUTHENTICATING, then runs the transaction. Its succeed()
     * gives AUTHENTICATED and INITIALIZED, its fail() a disconnect. Ignored unless disconnected.
     * The same transaction runs again on each reconnect.
     */
    public void connect(final BleTransaction.Auth authTxn, StateListener listener) {
        mStateListener = listener;
        if (!is(BleDeviceState.DISCONNECTED)) {
            return;
        }
        mAuth = authTxn;
        mStates.remove(BleDeviceState.DISCONNECTED);
        enter(BleDeviceState.CONNECTING);
        BleManager.post(new Runnable() {
            @Override
            public void run() {
                if (!is(BleDeviceState.CONNECTING)) {
                    return;
                }
                StandInLock lock = lockInRange();
                if (lock == null) {
                    enter(BleDeviceState.DISCONNECTED);
                } else {
                    attach(lock);
                }
            }
        });
    }

    /**
     * The lock with this MAC while Bluetooth is on and the lock is in range and advertising.
     */
    private StandInLock lockInRange() {
        StandInLock lock = StandInLock.inRange(mMacAddress);
        return mManager.is(BleManagerState.ON) && lock != null && lock.isAdvertising() ? lock : null;
    }

    private void attach(StandInLock lock) {
        mLock = lock;
        lock.connect(mLink);
        mStates.remove(BleDeviceState.CONNECTING);
        enter(BleDeviceState.CONNECTED);
        enter(BleDeviceState.AUTHENTICATING);
        final BleTransaction.Auth authTxn = mAuth;
        BleManager.post(new Runnable() {
            @Override
            public void run() {
                if (mAuth == authTxn && is(BleDeviceState.AUTHENTICATING)) {
                    authTxn.begin(BleDevice.this);
                }
            }
        });
    }

    /**
     * The lock ended the connection: without a reconnect filter the device is DISCONNECTED,
     * else it enters RECONNECTING_SHORT_TERM and tries again as the filter allows.
     */
    private void dropped() {
        mLock = null;
        mNotifyListeners.clear();
        BleNodeConfig.DefaultReconnectFilter filter = reconnectFilter();
        if (filter == null) {
            enter(BleDeviceState.DISCONNECTED);
            return;
        }
        mStates.clear();
        enter(BleDeviceState.RECONNECTING_SHORT_TERM);
        reconnect(filter, SystemClock.uptimeMillis());
    }

    private BleNodeConfig.DefaultReconnectFilter reconnectFilter() {
        return mConfig.reconnectFilter != null ? mConfig.reconnectFilter : mManager.getConfig().reconnectFilter;
    }

    /**
     * One try a second; a disconnect() in between stops the tries.
     */
    private void reconnect(final BleNodeConfig.DefaultReconnectFilter filter, final long since) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!is(BleDeviceState.RECONNECTING_SHORT_TERM) && !is(BleDeviceState.RECONNECTING_LONG_TERM)) {
                    return;
                }
                long elapsed = SystemClock.uptimeMillis() - since;
                StandInLock lock = lockInRange();
                if (lock != null) {
                    mStates.clear();
                    enter(BleDeviceState.CONNECTING);
                    attach(lock);
                } else if (elapsed >= filter.longTermTimeout.millis()) {
                    enter(BleDeviceState.DISCONNECTED);
                } else {
                    if (is(BleDeviceState.RECONNECTING_SHORT_TERM) && elapsed >= filter.shortTermTimeout.millis()) {
                        mStates.clear();
                        enter(BleDeviceState.RECONNECTING_LONG_TERM);
                    }
                    reconnect(filter, since);
                }
            }
        }, RECONNECT_TRY_MILLIS);
    }

    /**
     * Ends the connection and tells the lock; DISCONNECTED goes to the state listener. Does
     * nothing when already disconnected.
     */
    public void disconnect() {
        if (is(BleDeviceState.DISCONNECTED)) {
            return;
        }
        if (mLock != null) {
            mLock.disconnect();
            mLock = null;
        }
        mNotifyListeners.clear();
        mAuth = null;
        enter(BleDeviceState.DISCONNECTED);
    }

    public void read(UUID serviceUuid, UUID characteristicUuid, ReadWriteListener listener) {
        perform(ReadWriteListener.Type.READ, serviceUuid, characteristicUuid, null, listener);
    }

    public void write(UUID serviceUuid, UUID characteristicUuid, byte[] data, ReadWriteListener listener) {
        perform(ReadWriteListener.Type.WRITE, serviceUuid, characteristicUuid, data, listener);
    }

    /**
     * The first event reports the enabling, with the characteristic's current value; each later
     * notification arrives as a NOTIFICATION event with the new value.
     */
    public void enableNotify(UUID serviceUuid, UUID characteristicUuid, ReadWriteListener listener) {
        perform(ReadWriteListener.Type.ENABLING_NOTIFICATION, serviceUuid, characteristicUuid, null, listener);
    }

    /**
     * Reads the battery characteristic whose descriptor (descriptorUuid) holds descriptorValue.
     * The descriptor read goes to the manager's read/write listener, the level to listener.
     */
    public void readBatteryLevel(final byte[] descriptorValue, final UUID descriptorUuid, final ReadWriteListener listener) {
        BleManager.post(new Runnable() {
            @Override
            public void run() {
                byte[] data = null;
                int status = STATUS_NOT_CONNECTED;
                if (mLock != null) {
                    try {
                        data = mLock.readBatteryLevel(descriptorUuid, descriptorValue);
                        deliver(new ReadWriteListener.ReadWriteEvent(BleDevice.this, ReadWriteListener.Type.READ,
                                ReadWriteListener.Target.DESCRIPTOR, descriptorValue, 0), null);
                        status = 0;
                    } catch (StandInLock.GattException e) {
                        status = e.status;
                    }
                }
                deliver(new ReadWriteListener.ReadWriteEvent(BleDevice.this, ReadWriteListener.Type.READ,
                        ReadWriteListener.Target.CHARACTERISTIC, data, status), listener);
            }
        });
    }

    private void perform(final ReadWriteListener.Type type, final UUID serviceUuid, final UUID characteristicUuid, final byte[] value, final ReadWriteListener listener) {
        BleManager.post(new Runnable() {
            @Override
            public void run() {
                byte[] data = value;
                int status = STATUS_NOT_CONNECTED;
                if (mLock != null) {
                    try {
                        if (type == ReadWriteListener.Type.WRITE) {
                            mLock.write(serviceUuid, characteristicUuid, value);
                        } else {
                            data = mLock.read(serviceUuid, characteristicUuid);
                        }
                        if (type == ReadWriteListener.Type.ENABLING_NOTIFICATION) {
                            mNotifyListeners.put(characteristicUuid, listener);
                        }
                        status = 0;
                    } catch (StandInLock.GattException e) {
                        status = e.status;
                    }
                }
                deliver(new ReadWriteListener.ReadWriteEvent(BleDevice.this, type, ReadWriteListener.Target.CHARACTERISTIC, data, status), listener);
            }
        });
    }

    private void deliver(ReadWriteListener.ReadWriteEvent event, ReadWriteListener listener) {
        if (listener != null) {
            listener.onEvent(event);
        }
        if (mManager.getListener_ReadWrite() != null) {
            mManager.getListener_ReadWrite().onEvent(event);
        }
    }

    /**
     * Changes the state now and posts the StateEvent. DISCONNECTED drops every other state.
     */
    private void enter(final BleDeviceState state) {
        if (state == BleDeviceState.DISCONNECTED) {
            mStates.clear();
        }
        mStates.add(state);
        final StateListener listener = mStateListener;
        if (listener != null) {
            BleManager.post(new Runnable() {
                @Override
                public void run() {
                    listener.onEvent(new StateListener.StateEvent(BleDevice.this, state));
                }
            });
        }
    }

    void onTransactionEnded(BleTransaction transaction, BleTransaction.EndReason reason) {
        if (transaction != mAuth || !is(BleDeviceState.AUTHENTICATING)) {
            return;
        }
        if (reason == BleTransaction.EndReason.SUCCEEDED) {
            mStates.remove(BleDeviceState.AUTHENTICATING);
            enter(BleDeviceState.AUTHENTICATED);
            enter(BleDeviceState.INITIALIZED);
        } else {
            disconnect();
        }
    }

    public interface StateListener {

        void onEvent(StateEvent e);

        class StateEvent {
            private final BleDevice mDevice;
            private final BleDeviceState mEntered;

            StateEvent(BleDevice device, BleDeviceState entered) {
                mDevice = device;
                mEntered = entered;
            }

            public BleDevice device() {
                return mDevice;
            }

            public String macAddress() {
                return mDevice.getMacAddress();
            }

            public boolean didEnter(BleDeviceState state) {
                return mEntered == state;
            }
        }
    }

    public interface ReadWriteListener {

        /**
         * SweetBlue has more types than these, such as POLL and DISABLING_NOTIFICATION. The events
         * here only ever carry these four.
         */
        enum Type {
            READ,
            WRITE,
            ENABLING_NOTIFICATION,
            NOTIFICATION
        }

        enum Target {
            CHARACTERISTIC,
            DESCRIPTOR
        }

        /**
         * Only three statuses exist here, while SweetBlue's Status has many more, such as
         * TIMED_OUT. Every error code the lock raises therefore maps to REMOTE_GATT_FAILURE, and
         * no operation here ever times out.
         */
        enum Status {
            SUCCESS,
            NOT_CONNECTED,
            REMOTE_GATT_FAILURE
        }

        void onEvent(ReadWriteEvent e);

        class ReadWriteEvent {
            private final BleDevice mDevice;
            private final Type mType;
            private final Target mTarget;
            private final byte[] mData;
            private final int mGattStatus;

            /**
             * gattStatus: 0 on success, -1 when not connected, else the lock's error code.
             */
            ReadWriteEvent(BleDevice device, Type type, Target target, byte[] data, int gattStatus) {
                mDevice = device;
                mType = type;
                mTarget = target;
                mData = data;
                mGattStatus = gattStatus;
            }

            public BleDevice device() {
                return mDevice;
            }

            public String macAddress() {
                return mDevice.getMacAddress();
            }

            public Type type() {
                return mType;
            }

            public Target target() {
                return mTarget;
            }

            public int gattStatus() {
                return mGattStatus;
            }

            public Status status() {
                if (mGattStatus == 0) {
                    return Status.SUCCESS;
                }
                return mGattStatus == STATUS_NOT_CONNECTED ? Status.NOT_CONNECTED : Status.REMOTE_GATT_FAILURE;
            }

            public boolean wasSuccess() {
                return mGattStatus == 0;
            }

            public byte[] data() {
                return mData;
            }

            public String data_string() {
                return mData == null ? "" : new String(mData, StandardCharsets.UTF_8);
            }

            /**
             * The data as an unsigned big-endian number; reverse reads it little-endian instead.
             */
            public int data_int(boolean reverse) {
                int value = 0;
                for (int i = 0; mData != null && i < mData.length; i++) {
                    byte b = reverse ? mData[mData.length - 1 - i] : mData[i];
                    value = (value << 8) | (b & 0xFF);
                }
                return value;
            }
        }
    }
}
