/*
 * Runs a challenge-response handshake with a smart lock over BLE, then reads and syncs device
 * details once the lock's reply is verified. startAuthentication writes a fresh client challenge,
 * and each successful read or write callback starts the next step. The steps are: read the lock's
 * challenge, write an encrypted hash built from both challenges and the serial, then read back the
 * lock's hash and compare it with the stored HashComponents. On a match, retrieveDeviceInfo starts
 * battery, firmware, hardware, time, offset, model and lock-state requests and enables lock-state
 * notifications. The steps share the mutable _tempDevice and mHashComponents fields, so a second
 * handshake on the same instance would overwrite them. GATT failures during the handshake go
 * through handleErrorMessage, which resets the layout and disconnects the device.
 */
package lock.smart.com.smartlock.gatt;

import android.content.Context;
import android.util.Log;

import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleManager;
import com.idevicesinc.sweetblue.utils.Uuids;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.TimeZone;

import lock.smart.com.smartlock.R;
import lock.smart.com.smartlock.activity.MainActivity;
import lock.smart.com.smartlock.adapters.DeviceListAdapter;
import lock.smart.com.smartlock.helper.Alerts;
import lock.smart.com.smartlock.helper.Converter;
import lock.smart.com.smartlock.helper.Device;
import lock.smart.com.smartlock.helper.HashComponents;
import lock.smart.com.smartlock.helper.Logging;
import lock.smart.com.smartlock.helper.Validators;
import lock.smart.com.smartlock.helper.ota.OtaUpdate;
import lock.smart.com.smartlock.helper.ota.UpdateIntents;
import lock.smart.com.smartlock.interfaces.AuthCallback;
import lock.smart.com.smartlock.interfaces.IConnectionLayout;
import lock.smart.com.smartlock.interfaces.IUnlockInRangeListener;
import lock.smart.com.smartlock.model.Constants;
import lock.smart.com.smartlock.model.DeviceStorage;
import lock.smart.com.smartlock.model.GattUUID;
import lock.smart.com.smartlock.model.Global;

class Auth {

    private static String TAG = Auth.class.getSimpleName();

    private BleManager mBleManager;
    private DeviceListAdapter mAdapter;
    private Context mContext;
    /**
     * Optional, and null-checked at every use. It gets success once the lock's hash matches, and
     * error when a handshake step fails or the hash does not match.
     */
    private AuthCallback callback;
    private IConnectionLayout mIConnectionLayout;
    private IUnlockInRangeListener mIUnlockInRangeListener;

    /**
     * Record of the device being authenticated. The handshake fills in the challenges and hash,
     * and the info reads fill in battery, firmware, hardware, model and lock state. readLockState
     * sets it to null on success, and the notification listener reassigns it from
     * Global.savedDevices.
     */
    private DeviceStorage _tempDevice;
    /**
     * Components of the last hash sent, kept so confirmAuthentication can compare the lock's
     * decrypted reply against them.
     */
    private HashComponents mHashComponents;
    /**
     * When true, a verified lock is added as a new saved device, and the layout is switched after
     * the first lock-state read.
     */
    private boolean mIsFirstRun;


    Auth(Context context, DeviceStorage deviceTemp, DeviceListAdapter adapter, boolean isFirstRun, BleManager bleManager, AuthCallback callback) {
        mContext = context;
        this._tempDevice = deviceTemp;
        mAdapter = adapter;
        mIsFirstRun = isFirstRun;
        this.mBleManager = bleManager;
        // The context must be a MainActivity, which serves as both the layout listener and the
        // unlock-in-range listener; any other Context throws ClassCastException here.
        this.mIConnectionLayout = (MainActivity) context;
        this.mIUnlockInRangeListener = (MainActivity) context;
        this.callback = callback;
    }

    /**
     * Only starts the first write, and the remaining steps are chained in callbacks. This returns
     * before authentication finishes, and the outcome arrives through callback.
     */
    void startAuthentication(BleDevice device) {
        Log.d(TAG, "startAuthentication");
        writeClientChallenge(device);
    }

    /**
     * Called only after the lock's hash is verified. The requests are issued in this order, but
     * each reports through its own listener, and none waits on another's result.
     */
    private void retrieveDeviceInfo(BleDevice device) {
        Log.d(TAG, "retrieveDeviceInfo");
        readBatteryState(device);
        readFirmware(device);
        readHardwareVersion(device);
        writeUTCTime(device);
        writeUTCOffset(device);
        readModel(device);
        readLockState(device);
        lockStateNotification(device);
    }

    /**
     * Write client challenge to start authentication.
     *
     * @param device to what we need to write.
     */
    private void writeClientChallenge(BleDevice device) {
        Log.d(TAG, "writeClientChallenge: " + device.getMacAddress() + " " + device.getName_normalized());
        // A new challenge is generated on every attempt and stored on the device record, because
        // makeEncryptedHash later reads it back from there.
        _tempDevice.setClientChallenge(HashComponents.generateClientChallenge());
        mAdapter.notifyDataSetChanged();
        device.write(GattUUID.LS_LOCK, GattUUID.LC_AUTHENTICATION_CHALLENGE, _tempDevice.getClientChallenge(),
                new BleDevice.ReadWriteListener() {
                    @Override
                    public void onEvent(ReadWriteEvent e) {
                        // Only success advances to reading the lock's challenge. A failure logs,
                        // disconnects through handleErrorMessage and reports error, which ends the
                        // handshake.
                        if (e.wasSuccess()) {
                            readDeviceChallenge(device);
                            Log.i(TAG + " writeClientChallenge", "write successful");
                        } else {
                            Logging.debugMessage("writeClientChallenge error!", TAG, mContext, e);
                            handleErrorMessage(e.gattStatus(), e.macAddress());
                            Log.e(TAG + " writeClientChallenge", e.status().toString());
                            if (callback != null) callback.error();
                        }
                    }
                });
    }

    /**
     * On successful writeClientChallenge, read device challenge.
     *
     * @param device to what we need to read.
     */
    private void readDeviceChallenge(final BleDevice device) {
        // Reads the same characteristic that was just written; the value read back is stored as
        // the server challenge.
        device.read(GattUUID.LS_LOCK, GattUUID.LC_AUTHENTICATION_CHALLENGE, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent e) {
                if (e.wasSuccess()) {
                    // The server challenge must be stored before makeEncryptedHash runs, since
                    // that method takes both challenges from _tempDevice.
                    _tempDevice.setServerChallenge(e.data());
                    _tempDevice.setEncryptedHash(makeEncryptedHash());
                    writeEncryptedHash(device);
                    Log.i(TAG + " readDeviceChallenge", "Read successful");
                } else {
                    Logging.debugMessage("readDeviceChallenge error!", TAG, mContext);
                    handleErrorMessage(e.gattStatus(), e.macAddress());
                    Log.e(TAG + " readDeviceChallenge", e.status().toString());
                    if (callback != null) callback.error();
                }
            }
        });
    }

    /**
     * After reading device challenge we need to write encrypted hash.
     *
     * @param device to what we need to write.
     */
    private void writeEncryptedHash(final BleDevice device) {
        // Sends the hash produced by makeEncryptedHash; only a successful write moves on to
        // reading the lock's hash.
        device.write(GattUUID.LS_LOCK, GattUUID.LC_AUTHENTICATION_HASH, _tempDevice.getEncryptedHash(), new BleDevice.ReadWriteListener() {
            @Override public void onEvent(ReadWriteEvent e) {
                if(e.wasSuccess()) {
                    confirmAuthentication(device);
                    Log.i(TAG + " writeEncryptedHash", "write successful");
                } else {
                    Logging.debugMessage("writeEncryptedHash error!", TAG, mContext);
                    handleErrorMessage(e.gattStatus(), e.macAddress());
                    Log.e(TAG + " writeEncryptedHash", "Fail" + e.status().toString());
                    if (callback != null) callback.error();
                }
            }
        });
    }

    /**
     * After write encrypted hash we need to read server hash to confirm, if there is no errors
     *
     * @param device to what we need to read.
     */
    private void confirmAuthentication(final BleDevice device) {
        device.read(GattUUID.LS_LOCK, GattUUID.LC_AUTHENTICATION_HASH, new BleDevice.ReadWriteListener() {
            @Override public void onEvent(ReadWriteEvent e) {
                if (e.wasSuccess()) {
                    // A null result counts as a mismatch in the check below, the same as a
                    // different value.
                    HashComponents hashComponents = HashComponents.decrypt(e.data(), false);

                    if (hashComponents != null && hashComponents.equals(getHashComponents())) {
                        Log.i(TAG + " Hash is valid", "Read successful");

                        // On a match, success is reported before the device is saved and info
                        // retrieval starts. The return skips the shared error call at the end of
                        // the listener.
                        if (callback != null) callback.success();
                        // Only first-run authentications add a new saved device; later ones only
                        // update the auth state.
                        if (mIsFirstRun) Device.addNewDevice(_tempDevice, mContext);
                        Device.updateAuthState(device.getMacAddress());
                        retrieveDeviceInfo(device);
                        return;
                    } else {
                        Log.e(TAG + " confirmAuthentication", "Error problem during decryption!");
                        // The alert shows only when both challenges and the hash are present; the
                        // error callback below fires either way.
                        if (_tempDevice.getClientChallenge() != null && _tempDevice.getServerChallenge() != null && _tempDevice.getEncryptedHash() != null)
                            Alerts.showDeviceErrorAlert(mContext.getString(R.string.error_ble_auth), mContext);
                        Log.i(TAG + " confirmAuthentication", "Read successful");
                    }
                } else {
                    Logging.debugMessage("confirmAuthentication error!", TAG, mContext);
                    handleErrorMessage(e.gattStatus(), e.macAddress());
                    Log.e(TAG + " confirmAuthentication", e.status().toString());
                }
                // Reached on both a hash mismatch and a read failure, so each of those paths
                // reports error exactly once.
                if (callback != null) callback.error();
            }
        });
    }

    /**
     * Function to read battery state.
     *
     * @param device                 - BleDevice
     * @param batteryDescriptorValue - value of the battery descriptor to read
     * @param listener               - onReadWriteEvent listener
     */
    private void readBattery(BleDevice device, String batteryDescriptorValue, BleDevice.ReadWriteListener listener) {
        byte[] bytes;
        try {
            // UTF-8 is a charset every Java platform must support, so the catch branch only
            // returns without reading.
            bytes = batteryDescriptorValue.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        // Passes the key bytes together with the user-description descriptor UUID to
        // readBatteryLevel, which reports to the given listener.
        device.readBatteryLevel(bytes, Uuids.CHARACTERISTIC_USER_DESCRIPTION_DESCRIPTOR_UUID, listener);
    }

    /**
     * Read battery state.
     *
     * @param device - BleDevice
     */
    private void readBatteryState(final BleDevice device) {
        readBattery(device, GattUUID.LOCK_PERIPHERAL_BATTERY_EXT_1_KEY, new BleDevice.ReadWriteListener() {
            @Override public void onEvent(ReadWriteEvent e) {
                // A battery failure is only logged: it does not call handleErrorMessage, so it
                // neither disconnects nor changes the layout.
                if (e.wasSuccess()) {
                    // Stores the raw bytes; the log line below shows the same data read as an int.
                    _tempDevice.setBatteryLevel(e.data());
                    Device.updateBatteryData(_tempDevice);
                    mAdapter.notifyDataSetChanged();
                    Log.i(TAG + " readBatteryState", "Read successful: battery is:" + e.data_int(true));
                } else {
                    Log.e(TAG + " readBatteryState", e.status().toString());
                }
            }
        });
    }

    /**
     * Read lock firmware.
     *
     * @param device to read
     */
    private void readFirmware(final BleDevice device) {
        device.read(GattUUID.LS_DEVICE_INFORMATION, GattUUID.LC_FIRMWARE, new BleDevice.ReadWriteListener() {
            @Override public void onEvent(ReadWriteEvent e) {
                if (e.wasSuccess()) {
                    _tempDevice.setFirmware(e.data_string());
                    Log.i(TAG + " readFirmware", "Read successful: Firmware is:" + e.data_string());
                    // Called after the firmware string is stored on _tempDevice, so the check
                    // receives the version just read.
                    Ota.checkFirmwareUpdated(_tempDevice, mContext);
                } else {
                    Logging.debugMessage("readFirmware error!", TAG, mContext);
                    handleErrorMessage(e.gattStatus(), e.macAddress());
                    Log.e(TAG + " readFirmware", e.status().toString());
                }
            }
        });
    }

    /**
     * Read hardware version.
     *
     * @param device to read
     */
    private void readHardwareVersion(BleDevice device) {
        device.read(GattUUID.LS_DEVICE_INFORMATION, GattUUID.LC_HARDWARE_VERSION, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent e) {
                if (e.wasSuccess()) {
                    Log.i(TAG + " readHardwareVersion", "Read successful: Hardware version is:" + e.data_string());
                    _tempDevice.setHardware(e.data_string());
                } else {
                    Logging.debugMessage("readHardwareVersion error!", TAG, mContext);
                    handleErrorMessage(e.gattStatus(), e.macAddress());
                    Log.e(TAG + " readFirmware", e.status().toString());
                }
            }
        });
    }

    /**
     * Write current time in seconds.
     *
     * @param device to write
     */
    private void writeUTCTime(BleDevice device) {
        // Sends the current Unix time as the four little-endian bytes built by getCurrentUnixTime.
        device.write(GattUUID.LS_TIME_SYNC, GattUUID.LC_TIME_SYNC, getCurrentUnixTime(), new BleDevice.ReadWriteListener() {
            @Override public void onEvent(ReadWriteEvent e) {
                if (e.wasSuccess()) {
                    Log.i(TAG + " writeUTCTime", "Write successful " + e.data_string());
                } else {
                    Logging.debugMessage("writeUTCTime error!", TAG, mContext);
                    handleErrorMessage(e.gattStatus(), e.macAddress());
                    Log.e(TAG + " writeUTCTime", e.status().toString());
                }
            }
        });
    }

    /**
     * Write current time offset.
     *
     * @param device to write
     */
    private void writeUTCOffset(BleDevice device) {
        // Sends the device's current UTC offset in seconds as four little-endian bytes from
        // getCurrentTimeOffset.
        device.write(GattUUID.LS_TIME_SYNC, GattUUID.LC_TIME_ZONE_OFFSET, getCurrentTimeOffset(), new BleDevice.ReadWriteListener() {
            @Override public void onEvent(ReadWriteEvent e) {
                if (e.wasSuccess()) {
                    Log.i(TAG + " writeUTCOffset", "Write successful " + e.data_string());
                } else {
                    Logging.debugMessage("writeUTCOffset error!", TAG, mContext);
                    handleErrorMessage(e.gattStatus(), e.macAddress());
                    Log.e(TAG + " writeUTCOffset", e.status().toString());
                }
            }
        });
    }

    /**
     * Read lock model.
     *
     * @param device to read
     */
    private void readModel(final BleDevice device) {
        device.read(GattUUID.LS_DEVICE_INFORMATION, GattUUID.LC_MODEL, new BleDevice.ReadWriteListener() {
            @Override public void onEvent(ReadWriteEvent e) {
                if (e.wasSuccess()) {
                    Log.i(TAG + " readModel", "Read successful: Model is:" + e.data_string());

                    _tempDevice.setModel(e.data_string());
                    // The BleDevice is attached to the record before updateDeviceDataAfterAuth
                    // stores it, and checkIsDeviceUpdated later reads it from there.
                    _tempDevice.setDevice(device);
                    Device.updateDeviceDataAfterAuth(_tempDevice);

                    // Update checks run only in the foreground. A stored last firmware version
                    // leads to checkIsDeviceUpdated, which compares it with the firmware just
                    // read; without one, an OTA update check starts.
                    if (!Validators.isAppIsInBackground(mContext)) {
                        if (_tempDevice.getLastFirmwareVersion() != null)
                            checkIsDeviceUpdated(_tempDevice);
                        else
                            checkForFirmwareUpdates(_tempDevice, mContext);
                    }
                    // The log status is set after the model read even when the app is in the
                    // background.
                    Device.updateLogStatus(_tempDevice.getMacAddress(), DeviceStorage.LogAndBatteryStatus.LOG_AVAILABLE);
                    mAdapter.notifyDataSetChanged();
                } else {
                    Logging.debugMessage("readModel error!", TAG, mContext);
                    handleErrorMessage(e.gattStatus(), e.macAddress());
                    Log.e(TAG + " readModel", e.status().toString());
                }
            }
        });
    }

    /**
     * Read lock state while connecting.
     *
     * @param device to what we need to read.
     */
    private void readLockState(final BleDevice device) {
        device.read(GattUUID.LS_LOCK, GattUUID.LC_LOCK_QUERY, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent e) {
                if (e.wasSuccess()) {
                    // Stores the raw lock-query bytes before the saved state and the list are
                    // updated from them.
                    _tempDevice.setDeviceLockState(e.data());

                    Device.updateDeviceStateStatus(_tempDevice);
                    Device.lockStateUpdater(device.getMacAddress());
                    Device.disposeWaitStatus(_tempDevice.getMacAddress(), mAdapter);
                    // Only a first run switches the connection layout here.
                    if (mIsFirstRun)
                        mIConnectionLayout.changeLayout(false);
                    Device.disposeWaitStatus(device.getMacAddress(), mAdapter);
                    Log.i(TAG + " readLockState", "Read successful " + Converter.byteArrayToHexString(e.data()));
                    // Clears _tempDevice once the initial lock state is handled; the notification
                    // listener reloads it from Global.savedDevices by MAC address.
                    _tempDevice = null;
                } else {
                    Logging.debugMessage("readLockState error!", TAG, mContext);
                    handleErrorMessage(e.gattStatus(), e.macAddress());
                    Log.e(TAG + " readLockState", e.status().toString());
                }
            }
        });
    }

    /**
     * On any state change auth with this notify.
     *
     * @param device to what we need to read.
     */
    private void lockStateNotification(final BleDevice device) {

        // The listener receives events from enableNotify on the lock-query characteristic, the
        // same one that readLockState reads.
        device.enableNotify(GattUUID.LS_LOCK, GattUUID.LC_LOCK_QUERY, new BleDevice.ReadWriteListener() {
                    @Override public void onEvent(ReadWriteEvent e) {
                        if (e.wasSuccess()) {
                            // Looks up the saved record for the notifying device, which replaces
                            // whatever _tempDevice held before.
                            _tempDevice = Device.getDeviceStorageByAddress(Global.savedDevices, device.getMacAddress());
                            // Every other saved device that has a BleDevice and a stored temp
                            // status gets its status restored from it; the notifying device itself
                            // is skipped.
                            for (DeviceStorage d : Global.savedDevices) {
                                if (d.getDevice() != null)
                                    if (!d.getDevice().getMacAddress().equals(_tempDevice.getMacAddress()) && d.get_tempStatus() != null)
                                        d.setDeviceStatus(d.get_tempStatus());
                            }
                            // The notification data becomes the new lock state before the wait
                            // status is cleared and the saved state is updated.
                            _tempDevice.setDeviceLockState(e.data());
                            Device.disposeWaitStatus(device.getMacAddress(), mAdapter);
                            Device.updateDeviceStateStatus(_tempDevice);

                            Device.lockStateUpdater(device.getMacAddress());
                            mAdapter.notifyDataSetChanged();

                            // The listener receives the notifying device's address when its own
                            // saved entry has both unlock-in-range and first-run set.
                            for (DeviceStorage d : Global.savedDevices) {
                                if (d.getMacAddress().equals(device.getMacAddress()) && d.getUnlockInRange() && d.getDeviceIsFirstRun()) {
                                    Log.e("Log UI", "MAC ADDRESS " + device.getMacAddress() + " " + device.getName_debug());
                                    mIUnlockInRangeListener.UnlockInRangeList(device.getMacAddress());
                                }
                            }

                            mAdapter.notifyDataSetChanged();
                            Log.d(TAG + " Auth lock state", "Notify Success!");
                        } else {
                            Logging.debugMessage("lockStateNotification error!", TAG, mContext);
                            handleErrorMessage(e.gattStatus(), e.macAddress());
                            Log.e(TAG + " Auth Notify Lock", "Failed!");
                        }
                    }
                });
    }

    /**
     * Generate hash and replace the stored hash components.
     *
     * @return encrypted hash.
     */
    private byte[] makeEncryptedHash() {
        // Combines the client challenge, the server challenge and the serial; the serial is
        // upper-cased and then turned into bytes by Converter.hexStringToByteArray.
        final HashComponents hashComponents = new HashComponents(_tempDevice.getClientChallenge(),
                _tempDevice.getServerChallenge(),
                Converter.hexStringToByteArray(_tempDevice.getSerial().toUpperCase()));
        byte[] encryptedHash = hashComponents.encrypt(true);
        // Stored so that confirmAuthentication can compare it with the lock's reply; each new call
        // overwrites it.
        setHashComponents(hashComponents);

        return encryptedHash;
    }

    /**
     * Get the current time in unix at UTC.
     *
     * @return byte array of unix.
     */
    private byte[] getCurrentUnixTime() {
        // Milliseconds divided by 1000 give whole seconds, which are cast to int and written
        // little-endian. For example, 1,700,000,000 s is 0x6553F100 and is sent as 00 F1 53 65.
        long unixTime = System.currentTimeMillis() / 1000L;
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) unixTime).array();
    }

    /**
     * Get current end device timezone offset.
     *
     * @return time offset in byte array.
     */
    private byte[] getCurrentTimeOffset() {
        TimeZone tz = TimeZone.getDefault();
        Date timeNow = new Date();

        // getOffset includes daylight saving at the current instant, and milliseconds become
        // seconds. For example, UTC+02:00 gives 7200, sent as 20 1C 00 00, while UTC-05:00 gives
        // -18000, sent as B0 B9 FF FF.
        long offsetFromUtc = tz.getOffset(timeNow.getTime()) / 1000;

        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) offsetFromUtc).array();
    }

    /**
     * Check for updates on device.
     *
     * @param device  to check for updates.
     * @param context used for the update check.
     */
    private void checkForFirmwareUpdates(DeviceStorage device, Context context) {
        // Sets the shared Global.tempDevice before the update check starts; checkIsDeviceUpdated
        // later reads that global to clear the OTA flag.
        Global.tempDevice = device.getDevice();
        OtaUpdate mOtaUpdate = new OtaUpdate(context, device, true);
        mOtaUpdate.checkForLockUpdate(true, false);
    }

    private void checkIsDeviceUpdated(DeviceStorage device) {
        // Needs both the stored and the current firmware version; if either is null, nothing
        // happens.
        if (device.getLastFirmwareVersion() != null && device.getFirmware() != null) {
            Device.setUseGattRefresh(device.getDevice(), false);
            // Every F is removed from the read firmware before the comparison, so "F1.2" becomes
            // "1.2".
            String fVersion = device.getFirmware().replace("F", "");

            // A firmware that differs from the stored version counts as a successful update, and
            // an equal one counts as a failure. Either way, the finish broadcast carries
            // _tempDevice's firmware and name.
            if (!device.getLastFirmwareVersion().equals(fVersion)) {
                Log.i(TAG + " checkIsDeviceUpdated", " Device is successfully updated!");
                UpdateIntents.broadcastOtaFinishIntent(
                        true,
                        _tempDevice.getFirmware(),
                        _tempDevice.getName(),
                        mContext);
            } else {
                Log.e(TAG + " checkIsDeviceUpdated", " Device is NOT successfully updated!");
                UpdateIntents.broadcastOtaFinishIntent(
                        false,
                        _tempDevice.getFirmware(),
                        _tempDevice.getName(),
                        mContext);
            }
            Log.i(TAG + " checkIsDeviceUpdated", "Setting device last firmware version to Null!");
            // Clearing the stored version makes later model reads take the update-check branch
            // instead of this comparison.
            Device.setDeviceVersionBeforeUpdate(null, device.getMacAddress());
            // The OTA-finished flag is cleared only when Global.tempDevice and its address are
            // set.
            if (Global.tempDevice != null && Global.tempDevice.getMacAddress() != null)
                Device.setOtaFinished(false, Global.tempDevice.getMacAddress());
        }
    }

    /**
     * Get hash components for verifying the lock's response.
     *
     * @return stored hash components.
     */
    private HashComponents getHashComponents() {
        return mHashComponents;
    }

    /**
     * Setting hash components to object.
     *
     * @param hashComponents - Hash components.
     */
    private void setHashComponents(HashComponents hashComponents) {
        mHashComponents = hashComponents;
    }

    /**
     * Function to handle error messages.
     *
     * @param errorCode  - gatt error code.
     * @param macAddress - device mac address
     */
    private void handleErrorMessage(int errorCode, String macAddress) {
        // Only the listed lock error codes show a message. Any other code still goes through the
        // layout reset, wait-status removal and disconnect below.
        if (
                        errorCode == Constants.LockError.not_authenticated.errorCode ||
                        errorCode == Constants.LockError.authentication_failed.errorCode ||
                        errorCode == Constants.LockError.incorrect_length.errorCode ||
                        errorCode == Constants.LockError.no_challenge.errorCode ||
                        errorCode == Constants.LockError.authentication_limit_reached.errorCode ||
                        errorCode == Constants.LockError.operation_in_progress.errorCode) {
            lock.smart.com.smartlock.helper.Error.showErrorMessage(errorCode, mContext);
        }
        mIConnectionLayout.changeLayout(false);
        Device.disposeWaitStatus(macAddress, mAdapter);
        // Looks the device up by address through the manager and disconnects it, so every failure
        // routed here ends the connection.
        mBleManager.getDevice(macAddress).disconnect();
        mAdapter.notifyDataSetChanged();
    }
}
