/*
 * Maps an OTA update status string to a pair of title and message string resources, then shows
 * them in an alert. Each listed constant selects a fixed pair, and any other value falls through
 * to a generic error pair. Per case, a flag records whether the message resource is formatted with
 * the company name from Constants, so the text is built only after the switch has run.
 */
package lock.smart.com.smartlock.helper.ota;

import android.content.Context;

import lock.smart.com.smartlock.R;
import lock.smart.com.smartlock.helper.Alerts;
import lock.smart.com.smartlock.model.Constants;

/**
 * All of the status constants that are seen during the process
 * of performing an OTA update. Takes in one of the constants
 * and shows the correct error message. Note that some constants
 * do not have unique error messages.
 * This also handles the `Battery low` situation before the update is
 * performed
 */
public class OtaErrorHandling {

    /**
     * Only BATTERY_LEVEL and LOCK_UPDATE_ERROR_VERIFYING_FIRMWARE are public, so only these two
     * can be referenced from outside this package.
     */
    public static final String BATTERY_LEVEL = "BATTERY_LEVEL";
    static final String LOCK_UPDATE_ERROR_PARSING_UPDATE = "LOCK_UPDATE_ERROR_PARSING_UPDATE";
    static final String LOCK_UPDATE_ERROR_VERIFYING_UPDATE = "LOCK_UPDATE_ERROR_VERIFYING_UPDATE";
    static final String LOCK_UPDATE_ERROR_COULD_NOT_READ_FILE = "LOCK_UPDATE_ERROR_COULD_NOT_READ_FILE";
    public static final String LOCK_UPDATE_ERROR_VERIFYING_FIRMWARE = "LOCK_UPDATE_ERROR_VERIFYING_FIRMWARE";
    static final String LOCK_UPDATE_ERROR_NOT_COMPATIBLE_WITH_APP = "LOCK_UPDATE_ERROR_NOT_COMPATIBLE_WITH_APP";
    static final String LOCK_UPDATE_ERROR_NOT_COMPATIBLE_WITH_HARDWARE = "LOCK_UPDATE_ERROR_NOT_COMPATIBLE_WITH_HARDWARE";


    /**
     * The error must not be null, because a switch on a null String throws a NullPointerException
     * before any alert is shown.
     */
    public static void HandleError(String error, Context context) {
        boolean usesPlaceholder = false;
        int title;
        int message;

        // For example, LOCK_UPDATE_ERROR_PARSING_UPDATE sets the flag, so its message is formatted
        // with the company name, while BATTERY_LEVEL leaves the flag false and its message is read
        // as is.
        switch (error) {
            case BATTERY_LEVEL:
                title = R.string.error_low_battery;
                message = R.string.error_low_battery_ota_update_msg;
                break;

            case LOCK_UPDATE_ERROR_PARSING_UPDATE:
                usesPlaceholder = true;
                title = R.string.error_feed_parse;
                message = R.string.error_performing_ota_update_bad_info;
                break;

            case LOCK_UPDATE_ERROR_VERIFYING_UPDATE:
                usesPlaceholder = true;
                title = R.string.error_update_verification;
                message = R.string.error_performing_ota_update;
                break;

            case LOCK_UPDATE_ERROR_COULD_NOT_READ_FILE:
                usesPlaceholder = true;
                title = R.string.error_bad_file;
                message = R.string.error_performing_ota_update_bad_file;
                break;


            case LOCK_UPDATE_ERROR_VERIFYING_FIRMWARE:
                usesPlaceholder = true;
                title = R.string.error_firmware_verification;
                message = R.string.error_firmware_validation_msg;
                break;

            case LOCK_UPDATE_ERROR_NOT_COMPATIBLE_WITH_APP:
                title = R.string.error;
                message = R.string.error_update_not_compatible;
                break;

            // This case is shown under the update title with the no-update-available message
            // rather than under an error title.
            case LOCK_UPDATE_ERROR_NOT_COMPATIBLE_WITH_HARDWARE:
                title = R.string.update;
                message = R.string.no_update_available;
                break;

            // Any unlisted or unexpected status ends here, with the generic error title and the
            // formatted OTA failure message.
            default:
                usesPlaceholder = true;
                title = R.string.error;
                message = R.string.error_performing_ota_update;
                break;
        }

        // Some messages take the company name as a format argument
        String messageText = usesPlaceholder
                ? context.getString(message, Constants.getCompanyName())
                : context.getString(message);
        // The title is always read without format arguments; only the message can take the company
        // name.
        Alerts.showAlert(context.getString(title), messageText, context);
    }

}
