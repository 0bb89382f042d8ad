package lock.smart.com.smartlock.helper;

import android.content.Context;
import android.os.Build;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.idevicesinc.sweetblue.BleDevice;

import lock.smart.com.smartlock.BuildConfig;
import lock.smart.com.smartlock.model.Constants;

/**
 * This class tracks
 * logging for the application. Events are only reported for the "craftsman" flavor.
 *
 */

@SuppressWarnings("unused")
public class Logging {

    /**
     * Logs Device Information
     *
     * @param deviceName           Name of device
     * @param deviceSerialNumber   Serial number of device
     * @param serialPart           Part of the serial number
     * @param deviceNativeName     Name reported from device
     * @param deviceNameNormalized Normalized name of device
     */
    public static void logNewDeviceInfo(String deviceName, String deviceSerialNumber, String serialPart, String deviceNativeName, String deviceNameNormalized) {
        // BuildConfig.FLAVOR is fixed at build time, so every other flavor compiles this method to
        // a no-op. The match is exact and case-sensitive.
        if (BuildConfig.FLAVOR.equals(Constants.CRAFTSMAN_FLAVOUR)) {
            CustomEvent customEvent = new CustomEvent("Device information");
            // Each value repeats its label, so the attribute reads e.g. "Serial: ABC123". A null
            // argument is concatenated as the text "null" and does not throw.
            customEvent.putCustomAttribute("Serial", "Serial: " + deviceSerialNumber);
            // Model and manufacturer come from the phone running the app, not from the lock, so
            // they are the same in every event from one phone.
            customEvent.putCustomAttribute("Model", "Model: " + Build.MODEL);
            customEvent.putCustomAttribute("Manufacturer", "Manufacturer: " + Build.MANUFACTURER);
            customEvent.putCustomAttribute("Serial part", "Serial part:" + serialPart);
            // These keys keep their trailing colon and are spelled the same in the device events
            // below. Changing one here alone makes the events disagree.
            customEvent.putCustomAttribute("Device name:", "Device name: " + deviceName);
            customEvent.putCustomAttribute("Device native name:", "Device name native: " + deviceNativeName);
            customEvent.putCustomAttribute("Device name normalized:", "Device name normalized " + deviceNameNormalized);
            Answers.getInstance().logCustom(customEvent);
        }
    }

    /**
     * Logs data from the Add Device screen.
     *
     * @param deviceName         Name of the device
     * @param deviceSerialNumber Serial number of the device
     * @param serialPart         Part of the serial number.
     */
    public static void logNewDeviceAddingData(String deviceName, String deviceSerialNumber, String serialPart) {
        if (BuildConfig.FLAVOR.equals(Constants.CRAFTSMAN_FLAVOUR)) {
            // Same serial, name and phone fields as the event above, under its own event name,
            // without the native and normalized names.
            CustomEvent customEvent = new CustomEvent("Device information add dialog");
            customEvent.putCustomAttribute("Serial", "Serial: " + deviceSerialNumber);
            customEvent.putCustomAttribute("Model", "Model: " + Build.MODEL);
            customEvent.putCustomAttribute("Manufacturer", "Manufacturer: " + Build.MANUFACTURER);
            customEvent.putCustomAttribute("Serial part", "Serial part: " + serialPart);
            customEvent.putCustomAttribute("Device name:", "Device name: " + deviceName);
            Answers.getInstance().logCustom(customEvent);
        }
    }

    /**
     * Logs data from the Add Device screen before validation.
     *
     * @param deviceName         Name of the device
     * @param deviceSerialNumber Serial number of the device
     * @param serialPart         Part of the serial number.
     */
    public static void logNewDeviceBeforeValidation(String deviceName, String deviceSerialNumber, String serialPart) {
        if (BuildConfig.FLAVOR.equals(Constants.CRAFTSMAN_FLAVOUR)) {
            // Sends the raw user input before any check, so empty or malformed values are reported
            // as typed.
            CustomEvent customEvent = new CustomEvent("Device information add dialog before validation");
            customEvent.putCustomAttribute("Serial", "Serial: " + deviceSerialNumber);
            customEvent.putCustomAttribute("Serial part", "Serial part: " + serialPart);
            customEvent.putCustomAttribute("Device name:", "Device name: " + deviceName);
            customEvent.putCustomAttribute("Model", "Model: " + Build.MODEL);
            customEvent.putCustomAttribute("Manufacturer", "Manufacturer: " + Build.MANUFACTURER);
            Answers.getInstance().logCustom(customEvent);
        }
    }

    /**
     * Logs Firmware Version.
     *
     * @param version Firmware version
     */
    public static void logFirmwareVersion(String version) {
        if (BuildConfig.FLAVOR.equals(Constants.CRAFTSMAN_FLAVOUR)) {
            CustomEvent customEvent = new CustomEvent("Device firmware");
            // The version string is passed through unchanged. Null shows as "Firmware: null".
            customEvent.putCustomAttribute("Firmware", "Firmware: " + version);
            customEvent.putCustomAttribute("Model", "Model: " + Build.MODEL);
            customEvent.putCustomAttribute("Manufacturer", "Manufacturer: " + Build.MANUFACTURER);
            Answers.getInstance().logCustom(customEvent);
        }
    }

    /**
     * Logs Hardware version.
     *
     * @param version Hardware version
     */
    public static void logHardwareVersion(String version) {
        if (BuildConfig.FLAVOR.equals(Constants.CRAFTSMAN_FLAVOUR)) {
            CustomEvent customEvent = new CustomEvent("Device hardware");
            customEvent.putCustomAttribute("Hardware", "Hardware: " + version);
            customEvent.putCustomAttribute("Model", "Model: " + Build.MODEL);
            customEvent.putCustomAttribute("Manufacturer", "Manufacturer: " + Build.MANUFACTURER);
            Answers.getInstance().logCustom(customEvent);
        }
    }

    /**
     * @param clientChallenge Hex data
     * @param serverChallenge Hex data
     */
    public static void logValidationData(String clientChallenge, String serverChallenge) {
        // The challenge strings are sent exactly as received, with only a label prefix.
        if (BuildConfig.FLAVOR.equals(Constants.CRAFTSMAN_FLAVOUR)) {
            CustomEvent customEvent = new CustomEvent("Validation data hex data");
            customEvent.putCustomAttribute("clientChallenge", "Client challenge: " + clientChallenge);
            customEvent.putCustomAttribute("serverChallenge", "Server challenge: " + serverChallenge);
            customEvent.putCustomAttribute("Model", "Model: " + Build.MODEL);
            customEvent.putCustomAttribute("Manufacturer", "Manufacturer: " + Build.MANUFACTURER);
            Answers.getInstance().logCustom(customEvent);
        }
    }

    /**
     * @param isValidationConfirmed Whether the validation was successful.
     */
    public static void logValidationConfirmed(String isValidationConfirmed) {
        if (BuildConfig.FLAVOR.equals(Constants.CRAFTSMAN_FLAVOUR)) {
            CustomEvent customEvent = new CustomEvent("Validation data confirmed");
            // The flag is a String, so whatever text the caller passes is reported, e.g.
            // "Validation confirmed: true".
            customEvent.putCustomAttribute("Validation is confirmed", "Validation confirmed: " + isValidationConfirmed);
            customEvent.putCustomAttribute("Model", "Model: " + Build.MODEL);
            customEvent.putCustomAttribute("Manufacturer", "Manufacturer: " + Build.MANUFACTURER);
            Answers.getInstance().logCustom(customEvent);
        }
    }

    /**
     * Logs that a new device has been added
     *
     * @param deviceAdded value reported with the event
     */
    public static void logAddedNewDevice(String deviceAdded) {
        if (BuildConfig.FLAVOR.equals(Constants.CRAFTSMAN_FLAVOUR)) {
            // Event name and attribute key are the same as in logValidationConfirmed. Only the
            // value text ("new device is added ...") tells the two apart.
            CustomEvent customEvent = new CustomEvent("Validation data confirmed");
            customEvent.putCustomAttribute("Validation is confirmed", "new device is added " + deviceAdded);
            customEvent.putCustomAttribute("Model", "Model: " + Build.MODEL);
            customEvent.putCustomAttribute("Manufacturer", "Manufacturer: " + Build.MANUFACTURER);
            Answers.getInstance().logCustom(customEvent);
        }
    }

    /**
     *
     * @param place name of a screen
     */
    public static void logFailOn(String place) {
        if (BuildConfig.FLAVOR.equals(Constants.CRAFTSMAN_FLAVOUR)) {
            CustomEvent customEvent = new CustomEvent("Fail on");
            // The value reads e.g. "Failed on Settings". The caller decides the place text.
            customEvent.putCustomAttribute("Failed on", "Failed on " + place);
            customEvent.putCustomAttribute("Model", "Model: " + Build.MODEL);
            customEvent.putCustomAttribute("Manufacturer", "Manufacturer: " + Build.MANUFACTURER);
            Answers.getInstance().logCustom(customEvent);
        }
    }

    /**
     * Debug logging; does nothing in this build.
     */
    public static void debugMessage(String message, String className, Context mContext) {
    }

    /**
     * Debug logging for read/write events; does nothing in this build.
     */
    public static void debugMessage(String message, String className, Context mContext, BleDevice.ReadWriteListener.ReadWriteEvent rwe) {
    }

}
