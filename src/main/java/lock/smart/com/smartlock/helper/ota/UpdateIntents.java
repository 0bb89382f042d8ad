/*
 * Sends OTA status to the app's screens as broadcasts. Each helper builds an implicit Intent with
 * an action from Constants and sends it with sendBroadcast. Its extras use the public key
 * constants below, which receivers must use to read them back.
 */
package lock.smart.com.smartlock.helper.ota;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import lock.smart.com.smartlock.helper.Validators;
import lock.smart.com.smartlock.model.Constants;
import lock.smart.com.smartlock.model.Global;

public class UpdateIntents {
    /**
     * Extra keys shared by these senders and the receivers that read the extras.
     */
    public static final String DEVICE_NAME = "device_name";
    public static final String ERROR_CODE = "errorCode";
    public static final String FIRMWARE_VERSION = "firmware_version";
    public static final String MAC_ADDRESS = "mac_address";
    public static final String OTA_MESSAGE = "ota_message";
    public static final String OTA_RESPONSE = "ota_response";
    public static final String PROGRESS = "progress";
    public static final String UPDATE_SUCCESS = "updateSuccess";

    /**
     * The three package-private helpers send an action with no extras.
     */
    static void showConnectionError(Context context) {
        final Intent intent = new Intent();
        intent.setAction(Constants.OTA_CONNECTION_MESSAGE);
        context.sendBroadcast(intent);
    }

    static void updateNoUpdateIntent(Context context) {
        final Intent intent = new Intent();
        intent.setAction(Constants.OTA_NO_UPDATE_AVAILABLE);
        context.sendBroadcast(intent);
    }

    static void updateButtonIntent(Context context) {
        final Intent intent = new Intent();
        intent.setAction(Constants.OTA_CHANGE_UPDATE_BUTTON);
        context.sendBroadcast(intent);
    }

    /**
     * The message extra is one of the OtaErrorHandling codes passed in by OtaUpdate.
     */
    public static void errorMessageIntent(String message, Context context) {
        final Intent intent = new Intent();
        intent.setAction(Constants.OTA_MESSAGE);
        intent.putExtra(OTA_MESSAGE, message);
        context.sendBroadcast(intent);
    }

    public static void otaFailIntent(String intentMessage, Context context) {
        final Intent intent = new Intent();
        intent.setAction(Constants.OTA_FAIL);
        intent.putExtra(OTA_RESPONSE, intentMessage);

        context.sendBroadcast(intent);
    }

    /**
     * The MAC address lets a receiver tell which lock the progress value belongs to.
     */
    public static void broadcastOtaProgressIntent(double progress, Context context, String macAddress) {
        Intent intent;
        intent = new Intent();
        intent.setAction(Constants.OTA_PROGRESS);
        intent.putExtra(PROGRESS, progress);
        intent.putExtra(MAC_ADDRESS, macAddress);

        context.sendBroadcast(intent);
    }

    /**
     * Broadcasts only while the app is in the foreground, and sets Global.isOtaChecked back to
     * true, after startOta cleared it. In the background nothing is sent and the flag stays false.
     */
    public static void broadcastOtaFinishIntent(boolean updateSuccess, String firmwareVersion, String deviceName, Context context) {
        if (!Validators.isAppIsInBackground(context)) {
            Global.isOtaChecked = true;

            Intent intent = new Intent();
            intent.setAction(Constants.OTA_FINISH);
            intent.putExtra(UPDATE_SUCCESS, updateSuccess);
            intent.putExtra(DEVICE_NAME, deviceName);
            intent.putExtra(FIRMWARE_VERSION, firmwareVersion);
            context.sendBroadcast(intent);
        } else {
            Log.e("OTA finished", "OTA is finished but app is in background...");
        }

    }

    /**
     * Only codes above the drawer_open error code, or exactly -1, are broadcast with the code as
     * an extra; any other code is only logged.
     */
    public static void handleOtaErrorIntent(int errorCode, Context context) {
        if (errorCode > Constants.LockError.drawer_open.errorCode || errorCode == -1) {
            Log.e("OTA error!", " Error has occurred: " + String.valueOf(errorCode));
            final Intent intent = new Intent();
            intent.setAction(Constants.OTA_ERROR_HANDLE);
            intent.putExtra(ERROR_CODE, errorCode);

            context.sendBroadcast(intent);

        } else {
            Log.e("OTA error!", "Error has occurred, but it is lower or equal 0x80. Error: " + errorCode);
        }
    }
}
