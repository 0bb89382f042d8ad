/*
 * Static helpers keep the shared list Global.savedDevices of saved locks in step with BLE events,
 * and they match entries by MAC address. Each helper walks the list in order; most setters change
 * every matching entry, while a few stop at the first. addNewDevice and
 * updateDeviceVersionChecking write the whole list as JSON to shared preferences under "DEVICE",
 * and initGlobalDevices reads it back, so the other helpers find nothing until it has run. A
 * status can be parked in an entry's _tempStatus by setToWaitState or setDeviceTempState, and
 * disposeWaitStatus, disposeUnclearStatus or setStatusFromTempStatus bring it back.
 */
package lock.smart.com.smartlock.helper;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleDeviceConfig;
import com.idevicesinc.sweetblue.BleManager;
import com.idevicesinc.sweetblue.utils.Interval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lock.smart.com.smartlock.adapters.DeviceListAdapter;
import lock.smart.com.smartlock.model.Constants;
import lock.smart.com.smartlock.model.DeviceStorage;
import lock.smart.com.smartlock.model.Global;
import lock.smart.com.smartlock.storage.SpHelper;

public class Device {

    private static String TAG = Device.class.getSimpleName();

    /**
     * Returns the BleDevice of the first entry whose attached device reports the given MAC, or
     * null when none matches. Entries with no device attached are skipped, so a saved lock without
     * an attached BleDevice is not found.
     */
    public static BleDevice getDeviceByAddress(List<DeviceStorage> deviceList, String mac_address){
        BleDevice device = null;
        for (int i = 0; i < deviceList.size(); i++)
            if(deviceList.get(i).getDevice()!=null && deviceList.get(i).getDevice().getMacAddress().equals(mac_address))
            {
                device = deviceList.get(i).getDevice();
                break;
            }
        return device;
    }

    /**
     * Unlike getDeviceByAddress, this compares the MAC stored in the entry rather than the
     * attached device's MAC, and it returns the whole entry. It gives null when nothing matches,
     * so callers that call a method on the result need a matching entry with a device attached.
     */
    public static DeviceStorage getDeviceStorageByAddress(List<DeviceStorage> deviceList, String mac_address) {
        DeviceStorage device = null;
        for (int i = 0; i < deviceList.size(); i++) {
            // only entries that already have a BLE device attached are considered
            if (deviceList.get(i).getDevice() != null && deviceList.get(i).getMacAddress().equals(mac_address)) {
                device = deviceList.get(i);
                break;
            }
        }
            return device;
    }

    /**
     * Matches on the stored MAC alone, so it finds entries with or without an attached BleDevice,
     * in contrast to getDeviceStorageByAddress.
     */
    public static boolean isDeviceInList(List<DeviceStorage> deviceList, String mac_address){
        boolean isExist = false;
        for (int i = 0; i < deviceList.size(); i++)
            if(deviceList.get(i).getMacAddress().equals(mac_address))
            {
                isExist = true;
                break;
            }
        return isExist;
    }

    /**
     * For each entry with this MAC, it marks lockedStateCheck when the current lock-state bytes
     * equal LOCK_STATE_LOCKED, and it copies the current status into _tempStatus. This method only
     * ever sets the flag to true, never to false.
     */
    public static void setDeviceLockedStateRotate(String macAddress,byte[] state) {
        for (int i = 0; i < Global.savedDevices.size(); i++) {
            if (Global.savedDevices.get(i).getMacAddress().equals(macAddress)) {

                // The lookup goes through getDeviceStorageByAddress, which only matches an entry
                // that has a BleDevice attached; Arrays.equals compares the byte contents, not the
                // array references.
                if (Arrays.equals(Device.getDeviceStorageByAddress(Global.savedDevices, macAddress).getDeviceLockState(), Constants.LOCK_STATE_LOCKED)) {
                    Global.savedDevices.get(i).setLockedStateCheck(true);
                }
                // save current state, in case that we need to restore it.
                Global.savedDevices.get(i).set_tempStatus(Global.savedDevices.get(i).getDeviceStatus());
            }
        }
    }

    /**
     * True only when an entry with this MAC exists and its first-run flag is set; an unknown MAC
     * gives false, the same as a known lock past its first run.
     */
    public static boolean isFirstRun(List<DeviceStorage> deviceList, String mac_address){
        boolean isExist = false;
        for (int i = 0; i < deviceList.size(); i++)
            if(deviceList.get(i).getMacAddress().equals(mac_address) && deviceList.get(i).isFirstRun())
            {
                isExist = true;
                break;
            }
        return isExist;
    }

    /**
     * Attaches the scanned BleDevice to every saved entry with the same MAC. A device without a
     * saved entry is ignored, not added, and entries with a null MAC are skipped by the null
     * check.
     */
    public static void addBleDeviceToDeviceStorage(List<DeviceStorage> deviceList, BleDevice device) {
        for (int i = 0; i < deviceList.size(); i++)
            if (deviceList.get(i).getMacAddress() != null && deviceList.get(i).getMacAddress().equals(device.getMacAddress())){
                deviceList.get(i).setDevice(device);
            }
    }

    /**
     * Calls equals on the given address, so the address must not be null, while a null stored MAC
     * simply fails to match. The result is true when any entry with this MAC is marked
     * authenticated.
     */
    public static boolean isDeviceAuthenticated(String address) {
        boolean isAuthenticated = false;
        for (int i = 0; i < Global.savedDevices.size(); i++) {
            if (address.equals(Global.savedDevices.get(i).getMacAddress()) && Global.savedDevices.get(i).isAuthenticated()) {
                isAuthenticated = true;
                break;
            }
        }
        return isAuthenticated;
    }

    /**
     * Same effect as setDeviceAuthentication, but with the comparison turned around, so entries
     * with a null stored MAC do not match instead of having equals called on them.
     */
    public static void isDeviceAuthenticatedSet(String mac_address,boolean val) {
        for (int i = 0; i < Global.savedDevices.size(); i++) {
            if (mac_address.equals(Global.savedDevices.get(i).getMacAddress())) {
                Global.savedDevices.get(i).setAuthenticated(val);
            }
        }
    }
    /**
     * Applies to every saved entry whatever its MAC: it sets the first-run flag to the given value
     * and passes false to iRunning on each.
     */
    public static void updateStatusofUnlock(boolean status){
        for (int i = 0; i < Global.savedDevices.size(); i++){
            Global.savedDevices.get(i).setDeviceIsFirstRun(status);
            Global.savedDevices.get(i).iRunning(false);
        }
    }

    public static void setDeviceAuthentication(String MacAddress,boolean val) {
        for (int i = 0; i < Global.savedDevices.size(); i++) {
            if (Global.savedDevices.get(i).getMacAddress().equals(MacAddress)) {
                Global.savedDevices.get(i).setAuthenticated(val);
            }
        }
    }

    /**
     * Forwards the flag to each entry with this MAC; no BLE call is made here, only the stored
     * entry changes.
     */
    public static void disconnected(String MacAddress, boolean val) {
        for (int i = 0; i < Global.savedDevices.size(); i++) {
            if (Global.savedDevices.get(i).getMacAddress().equals(MacAddress)) {
                Global.savedDevices.get(i).disconnected(val);
            }
        }
    }

    /**
     * Passes the flag to every saved entry without any MAC check.
     */
    public static void isBluettothOn(boolean val) {
        for (int i = 0; i < Global.savedDevices.size(); i++) {
            Global.savedDevices.get(i).isBluetoothOn(val);
        }
    }


    /**
     * Appends the entry only when no saved entry has the same MAC, and only then writes the whole
     * list to shared preferences as a JSON array under "DEVICE". A duplicate MAC leaves both the
     * list and the stored JSON untouched, and the existing entry is not updated from the new one.
     */
    public static void addNewDevice(DeviceStorage deviceStorage, Context context) {
        Gson gson = new Gson();
        boolean alreadyContain = false;

        for (int i = 0; i < Global.savedDevices.size(); i++) {
            if (Global.savedDevices.get(i).getMacAddress().equals(deviceStorage.getMacAddress())) {
                alreadyContain = true;
                break;
            }
        }

        if (!alreadyContain) {
            Global.savedDevices.add(deviceStorage);
            SpHelper.setSharedPreferenceString(context, "DEVICE", gson.toJson(Global.savedDevices));
        }
    }


    /**
     * Copies only the disable-firmware-version-checking flag onto the first entry with this MAC
     * and then persists the list; if no entry matches, nothing is written.
     */
    public static void updateDeviceVersionChecking(DeviceStorage deviceStorage, Context context) {
        Gson gson = new Gson();

        for (int i = 0; i < Global.savedDevices.size(); i++) {
            if (Global.savedDevices.get(i).getMacAddress().equals(deviceStorage.getMacAddress())) {
                Global.savedDevices.get(i).setDisableFirmwareVersionChecking(deviceStorage.isDisableFirmwareVersionChecking());
                // Save saved device list of current user in shared preferences for future use.
                SpHelper.setSharedPreferenceString(context, "DEVICE", gson.toJson(Global.savedDevices));
                break;
            }
        }
    }


    /**
     * Rebuilds Global.savedDevices from the JSON saved under "DEVICE". The list is cleared first,
     * so calling this twice does not duplicate entries.
     */
    public static void initGlobalDevices(Context context) {
        Gson gson = new Gson();
        String devices_json = SpHelper.getSharedPreferenceString(context, "DEVICE", null);

        if (!Global.savedDevices.isEmpty())
            Global.savedDevices.clear();
        try {
            // load the device list stored in shared preferences
            Global.savedDevices.addAll(Arrays.asList(gson.fromJson(devices_json, DeviceStorage[].class)));
            // Every loaded entry starts with status AUTH and logs marked unavailable, whatever was
            // saved, so connection state and log availability have to be obtained again after
            // loading.
            for (int o = 0; o < Global.savedDevices.size(); o++) {
                Global.savedDevices.get(o).setDeviceStatus(DeviceStorage.DeviceStatus.AUTH);
                Global.savedDevices.get(o).setLogAndBatteryStatus(DeviceStorage.LogAndBatteryStatus.LOG_UNAVAILABLE);
            }
        } catch (Exception ex) {
            // Gson returns null for a null string, so when nothing is stored Arrays.asList throws
            // and this branch runs; malformed JSON ends here too. The list is then replaced by a
            // new empty ArrayList rather than cleared, so any code still holding the old list
            // object keeps the cleared old one.
            Log.i("Device class", "SharedPreferences are empty!");
            Global.savedDevices = new ArrayList<>();
        }
    }

    /**
     * Copies the lock-state bytes from the given entry onto every saved entry with the same MAC;
     * the argument supplies only its MAC and that one field.
     */
    public static void updateDeviceStateStatus(DeviceStorage device) {
        if (!Global.savedDevices.isEmpty()) {
            for (int i = 0; i < Global.savedDevices.size(); i++) {
                if (Global.savedDevices.get(i).getMacAddress().equals(device.getMacAddress())) {
                    Global.savedDevices.get(i).setDeviceLockState(device.getDeviceLockState());
                }
            }
        }
    }

    /**
     * Same pattern as updateDeviceStateStatus, except that the value comes from the boolean
     * argument; the given entry supplies only its MAC. The next four updaters work the same way
     * for their own flags.
     */
    public static void updateDeviceStateStatus_LockOut(DeviceStorage device, boolean lock) {
        if (!Global.savedDevices.isEmpty()) {
            for (int i = 0; i < Global.savedDevices.size(); i++) {
                if (Global.savedDevices.get(i).getMacAddress().equals(device.getMacAddress())) {
                    Global.savedDevices.get(i).setLockOutRange(lock);
                }
            }
        }
    }


    public static void updateDeviceStateStatus_first_run(DeviceStorage device, boolean setFirstRun) {
        if (!Global.savedDevices.isEmpty()) {
            for (int i = 0; i < Global.savedDevices.size(); i++) {
                if (Global.savedDevices.get(i).getMacAddress().equals(device.getMacAddress())) {
                    Global.savedDevices.get(i).setDeviceIsFirstRun(setFirstRun);
                }
            }
        }
    }

    public static void updateisClickedthunder(DeviceStorage device, boolean clickedThunder) {
        if (!Global.savedDevices.isEmpty()) {
            for (int i = 0; i < Global.savedDevices.size(); i++) {
                if (Global.savedDevices.get(i).getMacAddress().equals(device.getMacAddress())) {
                    Global.savedDevices.get(i).setIsClickedThunder(clickedThunder);
                }
            }
        }
    }

    public static void updateDeviceStateStatus_isAutoConnected(DeviceStorage device, boolean autoConnected) {
        if (!Global.savedDevices.isEmpty()) {
            for (int i = 0; i < Global.savedDevices.size(); i++) {
                if (Global.savedDevices.get(i).getMacAddress().equals(device.getMacAddress())) {
                    Global.savedDevices.get(i).isAutoConnected(autoConnected);
                }
            }
        }
    }


    public static void updateDeviceStateStatus_unLock_inRange(DeviceStorage device, boolean val) {
        if (!Global.savedDevices.isEmpty()) {
            for (int i = 0; i < Global.savedDevices.size(); i++) {
                if (Global.savedDevices.get(i).getMacAddress().equals(device.getMacAddress())) {
                    Global.savedDevices.get(i).setUnlockInRange(val);
                }
            }
        }
    }



    /**
     * Can only set authenticated to true; setDeviceAuthentication or setDeviceDeauticated clear
     * it.
     */
    public static void updateAuthState(String macAddress) {
        for (int i = 0; i < Global.savedDevices.size(); i++) {
            if (Global.savedDevices.get(i).getMacAddress().equals(macAddress)) {
                Global.savedDevices.get(i).setAuthenticated(true);
            }
        }
    }

    public static void updateModel(String macAddress, String model) {
        for (int i = 0; i < Global.savedDevices.size(); i++) {
            if (Global.savedDevices.get(i).getMacAddress().equals(macAddress)) {
                Global.savedDevices.get(i).setModel(model);
            }
        }
    }

    // update the log and battery availability state
    public static void updateLogStatus(String macAddress, DeviceStorage.LogAndBatteryStatus logAndBatteryStatus) {
        for (int i = 0; i < Global.savedDevices.size(); i++) {
            if (Global.savedDevices.get(i).getMacAddress().equals(macAddress)) {
                Global.savedDevices.get(i).setLogAndBatteryStatus(logAndBatteryStatus);
            }
        }
    }

    /**
     * Copies only the battery level; hardware, firmware and status stay as they were.
     */
    public static void updateBatteryData(DeviceStorage device) {
        if (!Global.savedDevices.isEmpty()) {
            for (int i = 0; i < Global.savedDevices.size(); i++) {
                if (Global.savedDevices.get(i).getMacAddress().equals(device.getMacAddress())) {
                    Global.savedDevices.get(i).setBatteryLevel(device.getBatteryLevel());
                }
            }
        }
    }

    /**
     * Matches on the MAC of the attached BleDevice, not the stored MAC, so the argument must carry
     * a BleDevice. It copies hardware, firmware and model onto the saved entry and attaches that
     * BleDevice to it.
     */
    public static void updateDeviceDataAfterAuth(DeviceStorage storageDevice) {
        if (!Global.savedDevices.isEmpty()) {
            for (int i = 0; i < Global.savedDevices.size(); i++) {
                if (Global.savedDevices.get(i).getMacAddress().equals(storageDevice.getDevice().getMacAddress())) {
                    Global.savedDevices.get(i).setHardware(storageDevice.getHardware());
                    Global.savedDevices.get(i).setFirmware(storageDevice.getFirmware());
                    Global.savedDevices.get(i).setModel(storageDevice.getModel());

                    Global.savedDevices.get(i).setDevice(storageDevice.getDevice());
                }
            }
        }
    }

    /**
     * Sets the status on every entry with this MAC, unlike the private updateDeviceState, which
     * stops at the first.
     */
    public static void changeDeviceState(DeviceStorage.DeviceStatus deviceStatus, String macAddress) {
        if (!Global.savedDevices.isEmpty()) {
            for (int i = 0; i < Global.savedDevices.size(); i++) {
                if (Global.savedDevices.get(i).getMacAddress().equals(macAddress)) {
                    Global.savedDevices.get(i).setDeviceStatus(deviceStatus);
                }
            }
        }
    }

    /**
     * Maps the entry's lock-state bytes to a display status. LOCKED, TIME_UNLOCK_CLOSED and
     * UNLOCKED_AUTOMATIC_LOCK all give LOCKED, UNLOCKED_MANUAL_LOCK gives UNLOCKED, and any other
     * byte pattern leaves the status as it was. For example, a state equal to
     * LOCK_STATE_UNLOCKED_MANUAL_LOCK sets UNLOCKED on the first entry with that MAC.
     */
    public static void lockStateUpdater(String deviceAddress) {
        try {

            if (Arrays.equals(Device.getDeviceStorageByAddress(Global.savedDevices, deviceAddress).getDeviceLockState(), Constants.LOCK_STATE_LOCKED))
                Device.updateDeviceState(deviceAddress, Global.savedDevices, DeviceStorage.DeviceStatus.LOCKED);

            if (Arrays.equals(Device.getDeviceStorageByAddress(Global.savedDevices, deviceAddress).getDeviceLockState(), Constants.LOCK_STATE_TIME_UNLOCK_CLOSED))
                Device.updateDeviceState(deviceAddress, Global.savedDevices, DeviceStorage.DeviceStatus.LOCKED);

            if (Arrays.equals(Device.getDeviceStorageByAddress(Global.savedDevices, deviceAddress).getDeviceLockState(), Constants.LOCK_STATE_UNLOCKED_AUTOMATIC_LOCK))
                Device.updateDeviceState(deviceAddress, Global.savedDevices, DeviceStorage.DeviceStatus.LOCKED);

            if (Arrays.equals(Device.getDeviceStorageByAddress(Global.savedDevices, deviceAddress).getDeviceLockState(), Constants.LOCK_STATE_UNLOCKED_MANUAL_LOCK))
                Device.updateDeviceState(deviceAddress, Global.savedDevices, DeviceStorage.DeviceStatus.UNLOCKED);
        }catch (Exception e){
            // If no entry with an attached BleDevice has this MAC, the lookup gives null and the
            // resulting exception lands here; it is logged and the status is not changed.
            Log.e("lockStateUpdater","lockStateUpdater bug "+e.getMessage());
        }
    }

    /**
     * Changes only the first entry whose MAC matches; later entries with the same MAC keep their
     * status.
     */
    private static void updateDeviceState(String macAddress, List<DeviceStorage> savedDevices, DeviceStorage.DeviceStatus deviceStatus) {
        for (int i = 0; i < savedDevices.size(); i++) {
            if (savedDevices.get(i).getMacAddress().equals(macAddress)) {
                savedDevices.get(i).setDeviceStatus(deviceStatus);
                break;
            }
        }
    }

    /**
     * For each entry with an attached BleDevice, it disconnects the device, sets the status back
     * to AUTH and clears authenticated, so the next connection starts unauthenticated. Entries
     * without a device keep their state, and the manager's disconnectAll runs after the loop.
     */
    public static void disconnectAllDevices(BleManager bleManager) {
        for (int i = 0; i < Global.savedDevices.size(); i++) {
            if (Global.savedDevices.get(i).getDevice() != null) {
                Global.savedDevices.get(i).getDevice().disconnect();
                Global.savedDevices.get(i).setDeviceStatus(DeviceStorage.DeviceStatus.AUTH);
                Global.savedDevices.get(i).setAuthenticated(false);
            }
        }
        bleManager.disconnectAll();
    }

    // save the current status of every device except the given one into _tempStatus and set it to wait state
    public static void setToWaitState(String unlockedOrClicked, DeviceListAdapter deviceListAdapter) {
        for (int i = 0; i < Global.savedDevices.size(); i++) {
            if (!Global.savedDevices.get(i).getMacAddress().equals(unlockedOrClicked)) {
                Global.savedDevices.get(i).set_tempStatus(Global.savedDevices.get(i).getDeviceStatus());
                Global.savedDevices.get(i).setDeviceStatus(DeviceStorage.DeviceStatus.WAIT);
            }
        }
        // The adapter is notified once, after all statuses have changed, so the list redraws.
        deviceListAdapter.notifyDataSetChanged();
    }

    /**
     * Undoes setToWaitState for every entry except the given one. The saved status is restored
     * unless it is null, WAIT or IN_PROGRESS, in which case the current status stays, and
     * _tempStatus is cleared either way; the given device keeps both values. Example: an entry
     * parked from LOCKED to WAIT returns to LOCKED, while one parked from IN_PROGRESS stays WAIT.
     */
    public static void disposeWaitStatus(String unlockedOrFailedDevice, DeviceListAdapter deviceListAdapter) {
        for (int i = 0; i < Global.savedDevices.size(); i++) {
            if (!Global.savedDevices.get(i).getMacAddress().equals(unlockedOrFailedDevice)) {
                // prefer not to set wait or inprogress
                if (!(Global.savedDevices.get(i).get_tempStatus() == DeviceStorage.DeviceStatus.WAIT) && !(Global.savedDevices.get(i).get_tempStatus() == DeviceStorage.DeviceStatus.IN_PROGRESS) && !(Global.savedDevices.get(i).get_tempStatus() == null)) {
                    Global.savedDevices.get(i).setDeviceStatus(Global.savedDevices.get(i).get_tempStatus());
                }
                Global.savedDevices.get(i).set_tempStatus(null);
            }
            // This runs inside the loop, so the adapter is notified once per saved device.
            deviceListAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Settles entries left in WAIT or IN_PROGRESS: each returns to its saved status when that is a
     * settled value, otherwise to AUTH, and it loses its saved status, battery level, hardware and
     * firmware. Example: WAIT with saved LOCKED becomes LOCKED, and IN_PROGRESS with saved null
     * becomes AUTH. Every entry's status must be non-null, since equals is called on it.
     */
    public static void disposeUnclearStatus() {
        for (int i = 0; i < Global.savedDevices.size(); i++) {
            if (Global.savedDevices.get(i).getDeviceStatus().equals(DeviceStorage.DeviceStatus.IN_PROGRESS) || Global.savedDevices.get(i).getDeviceStatus().equals(DeviceStorage.DeviceStatus.WAIT)) {
                if (!(Global.savedDevices.get(i).get_tempStatus() == null) && !(Global.savedDevices.get(i).get_tempStatus() == DeviceStorage.DeviceStatus.IN_PROGRESS) && !(Global.savedDevices.get(i).get_tempStatus() == DeviceStorage.DeviceStatus.WAIT)) {
                    Global.savedDevices.get(i).setDeviceStatus(Global.savedDevices.get(i).get_tempStatus());
                } else
                    Global.savedDevices.get(i).setDeviceStatus(DeviceStorage.DeviceStatus.AUTH);
                Global.savedDevices.get(i).set_tempStatus(null);
                Global.savedDevices.get(i).setBatteryLevel(null);
                Global.savedDevices.get(i).setHardware(null);
                Global.savedDevices.get(i).setFirmware(null);
            }
        }
    }

    /**
     * Resets every entry, whatever its MAC or status, to AUTH and unauthenticated, and it clears
     * the saved status, battery, hardware and firmware; the attached BleDevice and the challenge
     * values are left in place.
     */
    public static void resetDeviceData() {
        for (int i = 0; i < Global.savedDevices.size(); i++) {
                Global.savedDevices.get(i).setDeviceStatus(DeviceStorage.DeviceStatus.AUTH);
                Global.savedDevices.get(i).set_tempStatus(null);
                Global.savedDevices.get(i).setBatteryLevel(null);
                Global.savedDevices.get(i).setHardware(null);
                Global.savedDevices.get(i).setFirmware(null);
                Global.savedDevices.get(i).setAuthenticated(false);
        }
    }

    /**
     * Drops authentication for entries with this MAC: it clears the flag, both challenges and the
     * encrypted hash, resets the status to AUTH and forgets the saved status, so none of the
     * earlier authentication data remains on the entry.
     */
    public static void setDeviceDeauticated(String address) {
        for (int i = 0; i < Global.savedDevices.size(); i++) {
            if (Global.savedDevices.get(i).getMacAddress().equals(address)) {
                Global.savedDevices.get(i).setAuthenticated(false);
                Global.savedDevices.get(i).setClientChallenge(null);
                Global.savedDevices.get(i).setServerChallenge(null);
                Global.savedDevices.get(i).setEncryptedHash(null);
                Global.savedDevices.get(i).setDeviceStatus(DeviceStorage.DeviceStatus.AUTH);
                Global.savedDevices.get(i).set_tempStatus(null);
            }
        }
    }


    /**
     * Lighter form of setDeviceDeauticated that clears only authenticated and _tempStatus, keeping
     * the current status, the challenges and the hash.
     */
    public static void setDeviceDeauticated_withoutState(String macAddress) {
        for (int i = 0; i < Global.savedDevices.size(); i++) {
                    if (Global.savedDevices.get(i).getMacAddress().equals(macAddress)) {
                        Global.savedDevices.get(i).setAuthenticated(false);
                        Global.savedDevices.get(i).set_tempStatus(null);
            }
        }
    }

    /**
     * True when the converted value is at least 10: a converted 10 gives true, and 9 gives false.
     */
    public static boolean checkBatteryLevel(byte[] batteryLevel) {
        if (Converter.batteryLevelConvertToInt(batteryLevel) >= 10)
            return true;
        else
            return false;
    }

    /**
     * Snapshots every entry's status into _tempStatus, using AUTH for a null status, so that
     * setStatusFromTempStatus can put them back. Unlike setToWaitState, it neither changes the
     * current status nor touches an adapter.
     */
    public static void setDeviceTempState() {
        for (DeviceStorage device : Global.savedDevices) {
            if (device.getDeviceStatus() != null)
                device.set_tempStatus(device.getDeviceStatus());
            else
                device.set_tempStatus(DeviceStorage.DeviceStatus.AUTH);
        }
    }

    /**
     * Restores each status from _tempStatus where one was saved. _tempStatus is not cleared, so a
     * second call restores the same snapshot again.
     */
    public static void setStatusFromTempStatus() {
        for (DeviceStorage d : Global.savedDevices) {
            if (d.get_tempStatus() != null)
                d.setDeviceStatus(d.get_tempStatus());
        }
    }

    /**
     * Records the version on every entry with this MAC, for reading back through
     * getDeviceVersionBeforeUpdate.
     */
    public static void setDeviceVersionBeforeUpdate(String lastFirmwareVersion, String macAddress) {
        for (DeviceStorage d : Global.savedDevices) {
            if (d.getMacAddress().equals(macAddress)) {
                d.setLastFirmwareVersion(lastFirmwareVersion);
            }
        }
    }

    /**
     * Returns the value from the first entry with this MAC, or null when no entry matches; entries
     * with a null MAC are skipped.
     */
    public static String getDeviceVersionBeforeUpdate(String macAddress) {
        for (DeviceStorage d : Global.savedDevices)
            if (d.getMacAddress() != null && d.getMacAddress().equals(macAddress))
                return d.getLastFirmwareVersion();
        return null;
    }

    /**
     * Sets the flag only on the first matching entry; getOtaFinished reads that same first match
     * and returns false for an unknown MAC.
     */
    public static void setOtaFinished(boolean isOtaFinished, String MacAddress) {
        for (DeviceStorage d : Global.savedDevices)
            if (d.getMacAddress().equals(MacAddress)) {
                d.setOtaUpdateFinished(isOtaFinished);
                break;
            }
    }

    public static boolean getOtaFinished(String MacAddress) {
        for (DeviceStorage d : Global.savedDevices)
            if (d.getMacAddress() != null && d.getMacAddress().equals(MacAddress))
                return d.isOtaUpdateFinished();
        return false;
    }


    /**
     * Writes the GATT refresh settings into the device's config and applies them with setConfig.
     * Turning it on also stops notifications from being re-enabled automatically on reconnect and
     * sets a 500 ms refresh delay; turning it off changes only useGattRefresh and leaves those two
     * fields as they were.
     */
    public static void setUseGattRefresh(BleDevice bleDevice, Boolean use){
        BleDeviceConfig deviceConfig = bleDevice.getConfig();
        deviceConfig.useGattRefresh = use;
        if(use){
            deviceConfig.autoEnableNotifiesOnReconnect = false;
            deviceConfig.gattRefreshDelay = Interval.millis(500);
        }
        bleDevice.setConfig(deviceConfig);
        Log.e("Gatt refresh:", "setUseGattRefresh: " +use );
    }
}
