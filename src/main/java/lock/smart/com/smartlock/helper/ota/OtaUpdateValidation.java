/*
 * Version rules used by OtaUpdate. Each rule parses version strings with the semver library's
 * Version.valueOf and checks the device model, its hardware range, the firmware order and the
 * app's GATT version. A string that is not valid semver makes valueOf throw, and the exception
 * reaches the caller's catch block.
 */
package lock.smart.com.smartlock.helper.ota;

import android.util.Log;

import com.github.zafarkhaja.semver.Version;

import lock.smart.com.smartlock.BuildConfig;
import lock.smart.com.smartlock.model.DeviceStorage;
import lock.smart.com.smartlock.model.ota.DataVersion;
import lock.smart.com.smartlock.model.ota.Update;

class OtaUpdateValidation {
    private static final String TAG = OtaUpdateValidation.class.getSimpleName();

    // Verify information in info.xml
    static boolean validateInfoXml(Update updateData, String hardwareVersion, DeviceStorage device) {

        boolean isHardwareCompatible;
        if (updateData.isDebug() != null && updateData.isDebug()) {
            Log.e(TAG + " validateInfoXml", "Tag <lsl:debug/> exist . OTA update is disabled! ");

            isHardwareCompatible = false;
        } else {
            String deviceHardware = hardwareVersion.replace("H", "");

            isHardwareCompatible = isHardwareVersionCompatible(updateData.getUpdateFiles().getUpdateFile()
                    .getCompatibleWith().getMinHardwareRevision(), updateData.getUpdateFiles().getUpdateFile()
                    .getCompatibleWith().getMaxHardwareRevision(), deviceHardware, updateData.getUpdateFiles().getUpdateFile().getCompatibleWith().getModel(), device);
            if (isHardwareCompatible) {
                Log.i(TAG, "Info.xml Hardware is compatible!");
            } else {
                Log.e(TAG, "Info.xml Hardware is NOT compatible!");
            }
        }

        return isHardwareCompatible;
    }

    // Check if the supported GATT version matches (major and minor) the GATT version required by the firmware update
    static boolean isGATTVersionCompatible(String compatibleVersion) {
        boolean isCompatible = true;
        if (compatibleVersion != null) {
            DataVersion compatibleVersionData = new DataVersion(Version.valueOf(compatibleVersion));
            DataVersion versionCodeData = new DataVersion(Version.valueOf(BuildConfig.GATT_VERSION));

            if (compatibleVersionData.getMajorVersion() != versionCodeData.getMajorVersion() || compatibleVersionData.getMinorVersion() != versionCodeData.getMinorVersion()) {
                isCompatible = false;
            }
        }
        return isCompatible;
    }

    // Check if hardware version is right for selected update
    static boolean isHardwareVersionCompatible(String hardwareMin, String hardwareMax, String deviceHardware, String model, DeviceStorage device) {
        boolean isCompatible = false;

        DataVersion minHardwareVersion = new DataVersion(Version.valueOf(hardwareMin));
        DataVersion maxHardwareVersion = new DataVersion(Version.valueOf(hardwareMax));
        DataVersion deviceHardwareVersion = new DataVersion(Version.valueOf(deviceHardware));

        if (device.getModel().equals(model) && !deviceHardwareVersion.getVersion().lessThan(minHardwareVersion.getVersion())
                && !deviceHardwareVersion.getVersion().greaterThan(maxHardwareVersion.getVersion())) {
            Log.i(TAG, "isHardwareVersionCompatible Hardware compatible");
            isCompatible = true;
        }
        return isCompatible;
    }

    // Check if the new firmware version is higher than the device firmware version or not
    static boolean isFirmwareHigher(String firmwareVersion, String deviceFirmwareVersion, Boolean allowBeta) {
        boolean isHigher = false;
        DataVersion FWVersion = new DataVersion(Version.valueOf(firmwareVersion));
        DataVersion FWDVersion = new DataVersion(Version.valueOf(deviceFirmwareVersion));

        if (allowBeta || FWVersion.getPreRelease() == null || FWVersion.getPreRelease().equals("")) {
            if (FWVersion.compareTo(FWDVersion) > 0) {
                isHigher = true;
            }
            if (!isHigher)
                Log.e(TAG, "isFirmwareHigher Firmware is NOT newer!");
            else
                Log.i(TAG, "isFirmwareHigher Firmware is newer!");
        }

        return isHigher;
    }
}
