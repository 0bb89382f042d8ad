/*
 * Runs a firmware update on a lock as a SweetBlue OTA transaction. The constructor splits the
 * image into 20-byte packets and computes a 4-byte little-endian hash of the whole image. start
 * writes OTA_START to the control characteristic. Its success callback sends the packets one write
 * at a time, each success triggering the next, then writes the hash and finally OTA_FINISH, whose
 * success ends the transaction. After the hash is written with the app in the foreground, a
 * 30-second timer starts. checkFirmwareUpdated cancels that timer and compares the firmware
 * recorded before the update with the device's current firmware to broadcast success or failure.
 */
package lock.smart.com.smartlock.gatt;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;

import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleTransaction;

import java.math.BigInteger;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ListIterator;

import lock.smart.com.smartlock.helper.Converter;
import lock.smart.com.smartlock.helper.Device;
import lock.smart.com.smartlock.helper.Validators;
import lock.smart.com.smartlock.helper.ota.UpdateIntents;
import lock.smart.com.smartlock.model.DeviceStorage;
import lock.smart.com.smartlock.model.GattUUID;
import lock.smart.com.smartlock.model.ota.DataVersion;
import lock.smart.com.smartlock.model.ota.Rss;

public class Ota extends BleTransaction.Ota {
    private static final String TAG = BleTransaction.Ota.class.getSimpleName();
    /**
     * The control callback checks which command succeeded by reference equality with these arrays.
     * Callers must pass these exact fields, because an equal copy would match no branch.
     */
    private final byte[] OTA_CANCEL = {0x00};
    private final byte[] OTA_START = {0x01};
    private final byte[] OTA_FINISH = {0x02};

    /**
     * Holds the image in packetSize chunks, in order. The last chunk may be shorter.
     */
    private ArrayList<byte[]> writeQueue;
    /**
     * Created only after OTA_START succeeds, and set back to null in onEnd.
     */
    private ListIterator<byte[]> writeQueueIterator;

    private DeviceStorage mDevice;

    /**
     * Set when the OTA_FINISH write fails. onEnd then clears the cache instead of broadcasting a
     * failure.
     */
    private boolean isOtaFinishCommandFailed;
    private boolean isOtaSuccessfullyFinished;
    /**
     * The chunk size, used both for splitting the image and for the offsets in the debug hash log.
     */
    private static int packetSize = 20;
    private byte[] hash;
    /**
     * Static, so every instance shares it and each new Ota overwrites it. The static
     * checkFirmwareUpdated compares against it.
     */
    private static String firmwareVersion;

    // Timer for checking if lock was connected during ota update
    static private CountDownTimer reconnectionTimeoutTimer;

    // Time after which we start to check if ota update was successful
    private static final int CHECK_IS_UPDATE_SUCCESS_TIME_MS = 30000;
    /**
     * When true, doNextWrite builds a running hash over the packets sent so far and logs it.
     */
    private static Boolean debugHash = false;
    /**
     * Seed for fnv1a_32_mod. progressHash is reset to this value each time OTA_START succeeds.
     */
    public static final BigInteger INIT32 = new BigInteger("811c9dc5", 16);
    private BigInteger progressHash = INIT32;

    private Context mContext;
    private static final BigInteger PRIME32 = new BigInteger("01000193", 16);
    /**
     * The modulus 2^32, which keeps every hash step inside 32 bits.
     */
    private static final BigInteger MOD32 = new BigInteger("2").pow(32);


    public Ota(DeviceStorage device, byte[] fileData, final Context context, Rss.Item currentItem) {
        mDevice = device;
        mContext = context;
        firmwareVersion = device.getFirmware();
        writeQueue = new ArrayList<>();
        // For example, 45 bytes become packets of 20, 20 and 5 bytes.
        for (int i = 0; i < fileData.length; i += packetSize) {
            writeQueue.add(Arrays.copyOfRange(fileData, i, Math.min(packetSize + i, fileData.length)));
        }
        Log.i(TAG, "Data length " + String.valueOf(fileData.length));
        BigInteger hashInt = fnv1a_32_mod(fileData, INIT32);
        // The hash is sent as exactly 4 bytes, least significant byte first.
        hash = Converter.bigIntegerToByteArray(hashInt, ByteOrder.LITTLE_ENDIAN,4); // 4 (len)
        Log.i(TAG, "Hash for file is "+ Converter.byteArrayToHexString(hash));
    }

    @Override
    protected void update(double timeStep) {
        super.update(timeStep);
    }

    @Override
    protected void onEnd(BleDevice device, EndReason endReason) {
        // Also called directly from the OTA_FINISH success callback. In that case the end reason
        // passed in is SUCCEEDED.
        super.onEnd(device, endReason);
        writeQueueIterator = null;

        // A success also sets isOtaSuccessfullyFinished, so a later call with another reason takes
        // the final else branch and does not broadcast a failure.
        if (endReason == EndReason.SUCCEEDED) {
            Log.i(TAG, "EndReason SUCCEEDED");
            isOtaSuccessfullyFinished = true;
            setGattCleanCache();
        } else if (!isOtaFinishCommandFailed && !isOtaSuccessfullyFinished) {
            if (endReason == EndReason.CANCELLED) {
                Log.e(TAG, "EndReason CANCELLED");
                UpdateIntents.otaFailIntent("CANCELLED", mContext);
            }

            if (endReason == EndReason.FAILED) {
                Log.e(TAG, "EndReason FAILED");
                UpdateIntents.otaFailIntent("FAILED", mContext);
            }
        } else {
            setGattCleanCache();
        }
    }

    /**
     * Turns on GATT refresh for the device when the firmware recorded before the update compares
     * lower than 1.1.0-b10.
     */
    private void setGattCleanCache() {
        Log.e("Gatt refresh:","setGattCleanCache");
        // Strips every "F" before parsing. For example, "F1.0.9" becomes "1.0.9".
        String fVersion = firmwareVersion.replace("F", "");
        DataVersion v = DataVersion.valueOf(fVersion);
        Device.setUseGattRefresh(mDevice.getDevice(), v.compareTo(DataVersion.valueOf("1.1.0-b10")) < 0);
    }

    @Override
    public boolean isRunning() {
        return super.isRunning();
    }

    @Override
    protected double getTime() {
        return super.getTime();
    }

    @Override
    protected boolean needsAtomicity() {
        return super.needsAtomicity();
    }

    @Override
    protected void start(BleDevice device) {
        // The device argument is ignored; every write goes to mDevice.getDevice().
        startWithOtaUpdate();
    }

    /**
     * Sends one packet per call. The write callback calls this method again, so packets go out
     * strictly one after another. When the iterator runs out, the hash is written instead. A
     * failed write sends an error intent and stops the chain.
     */
    private void doNextWrite() {
        if (!writeQueueIterator.hasNext()) {
            writeHash();
        } else {
            Log.i(TAG, "Writing packet number: " + String.valueOf(writeQueueIterator.nextIndex()) + "  of  " + String.valueOf(writeQueue.size()));

            // Progress counts the packet that is about to be sent. With 3 packets, previousIndex
            // goes -1, 0, 1, giving 33.33, 66.67 and then 100 before the last write.
            int currentSizeProgress = (writeQueueIterator.previousIndex() + 1);
            double progress = ((double) (currentSizeProgress + 1) * 100) / writeQueue.size();
            monitorProgress(progress);
            Log.d("OtaDebug", "OTA progress: " + progress);
            // next() must run after the progress math above, because that math reads the
            // iterator's position before it advances.
            final byte [] next = writeQueueIterator.next();
            if (debugHash) {
                progressHash = fnv1a_32_mod(next, progressHash);
                // The offset is nextIndex times packetSize, taken after next(). With a short final
                // packet, the offset logged for it is past the end of the image.
                Log.i(TAG, "Hash to offset " + String.valueOf(writeQueueIterator.nextIndex() * packetSize) + ": "+ Converter.byteArrayToHexString(Converter.bigIntegerToByteArray(progressHash, ByteOrder.LITTLE_ENDIAN, 4)));
            }
            mDevice.getDevice().write(GattUUID.LS_UPDATE, GattUUID.LC_UPDATE_SERVICE_DATA, next,
                    new BleDevice.ReadWriteListener() {
                        @Override
                        public void onEvent(ReadWriteEvent e) {
                            if (e.wasSuccess()) {
                                doNextWrite();
                            } else {
                                UpdateIntents.handleOtaErrorIntent(e.gattStatus(), mContext);
                        }
                    }

                    });
        }
    }

    /**
     * Runs once every packet has been written successfully. Only a successful hash write leads to
     * OTA_FINISH.
     */
    private void writeHash() {
        mDevice.getDevice().write(GattUUID.LS_UPDATE, GattUUID.LC_UPDATE_SERVICE_HASH, hash, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent e) {
                if (e.wasSuccess()) {
                    // The verification timer starts only while the app is in the foreground.
                    // OTA_FINISH is written either way.
                    if (!Validators.isAppIsInBackground(mContext)){
                    checkIsUpdated();
                    }
                    writeControlCharacteristic(mDevice.getDevice(), OTA_FINISH);
                    Log.i(TAG, "Hash write  success");
                } else {
                    UpdateIntents.handleOtaErrorIntent(e.gattStatus(), mContext);
                    Log.e(TAG, "Hash write fail");
                }
            }
        });
    }

    public void startWithOtaUpdate() {
        Log.d("OtaDebug", "startWithOtaUpdate()");
        writeControlCharacteristic(mDevice.getDevice(), OTA_START);
    }

    /**
     * Writes one command byte to the update control characteristic. The callback then branches on
     * which array was passed.
     */
    private void writeControlCharacteristic(BleDevice device, byte[] control) {
        Log.d("OtaDebug", "writeControlCharacteristic() " + Arrays.toString(control));
        device.write(GattUUID.LS_UPDATE, GattUUID.LC_UPDATE_SERVICE_CONTROL, control, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent e) {
                if (e.wasSuccess()) {
                    if (control == OTA_START) {
                        Log.d("OtaDebug", "BleDeviceListener, success, OTA_START");
                        // The packet walk always starts again from the first packet when OTA_START
                        // succeeds.
                        writeQueueIterator = writeQueue.listIterator();
                        if (debugHash){
                            progressHash = INIT32;
                        }
                        doNextWrite();
                    }
                    if (control == OTA_FINISH) {
                        Log.d("OtaDebug", "BleDeviceListener, success, OTA_FINISH");
                        onEnd(mDevice.getDevice(), BleTransaction.EndReason.SUCCEEDED);
                    }
                    if (control == OTA_CANCEL) {
                        Log.d("OtaDebug", "BleDeviceListener, success, OTA_CANCEL");
                        onEnd(mDevice.getDevice(), EndReason.CANCELLED);
                    }
                    Log.i(TAG, "Control characteristic success");
                } else {
                    // A failed OTA_FINISH sends no error intent. It clears the cache and sets the
                    // flag that onEnd checks instead.
                    if (control == OTA_FINISH) {
                        Log.d("OtaDebug", "BleDeviceListener, NOT success, OTA_FINISH");
                        setGattCleanCache();
                        isOtaFinishCommandFailed = true;
                        Log.e(TAG, "OTA_FINISH write control characteristic failed");
                    } else {
                        UpdateIntents.handleOtaErrorIntent(e.gattStatus(), mContext);
                        Log.e(TAG, "Write control characteristic fail");
                    }
                }
            }
        });
    }

    /**
     * Hashes data as 4-byte little-endian words. Each word is XORed into the hash, which is then
     * multiplied by PRIME32 mod 2^32. The result can be fed back in as the seed to continue over
     * more data.
     */
    public static BigInteger fnv1a_32_mod(byte[] data, BigInteger hash) {
        for (int i = 0; i < data.length; i = i + 4) {
            // A tail of fewer than 4 bytes is packed little-endian. For a 6-byte input, the second
            // step XORs data[4] | data[5] << 8.
            if (i + 4 > data.length) {
                BigInteger rem = BigInteger.ZERO;
                for (int j = 0; j < data.length - i; j++) {
                    rem = rem.or(BigInteger.valueOf((data[j + i] & 0xFF) << (8 * j)));
                }
                hash = hash.xor(rem);
            } else {
                byte[] v = Arrays.copyOfRange(data, i, i+4);
                hash = hash.xor(Converter.bigIntegerFromByteArray(v, ByteOrder.LITTLE_ENDIAN));
            }
            hash = (hash.multiply(PRIME32)).mod(MOD32);
        }
        return hash;
    }

    /**
     * Rounds to two decimals and broadcasts the value for this MAC. Reaching 100 first records the
     * pre-update firmware and marks the OTA as finished.
     */
    private void monitorProgress(double currentSizeProgress) {
        double round = Converter.round(currentSizeProgress, 2);
        if (round >= 100) {
            Log.d("OtaDebug", "OTA finished, progress is: " + round);
            // Clamps the value so that floating-point rounding above 100 is never broadcast.
            round = 100;
            Device.setDeviceVersionBeforeUpdate(firmwareVersion, mDevice.getMacAddress());
            Device.setOtaFinished(true, mDevice.getMacAddress());
        }
        Log.i(TAG, "Current progress: " + Double.toString(round) + " %");
        UpdateIntents.broadcastOtaProgressIntent(round, mContext, mDevice.getMacAddress());
    }

    /**
     * Does anything only when a pre-update firmware is recorded for this MAC. It cancels the
     * pending timeout, and both outcomes clear the record and the OTA-finished flag.
     */
    static void checkFirmwareUpdated(final DeviceStorage device, final Context context) {
        Log.d("OtaDebug", "checkFirmwareUpdated: " + device.getName());
        if (Device.getDeviceVersionBeforeUpdate(device.getMacAddress()) != null) {
            if (reconnectionTimeoutTimer != null) {
                reconnectionTimeoutTimer.cancel();
                reconnectionTimeoutTimer = null;
            }
            Log.d("OtaDebug", "checkFirmwareUpdated, reconnectionTimeoutTimer: cancelled, nulled");
            // If firmware versions are equal, the update is reported as failed.
            Log.d("OtaDebug", "checkFirmwareUpdated, FW:" + firmwareVersion+ "  DF: " + device.getFirmware());
            // A firmware string that differs from the static firmwareVersion counts as success. An
            // equal string is broadcast as a failure.
            if (!firmwareVersion.equals(device.getFirmware())) {
                UpdateIntents.broadcastOtaFinishIntent(true, device.getFirmware(), device.getName(), context);
                Device.setDeviceVersionBeforeUpdate(null, device.getMacAddress());
                Device.setOtaFinished(false, device.getMacAddress());
            } else {
                UpdateIntents.broadcastOtaFinishIntent(false, device.getFirmware(), device.getName(), context);
                Device.setDeviceVersionBeforeUpdate(null, device.getMacAddress());
                Device.setOtaFinished(false, device.getMacAddress());
            }
        }
    }

    // Check if already updated.
    private void checkIsUpdated() {
        Log.d("OtaDebug", "checkIsUpdated() -- last chunk transferred");
        // 30 seconds of countdown with a tick interval of Long.MAX_VALUE, so only onFinish
        // matters.
        reconnectionTimeoutTimer = new CountDownTimer(CHECK_IS_UPDATE_SUCCESS_TIME_MS, Long.MAX_VALUE) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                Log.d("OtaDebug", "reconnectionTimeoutTimer finished");
                Log.e("OtaDebug", "Lock is not connected, can not verify OTA update!");
                // If device version before update is null - firmware has been updated and checkFirmwareUpdated() was called
                if (Device.getDeviceVersionBeforeUpdate(mDevice.getMacAddress()) != null) {
                    UpdateIntents.otaFailIntent("LOCK_IS_NOT_CONNECTED", mContext);
                }
                reconnectionTimeoutTimer = null;
            }

        };
        reconnectionTimeoutTimer.start();
    }
}
