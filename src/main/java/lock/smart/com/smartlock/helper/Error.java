/*
 * Turns a numeric lock error code into a title and a message string resource and shows them in an
 * alert. The code is resolved through Constants.LockError.getError to an enum constant, a switch
 * picks the string pair, and Alerts.showAlert displays it with the given context; constants
 * without a case of their own are only logged.
 */
package lock.smart.com.smartlock.helper;

import android.content.Context;
import android.util.Log;

import lock.smart.com.smartlock.R;
import lock.smart.com.smartlock.model.Constants;

public class Error {

    public static void showErrorMessage(int errorCode, Context ctx) {
        // Both ids start at 0 and every case that breaks out of the switch sets them, so getString
        // is only reached with real resource ids.
        int title = 0;
        int text = 0;
        switch (Constants.LockError.getError(errorCode)) {
            case not_authenticated:
                title = R.string.error_not_authenticated;
                text = R.string.error_gatt_char_requires_auth;
                break;
            case drawer_open:
                title = R.string.error_drawer_open;
                text = R.string.error_lock_operation_in_progress_msg;
                break;
            case lock_was_in_wrong_state:
                title = R.string.error_authentication_failed;
                text = R.string.error_authentication_failed;
                break;
            case operation_in_progress:
                title = R.string.error_operation_in_progress;
                text = R.string.error_lock_operation_in_progress_msg;
                break;
            case lock_jammed:
                title = R.string.error_lock_jammed;
                text = R.string.error_lock_jammed_msg;
                break;
            // Several cases, this one among them, use one string for both title and text, so the
            // alert shows the same wording twice.
            case invalid_value:
                title = R.string.error_invalid_value;
                text = R.string.error_invalid_value;
                break;
            case battery_too_low:
                title = R.string.error_low_battery;
                text = R.string.error_low_battery;
                break;
            case authentication_limit_reached:
                title = R.string.error_auth_limit_reached;
                text = R.string.error_auth_limit_reached_msg;
                break;
            case no_challenge:
                title = R.string.error_no_challenge;
                text = R.string.error_no_challenge_msg;
                break;
            case incorrect_length:
                title = R.string.error_gatt_incorrect_length;
                text = R.string.error_gatt_incorrect_length_msg;
                break;
            case authentication_failed:
                title = R.string.error_authentication_failed;
                text = R.string.error_auth_failed_msg;
                break;
            case unknown:
                title = R.string.error;
                text = R.string.error_unknown;
                break;
            case ota_hash_fail:
                title = R.string.error_ota_hash_fail;
                text = R.string.error_ota_hash_fail;
                break;
            case ota_unknown_state:
                title = R.string.error_unknown_state;
                text = R.string.error_unknown_state;
                break;
            // Shares the unknown-state strings with ota_unknown_state.
            case ota_already_started:
                title = R.string.error_unknown_state;
                text = R.string.error_unknown_state;
                break;
            default:
                // Constants without a case of their own end up here: the enum's code is logged as
                // two upper-case hex digits (for example 10 logs as 0A), and no alert is shown.
                Log.w("Lock error result", String.format("%02X", Constants.LockError.getError(errorCode).errorCode));
                return;
        }
        Alerts.showAlert(ctx.getString(title), ctx.getString(text), ctx);
    }
}
