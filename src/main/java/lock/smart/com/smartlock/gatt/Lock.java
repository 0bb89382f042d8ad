/*
 * Sends lock commands to a BLE lock through SweetBlue GATT writes and reacts to the results. Each
 * public entry point first records the device in Global.savedDevices, then makes one write: either
 * the lock-or-unlock toggle, or one of two values for the lock-on-disconnect setting. A successful
 * toggle updates the stored lock state and notifies the MainActivity listener. Every failed write
 * goes through handleError, which may show a message, tear down the session and start a fresh
 * Auth, or restore the status from its temporary value and refresh the list.
 */
package lock.smart.com.smartlock.gatt;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleDeviceState;
import com.idevicesinc.sweetblue.BleManager;

import lock.smart.com.smartlock.R;
import lock.smart.com.smartlock.activity.MainActivity;
import lock.smart.com.smartlock.adapters.DeviceListAdapter;
import lock.smart.com.smartlock.helper.Boast;
import lock.smart.com.smartlock.helper.Device;
import lock.smart.com.smartlock.interfaces.IUnlockInRangeListener;
import lock.smart.com.smartlock.model.Constants;
import lock.smart.com.smartlock.model.DeviceStorage;
import lock.smart.com.smartlock.model.GattUUID;
import lock.smart.com.smartlock.model.Global;

public class Lock {
    private static final String TAG = Lock.class.getSimpleName();

    private static final int MANUAL_LOCK_UNLOCK = 0x8a;

    /**
     * Only lockUnlock sets this field, and only the toggle's success callback reads it. It is
     * static, so all devices share it and it holds the last MainActivity that was passed in.
     */
    private static IUnlockInRangeListener mIUnlockInRangeListener;

    public static void lockUnlock(BleDevice device, DeviceListAdapter adapter, Context mContext,BleManager mBleManager) {
        try {
            // The cast is inside the try. A context that is not a MainActivity is therefore only
            // logged, the listener keeps its earlier value, and the write below still happens.
            mIUnlockInRangeListener = (MainActivity) mContext;
            //todo not here
            Device.addBleDeviceToDeviceStorage(Global.savedDevices, device);
        } catch (Exception e) {
            Log.e("Lock-lockUnlock", "addBleDeviceToDeviceStorage " + e.getMessage());
        }
        // This runs even when storing the device threw, because that exception is caught and
        // logged above.
        writeLockOrUnlock(device, adapter, mContext, mBleManager);
    }
    /**
     * Runs the same storage step as lockUnlock but leaves the listener alone. It writes
     * Constants.LOCK_STATE_TIME_UNLOCK_CLOSED to the lock-on-disconnect characteristic.
     */
    public static void lockAutomatically(BleDevice device, DeviceListAdapter adapter, Context mContext,BleManager mBleManager) {
        try {
            //todo not here
            Device.addBleDeviceToDeviceStorage(Global.savedDevices, device);
        } catch (Exception e) {
            Log.e("Lock-lockUnlock", "addBleDeviceToDeviceStorage " + e.getMessage());
        }
        writeAAutoLock(device, adapter, mContext, mBleManager);
    }
    /**
     * Writes Constants.LOCK_STATE_LOCKED to the same lock-on-disconnect characteristic that
     * lockAutomatically writes.
     */
    public static void lockAutomaticallyRemove(BleDevice device, DeviceListAdapter adapter, Context mContext,BleManager mBleManager) {
        try {
            //todo not here
            Device.addBleDeviceToDeviceStorage(Global.savedDevices, device);
        } catch (Exception e) {
            Log.e("Lock-lockUnlock", "addBleDeviceToDeviceStorage " + e.getMessage());
        }
        writeAAutoLockRemove(device, adapter, mContext, mBleManager);
    }
    /**
     * Only logs on success; no stored state or listener changes here, unlike the toggle write.
     */
    private static void writeAAutoLock(final BleDevice device, final DeviceListAdapter adapter, final Context context,final BleManager mBleManager) {
        device.write(GattUUID.LS_CONFIGURATION, GattUUID.LC_LOCK_ON_DISCONNECT, Constants.LOCK_STATE_TIME_UNLOCK_CLOSED, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent e) {
                if (e.wasSuccess()) {
                    Log.i(TAG + " writeLock_Out_Range", "Write successful");
                } else {
                    handleError(e.gattStatus(), context, adapter, device, mBleManager);
                }
            }
        });
    }
    private static void writeAAutoLockRemove(final BleDevice device, final DeviceListAdapter adapter, final Context context,final BleManager mBleManager) {
        device.write(GattUUID.LS_CONFIGURATION, GattUUID.LC_LOCK_ON_DISCONNECT, Constants.LOCK_STATE_LOCKED, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent e) {
                if (e.wasSuccess()) {
                    Log.i(TAG + " writeLock_Out_Range", "Write successful");
                } else {
                    handleError(e.gattStatus(), context, adapter, device, mBleManager);
                }
            }
        });
    }

    private static void writeLockOrUnlock(final BleDevice device, final DeviceListAdapter adapter, final Context context,final BleManager mBleManager) {
        // The same Constants.LOCK_OR_UNLOCK value is written every time, so the lock decides the
        // direction. The new state comes back in the event data.
        device.write(GattUUID.LS_LOCK, GattUUID.LC_UNLOCK, Constants.LOCK_OR_UNLOCK, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent e) {
                if (e.wasSuccess()) {
                    // The returned data is stored as this MAC's lock state before the listener
                    // hears about it.
                    Device.setDeviceLockedStateRotate(device.getMacAddress(), e.data());
                    mIUnlockInRangeListener.UnlockInRangeList(device.getMacAddress());
                    Log.i(TAG + " writeLockOrUnlock", "Write successful");

                } else {
                    handleError(e.gattStatus(), context, adapter, device, mBleManager);
                }
            }
        });
    }

    /**
     * Takes the GATT status of a failed write. The message check, the OTA check and the
     * reconnect-or-restore choice each run on their own, so one status can trigger several of
     * them.
     */
    private static void handleError(int error, Context context, DeviceListAdapter adapter, BleDevice device,BleManager mBleManager) {
        // Return immediately from error handler for MANUAL_LOCK_UNLOCK error code regardless of the type of the error
        if (error != MANUAL_LOCK_UNLOCK) {
            Log.e(TAG + " writeLockOrUnlock", "Error occurred! Error value: " + String.valueOf(error));

            // Only these three lock errors get a user-facing message. Other codes fall through to
            // the branches below.
            if (error == Constants.LockError.drawer_open.errorCode
                    || error == Constants.LockError.battery_too_low.errorCode
                    || error == Constants.LockError.lock_jammed.errorCode) {

                lock.smart.com.smartlock.helper.Error.showErrorMessage(error, context);
            }
            // Shows the toast whenever the device is mid-OTA, whatever the status code is.
            if (device.is(BleDeviceState.PERFORMING_OTA)) {

                Boast.makeText(context, R.string.lock_cant_operate_during_ota_update, Toast.LENGTH_SHORT).show();
                Log.e("Lock", "Lock can't operate when OTA update is in progress.");
            }

            // Connection-level errors: drop the session and authenticate again
            if (error == -1 || error == 129 || error == 133) {
                // A device that is already reconnecting short-term keeps its session and its list
                // row. Either way, a new authentication is started below.
                if (!device.is(BleDeviceState.RECONNECTING_SHORT_TERM)) {
                    Device.setDeviceDeauticated(device.getMacAddress());
                    device.disconnect();
                    device.clearHistoricalData();
                    Device.disposeWaitStatus(device.getMacAddress(), adapter);
                    adapter.notifyDataSetChanged();
                }
                tryToReconnect(device, context, adapter, mBleManager);
            } else {
                // For any other status, the device status is rolled back from its temporary copy
                // and the list is redrawn.
                Device.setStatusFromTempStatus();
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Starts a fresh authentication for the device, using the storage record found by its MAC
     * address.
     */
    private static void tryToReconnect(BleDevice device, Context context, DeviceListAdapter adapter,BleManager mBleManager) {
        Log.d(TAG, "tryToReconnect");
        DeviceStorage deviceStorage;
        // With a null MAC address no lookup is done, so no reconnect is attempted.
        if (device.getMacAddress() != null) {
            deviceStorage = Device.getDeviceStorageByAddress(Global.savedDevices, device.getMacAddress());
            Auth auth = new Auth(context, deviceStorage, adapter, false,mBleManager,null);
            auth.startAuthentication(device);
        }
    }
}
