package standin;

import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lock.smart.com.smartlock.helper.Converter;
import lock.smart.com.smartlock.helper.HashComponents;
import lock.smart.com.smartlock.model.Constants;
import lock.smart.com.smartlock.model.GattUUID;

/**
 * Stand-in for the smart lock device: a plain peripheral holding the lock's GATT table from
 * GattUUID. The SweetBlue stand-in finds the locks placed in range here, connects to them and
 * sends its reads and writes to them. Failures carry the lock's error codes
 * (Constants.LockError) as GATT status. A finished update restarts the lock: it drops the
 * connection and advertises again after RESTART_MILLIS (on the main looper's clock).
 */
public class StandInLock {

    private static final String TAG = StandInLock.class.getSimpleName();

    // The locks a scan can find, in the order they were placed.
    private static final List<StandInLock> sInRange = new ArrayList<>();

    // Characteristic -> its service.
    private static final Map<UUID, UUID> SERVICE_OF = new HashMap<>();

    static {
        table(GattUUID.LS_LOCK, GattUUID.LC_AUTHENTICATION_CHALLENGE, GattUUID.LC_AUTHENTICATION_HASH,
                GattUUID.LC_UNLOCK, GattUUID.LC_LOCK_QUERY);
        table(GattUUID.LS_TIME_SYNC, GattUUID.LC_TIME_SYNC, GattUUID.LC_TIME_ZONE_OFFSET);
        table(GattUUID.LS_CONFIGURATION, GattUUID.LC_LOCK_ON_DISCONNECT);
        table(GattUUID.LS_UPDATE, GattUUID.LC_UPDATE_SERVICE_CONTROL, GattUUID.LC_UPDATE_SERVICE_DATA,
                GattUUID.LC_UPDATE_SERVICE_HASH);
        table(GattUUID.LS_BATTERY, GattUUID.LC_BATTERY);
        table(GattUUID.LS_DEVICE_INFORMATION, GattUUID.LC_FIRMWARE, GattUUID.LC_HARDWARE_VERSION, GattUUID.LC_MODEL);
    }

    private static final byte OTA_CANCEL = 0x00;
    private static final byte OTA_START = 0x01;
    private static final byte OTA_FINISH = 0x02;
    private static final long RESTART_MILLIS = 3000;

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * A failed operation; status is the lock's error code.
     */
    public static class GattException extends Exception {
        public final int status;

        GattException(Constants.LockError error) {
            super(error.name());
            status = error.errorCode;
        }
    }

    /**
     * The connected central: receives the lock's notifications.
     */
    public interface Link {
        void onNotify(UUID characteristic, byte[] value);

        /**
         * The lock ended the connection from its side.
         */
        void onDropped();
    }

    private final String mMacAddress;
    private final String mSerial;
    private final String mNativeName;

    private byte[] mState = Constants.LOCK_STATE_LOCKED.clone();
    private byte[] mLockOnDisconnect = Constants.LOCK_STATE_LOCKED.clone();
    private int mBatteryLevel = 80;
    private String mFirmware = "F1.1.0";
    private String mImageFirmware; // what the next installed image brings, null for unchanged
    private String mHardware = "H1.0.0";
    private String mModel = "LSL1";
    private byte[] mInstalledImage;
    private long mAdvertisingFrom;

    // Session: what one connection has done so far.
    private Link mLink;
    private byte[] mClientChallenge;
    private byte[] mServerChallenge;
    private HashComponents mSession; // non-null once authenticated
    private ByteArrayOutputStream mUpdate; // non-null while an update runs
    private boolean mUpdateHashChecked;

    /**
     * @param macAddress the address the lock advertises
     * @param serial     its serial, 16 hex characters (dashes are dropped)
     */
    public StandInLock(String macAddress, String serial) {
        mMacAddress = macAddress;
        mSerial = serial.replace("-", "");
        mNativeName = "LSL-" + mSerial.substring(mSerial.length() - 4);
    }

    private static void table(UUID service, UUID... characteristics) {
        for (UUID characteristic : characteristics) {
            SERVICE_OF.put(characteristic, service);
        }
    }

    /**
     * Puts the lock where a scan finds it, replacing a lock with the same MAC.
     */
    public static void placeInRange(StandInLock lock) {
        sInRange.remove(inRange(lock.getMacAddress()));
        sInRange.add(lock);
    }

    public static void clearRange() {
        sInRange.clear();
    }

    public static List<StandInLock> inRange() {
        return new ArrayList<>(sInRange);
    }

    /**
     * The lock in range with this MAC, or null.
     */
    public static StandInLock inRange(String macAddress) {
        for (StandInLock lock : sInRange) {
            if (lock.getMacAddress().equals(macAddress)) {
                return lock;
            }
        }
        return null;
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    public String getNativeName() {
        return mNativeName;
    }

    public boolean isLocked() {
        return Arrays.equals(mState, Constants.LOCK_STATE_LOCKED);
    }

    public byte[] lockOnDisconnect() {
        return mLockOnDisconnect.clone();
    }

    /**
     * The image received by the last finished update, null before.
     */
    public byte[] installedImage() {
        return mInstalledImage;
    }

    public void setBatteryLevel(int percent) {
        mBatteryLevel = percent;
    }

    /**
     * The firmware the next installed image brings: the lock reports it after that restart.
     */
    public void setFirmware(String firmware) {
        mImageFirmware = firmware;
    }

    /**
     * False while the lock restarts.
     */
    public boolean isAdvertising() {
        return SystemClock.uptimeMillis() >= mAdvertisingFrom;
    }

    /**
     * A central connected: a new session starts, not authenticated.
     */
    public void connect(Link link) {
        endSession();
        mLink = link;
        Log.d(TAG, mNativeName + " connected");
    }

    /**
     * The connection dropped: the session ends, and the lock locks when lock-on-disconnect is
     * LOCK_STATE_TIME_UNLOCK_CLOSED.
     */
    public void disconnect() {
        endSession();
        if (Arrays.equals(mLockOnDisconnect, Constants.LOCK_STATE_TIME_UNLOCK_CLOSED)) {
            mState = Constants.LOCK_STATE_LOCKED.clone();
        }
        Log.d(TAG, mNativeName + " disconnected, locked: " + isLocked());
    }

    private void endSession() {
        mLink = null;
        mClientChallenge = null;
        mServerChallenge = null;
        mSession = null;
        mUpdate = null;
    }

    public byte[] read(UUID service, UUID characteristic) throws GattException {
        check(service, characteristic);
        if (characteristic.equals(GattUUID.LC_AUTHENTICATION_CHALLENGE)) {
            if (mServerChallenge == null) {
                throw new GattException(Constants.LockError.no_challenge);
            }
            return mServerChallenge.clone();
        }
        if (characteristic.equals(GattUUID.LC_AUTHENTICATION_HASH)) {
            if (mSession == null) {
                throw new GattException(Constants.LockError.not_authenticated);
            }
            return mSession.encrypt(false);
        }
        if (characteristic.equals(GattUUID.LC_LOCK_QUERY)) {
            return mState.clone();
        }
        if (characteristic.equals(GattUUID.LC_BATTERY)) {
            return new byte[]{(byte) mBatteryLevel};
        }
        if (characteristic.equals(GattUUID.LC_FIRMWARE)) {
            return mFirmware.getBytes(StandardCharsets.UTF_8);
        }
        if (characteristic.equals(GattUUID.LC_HARDWARE_VERSION)) {
            return mHardware.getBytes(StandardCharsets.UTF_8);
        }
        if (characteristic.equals(GattUUID.LC_MODEL)) {
            return mModel.getBytes(StandardCharsets.UTF_8);
        }
        throw new GattException(Constants.LockError.invalid_value);
    }

    /**
     * Reads the battery characteristic instance whose descriptor holds descriptorValue: "EXT1",
     * the battery set with setBatteryLevel.
     */
    public byte[] readBatteryLevel(UUID descriptor, byte[] descriptorValue) throws GattException {
        String description = new String(descriptorValue, StandardCharsets.UTF_8);
        if (descriptor.equals(GattUUID.LD_DESCRIPTOR_01) && description.equals(GattUUID.LOCK_PERIPHERAL_BATTERY_EXT_1_KEY)) {
            return new byte[]{(byte) mBatteryLevel};
        }
        throw new GattException(Constants.LockError.invalid_value);
    }

    public void write(UUID service, UUID characteristic, byte[] value) throws GattException {
        check(service, characteristic);
        if (characteristic.equals(GattUUID.LC_AUTHENTICATION_CHALLENGE)) {
            length(value, 16);
            mClientChallenge = value.clone();
            mServerChallenge = new byte[16];
            RANDOM.nextBytes(mServerChallenge);
            mSession = null;
            return;
        }
        if (characteristic.equals(GattUUID.LC_AUTHENTICATION_HASH)) {
            if (mServerChallenge == null) {
                throw new GattException(Constants.LockError.no_challenge);
            }
            HashComponents expected = new HashComponents(mClientChallenge, mServerChallenge,
                    Converter.hexStringToByteArray(mSerial.toUpperCase()));
            if (!expected.equals(HashComponents.decrypt(value, true))) {
                throw new GattException(Constants.LockError.authentication_failed);
            }
            mSession = expected;
            return;
        }
        if (mSession == null) {
            throw new GattException(Constants.LockError.not_authenticated);
        }
        if (characteristic.equals(GattUUID.LC_UNLOCK)) {
            length(value, 1);
            mState = isLocked() ? Constants.LOCK_STATE_UNLOCKED_MANUAL_LOCK.clone() : Constants.LOCK_STATE_LOCKED.clone();
            Log.d(TAG, mNativeName + " locked: " + isLocked());
            if (mLink != null) {
                mLink.onNotify(GattUUID.LC_LOCK_QUERY, mState.clone());
            }
        } else if (characteristic.equals(GattUUID.LC_TIME_SYNC) || characteristic.equals(GattUUID.LC_TIME_ZONE_OFFSET)) {
            length(value, 4);
        } else if (characteristic.equals(GattUUID.LC_LOCK_ON_DISCONNECT)) {
            length(value, 1);
            if (value[0] < 0 || value[0] > 3) {
                throw new GattException(Constants.LockError.invalid_value);
            }
            mLockOnDisconnect = value.clone();
        } else if (characteristic.equals(GattUUID.LC_UPDATE_SERVICE_CONTROL)) {
            length(value, 1);
            updateControl(value[0]);
        } else if (characteristic.equals(GattUUID.LC_UPDATE_SERVICE_DATA)) {
            updateRunning();
            mUpdate.write(value, 0, value.length);
            mUpdateHashChecked = false;
        } else if (characteristic.equals(GattUUID.LC_UPDATE_SERVICE_HASH)) {
            length(value, 4);
            updateRunning();
            if (hash(mUpdate.toByteArray()) != ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt()) {
                throw new GattException(Constants.LockError.ota_hash_fail);
            }
            mUpdateHashChecked = true;
        } else {
            throw new GattException(Constants.LockError.invalid_value);
        }
    }

    /**
     * FNV-1a 32 over 4-byte little-endian words, a shorter tail packed little-endian; int
     * arithmetic keeps it mod 2^32.
     */
    private static int hash(byte[] data) {
        int hash = 0x811c9dc5;
        for (int i = 0; i < data.length; i += 4) {
            int word = 0;
            for (int j = 0; j < 4 && i + j < data.length; j++) {
                word |= (data[i + j] & 0xFF) << (8 * j);
            }
            hash = (hash ^ word) * 0x01000193;
        }
        return hash;
    }

    /**
     * START begins a new update (dropping one in progress), FINISH installs the received image
     * once its hash was checked and restarts the lock, CANCEL drops it.
     */
    private void updateControl(byte control) throws GattException {
        if (control == OTA_START) {
            mUpdate = new ByteArrayOutputStream();
            mUpdateHashChecked = false;
        } else if (control == OTA_FINISH) {
            updateRunning();
            if (!mUpdateHashChecked) {
                throw new GattException(Constants.LockError.ota_unknown_state);
            }
            mInstalledImage = mUpdate.toByteArray();
            Log.d(TAG, mNativeName + " installed an image of " + mInstalledImage.length + " bytes, restarting");
            if (mImageFirmware != null) {
                mFirmware = mImageFirmware;
                mImageFirmware = null;
            }
            Link link = mLink;
            endSession();
            mAdvertisingFrom = SystemClock.uptimeMillis() + RESTART_MILLIS;
            link.onDropped();
        } else if (control == OTA_CANCEL) {
            mUpdate = null;
        } else {
            throw new GattException(Constants.LockError.invalid_value);
        }
    }

    private void updateRunning() throws GattException {
        if (mUpdate == null) {
            throw new GattException(Constants.LockError.ota_unknown_state);
        }
    }

    private static void check(UUID service, UUID characteristic) throws GattException {
        if (!service.equals(SERVICE_OF.get(characteristic))) {
            throw new GattException(Constants.LockError.invalid_value);
        }
    }

    private static void length(byte[] value, int length) throws GattException {
        if (value == null || value.length != length) {
            throw new GattException(Constants.LockError.incorrect_length);
        }
    }
}
