/*
 * Holds one lock's identity, the info last read from it, its on-screen status, its settings
 * switches and the state of the current authentication, behind plain getters and setters. Copies
 * are made in two different ways. Gson, going through the private constructor, skips every
 * transient field. The Parcel form writes all fields except device, in one fixed order. So a lock
 * received as an extra keeps authenticated and the challenges, while one read from JSON does not.
 * Byte arrays are stored and returned as given, so a caller that changes a returned array changes
 * this lock too.
 */
package lock.smart.com.smartlock.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.idevicesinc.sweetblue.BleDevice;

/**
 * One saved lock. The list of them is kept in Global.savedDevices and saved by Gson as JSON under
 * the "DEVICE" preference; a lock also travels to SettingsActivity as the "device" extra. The
 * BleDevice is neither saved nor parcelled: it is attached again when the lock is found. The
 * transient fields belong to the current connection, so a lock read back from the preference
 * starts unauthenticated.
 */
public class DeviceStorage implements Parcelable {

    /**
     * What the lock's row shows.
     */
    public enum DeviceStatus {AUTH, IN_PROGRESS, WAIT, LOCKED, UNLOCKED, DISMISS}

    public enum LogAndBatteryStatus {LOG_AVAILABLE, LOG_UNAVAILABLE, LOG_BATTERY_UNAVAILABLE}

    /**
     * Null after a Gson read or an unparcel; getDevice returns null until setDevice is called.
     */
    private transient BleDevice device;

    /**
     * The name the user gave the lock.
     */
    private String name;
    /**
     * The lock's native BLE name, e.g. "LSL-7890".
     */
    private String deviceName;
    /**
     * serial, macAddress and deviceName have no setters: the public constructor sets them once, so
     * they still identify the lock while device is null.
     */
    private String serial;
    private String macAddress;

    private String firmware;
    private String hardware;
    private String model;
    private byte[] batteryLevel;
    private byte[] deviceLockState;
    /**
     * Firmware version recorded when an update was sent; null when no update is pending a check.
     */
    private String lastFirmwareVersion;
    private boolean otaUpdateFinished;
    private boolean disableFirmwareVersionChecking;

    /**
     * No constructor assigns it, so a new lock has a null status until setDeviceStatus runs.
     */
    private DeviceStatus deviceStatus;
    private DeviceStatus _tempStatus;
    private LogAndBatteryStatus logAndBatteryStatus;

    /**
     * These four are transient, so Gson neither writes nor reads them; the Parcel form still
     * carries them.
     */
    private transient boolean authenticated;
    private transient byte[] clientChallenge;
    private transient byte[] serverChallenge;
    private transient byte[] encryptedHash;

    /**
     * Settings switches. A newly added lock reconnects when the app starts.
     */
    private boolean autoConnected = true;
    private boolean unlockInRange;
    private boolean lockOutOfRange;

    /**
     * Set when the lock is added and never cleared, so every new connection (Scan) arms
     * deviceIsFirstRun again.
     */
    private boolean firstRun = true;
    /**
     * Armed on connection; unlock-in-range operates the lock once and clears it.
     */
    private boolean deviceIsFirstRun = true;
    private boolean running;
    private boolean lockedStateCheck;
    private boolean isLockImageClicked;
    private boolean isClickedThunder;
    private boolean disconnected;
    /**
     * Auto-connect runs only while Bluetooth is on.
     */
    private transient boolean bluetoothOn = true;

    /**
     * device must not be null, since its MAC and native name are read here; firmware, hardware,
     * model, the statuses and the arrays all start null.
     */
    public DeviceStorage(String name, String serial, BleDevice device) {
        this.name = name;
        this.serial = serial;
        this.device = device;
        this.macAddress = device.getMacAddress();
        this.deviceName = device.getName_native();
    }

    /**
     * Used by Gson, so the defaults above hold for the fields the JSON does not carry.
     */
    private DeviceStorage() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A field added to one side only,
     * or moved, shifts every later read and spoils the copy. createByteArray and readSerializable
     * give back null where null was written.
     */
    private DeviceStorage(Parcel in) {
        name = in.readString();
        deviceName = in.readString();
        serial = in.readString();
        macAddress = in.readString();
        firmware = in.readString();
        hardware = in.readString();
        model = in.readString();
        batteryLevel = in.createByteArray();
        deviceLockState = in.createByteArray();
        lastFirmwareVersion = in.readString();
        // Each boolean travels as one byte, 1 for true and 0 for false; any non-zero byte reads as
        // true.
        otaUpdateFinished = in.readByte() != 0;
        disableFirmwareVersionChecking = in.readByte() != 0;
        deviceStatus = (DeviceStatus) in.readSerializable();
        _tempStatus = (DeviceStatus) in.readSerializable();
        logAndBatteryStatus = (LogAndBatteryStatus) in.readSerializable();
        // Unlike a JSON copy, a parcelled copy keeps the authentication state and challenges of
        // the connection.
        authenticated = in.readByte() != 0;
        clientChallenge = in.createByteArray();
        serverChallenge = in.createByteArray();
        encryptedHash = in.createByteArray();
        autoConnected = in.readByte() != 0;
        unlockInRange = in.readByte() != 0;
        lockOutOfRange = in.readByte() != 0;
        firstRun = in.readByte() != 0;
        deviceIsFirstRun = in.readByte() != 0;
        running = in.readByte() != 0;
        lockedStateCheck = in.readByte() != 0;
        isLockImageClicked = in.readByte() != 0;
        isClickedThunder = in.readByte() != 0;
        disconnected = in.readByte() != 0;
        bluetoothOn = in.readByte() != 0;
    }

    /**
     * flags is ignored; the same bytes are written however the parcel is used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(deviceName);
        dest.writeString(serial);
        dest.writeString(macAddress);
        dest.writeString(firmware);
        dest.writeString(hardware);
        dest.writeString(model);
        dest.writeByteArray(batteryLevel);
        dest.writeByteArray(deviceLockState);
        dest.writeString(lastFirmwareVersion);
        dest.writeByte((byte) (otaUpdateFinished ? 1 : 0));
        dest.writeByte((byte) (disableFirmwareVersionChecking ? 1 : 0));
        // Enums go through Java serialisation, so a null status is written and read back as null.
        dest.writeSerializable(deviceStatus);
        dest.writeSerializable(_tempStatus);
        dest.writeSerializable(logAndBatteryStatus);
        dest.writeByte((byte) (authenticated ? 1 : 0));
        dest.writeByteArray(clientChallenge);
        dest.writeByteArray(serverChallenge);
        dest.writeByteArray(encryptedHash);
        dest.writeByte((byte) (autoConnected ? 1 : 0));
        dest.writeByte((byte) (unlockInRange ? 1 : 0));
        dest.writeByte((byte) (lockOutOfRange ? 1 : 0));
        dest.writeByte((byte) (firstRun ? 1 : 0));
        dest.writeByte((byte) (deviceIsFirstRun ? 1 : 0));
        dest.writeByte((byte) (running ? 1 : 0));
        dest.writeByte((byte) (lockedStateCheck ? 1 : 0));
        dest.writeByte((byte) (isLockImageClicked ? 1 : 0));
        dest.writeByte((byte) (isClickedThunder ? 1 : 0));
        dest.writeByte((byte) (disconnected ? 1 : 0));
        dest.writeByte((byte) (bluetoothOn ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so 0.
        return 0;
    }

    /**
     * Android finds this field by the name CREATOR to rebuild the object. createFromParcel always
     * makes a new DeviceStorage, so a copy from a parcel is separate from the original, and
     * changes to one don't reach the other.
     */
    public static final Creator<DeviceStorage> CREATOR = new Creator<DeviceStorage>() {
        @Override
        public DeviceStorage createFromParcel(Parcel in) {
            return new DeviceStorage(in);
        }

        @Override
        public DeviceStorage[] newArray(int size) {
            return new DeviceStorage[size];
        }
    };

    public BleDevice getDevice() {
        return device;
    }

    public void setDevice(BleDevice device) {
        this.device = device;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getSerial() {
        return serial;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getFirmware() {
        return firmware;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public String getHardware() {
        return hardware;
    }

    public void setHardware(String hardware) {
        this.hardware = hardware;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public byte[] getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(byte[] batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public byte[] getDeviceLockState() {
        return deviceLockState;
    }

    public void setDeviceLockState(byte[] deviceLockState) {
        this.deviceLockState = deviceLockState;
    }

    public String getLastFirmwareVersion() {
        return lastFirmwareVersion;
    }

    public void setLastFirmwareVersion(String lastFirmwareVersion) {
        this.lastFirmwareVersion = lastFirmwareVersion;
    }

    public boolean isOtaUpdateFinished() {
        return otaUpdateFinished;
    }

    public void setOtaUpdateFinished(boolean otaUpdateFinished) {
        this.otaUpdateFinished = otaUpdateFinished;
    }

    public boolean isDisableFirmwareVersionChecking() {
        return disableFirmwareVersionChecking;
    }

    public void setDisableFirmwareVersionChecking(boolean disableFirmwareVersionChecking) {
        this.disableFirmwareVersionChecking = disableFirmwareVersionChecking;
    }

    public DeviceStatus getDeviceStatus() {
        return deviceStatus;
    }

    public void setDeviceStatus(DeviceStatus deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public DeviceStatus get_tempStatus() {
        return _tempStatus;
    }

    public void set_tempStatus(DeviceStatus _tempStatus) {
        this._tempStatus = _tempStatus;
    }

    public LogAndBatteryStatus getLogAndBatteryStatus() {
        return logAndBatteryStatus;
    }

    public void setLogAndBatteryStatus(LogAndBatteryStatus logAndBatteryStatus) {
        this.logAndBatteryStatus = logAndBatteryStatus;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public byte[] getClientChallenge() {
        return clientChallenge;
    }

    public void setClientChallenge(byte[] clientChallenge) {
        this.clientChallenge = clientChallenge;
    }

    public byte[] getServerChallenge() {
        return serverChallenge;
    }

    public void setServerChallenge(byte[] serverChallenge) {
        this.serverChallenge = serverChallenge;
    }

    public byte[] getEncryptedHash() {
        return encryptedHash;
    }

    public void setEncryptedHash(byte[] encryptedHash) {
        this.encryptedHash = encryptedHash;
    }

    public boolean isAutoConnected() {
        return autoConnected;
    }

    /**
     * A setter despite its name: the overload with a boolean argument writes the field, the one
     * without reads it.
     */
    public void isAutoConnected(boolean autoConnected) {
        this.autoConnected = autoConnected;
    }

    public boolean getUnlockInRange() {
        return unlockInRange;
    }

    public void setUnlockInRange(boolean unlockInRange) {
        this.unlockInRange = unlockInRange;
    }

    public boolean getLockOutOfRange() {
        return lockOutOfRange;
    }

    /**
     * Writes lockOutOfRange; getLockOutOfRange reads it.
     */
    public void setLockOutRange(boolean lockOutOfRange) {
        this.lockOutOfRange = lockOutOfRange;
    }

    /**
     * No setter exists, so the value stays as it was constructed, parcelled or read from JSON.
     */
    public boolean isFirstRun() {
        return firstRun;
    }

    public boolean getDeviceIsFirstRun() {
        return deviceIsFirstRun;
    }

    public void setDeviceIsFirstRun(boolean deviceIsFirstRun) {
        this.deviceIsFirstRun = deviceIsFirstRun;
    }

    /**
     * Whether an unlock-in-range operation is under way.
     */
    public boolean getiRunning() {
        return running;
    }

    /**
     * Setter for running; getiRunning reads it.
     */
    public void iRunning(boolean running) {
        this.running = running;
    }

    public boolean getLockedStateCheck() {
        return lockedStateCheck;
    }

    public void setLockedStateCheck(boolean lockedStateCheck) {
        this.lockedStateCheck = lockedStateCheck;
    }

    public boolean getIsLockImageClicked() {
        return isLockImageClicked;
    }

    public void setIsLockImageClicked(boolean isLockImageClicked) {
        this.isLockImageClicked = isLockImageClicked;
    }

    public boolean isClickedThunder() {
        return isClickedThunder;
    }

    public void setIsClickedThunder(boolean isClickedThunder) {
        this.isClickedThunder = isClickedThunder;
    }

    public boolean isDisconnected() {
        return disconnected;
    }

    /**
     * Setter for disconnected; isDisconnected reads it.
     */
    public void disconnected(boolean disconnected) {
        this.disconnected = disconnected;
    }

    public boolean isBluetoothOnCheck() {
        return bluetoothOn;
    }

    /**
     * Setter for bluetoothOn; the getter is isBluetoothOnCheck.
     */
    public void isBluetoothOn(boolean bluetoothOn) {
        this.bluetoothOn = bluetoothOn;
    }
}
