/*
 * Checks PIN input, shows a short Boast message for each rejection, and keeps PIN state in shared
 * preferences: the encrypted PIN under USER_AUTH_KEY plus the USER_AUTH and SKIP_AUTH flags.
 * addNewPin must store a key before isPinValid has anything to compare against, while removePin
 * and onSkipPress only clear USER_AUTH and leave SKIP_AUTH as it was. The two layout helpers hide
 * or show a toolbar and a container together.
 */
package lock.smart.com.smartlock.model;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import lock.smart.com.smartlock.helper.Boast;
import lock.smart.com.smartlock.helper.Validators;
import lock.smart.com.smartlock.storage.SpHelper;

public class Authentication {

    private Context mContext;

    public Authentication(Context context) {
        mContext = context;
    }

    /**
     * Both strings must be non-null, since isEmpty is called on them. Checks run in order and only
     * the first failure is reported; e.g. "1234" and "1243" pass both length checks and stop at
     * the mismatch message, returning false. Only length is checked, not whether the characters
     * are digits.
     */
    public boolean addNewPin(String pinValue, String pinValueConfirm) {
        boolean isAdded = false;
        if (!pinValue.isEmpty() && !pinValueConfirm.isEmpty()) {

            if (pinValue.length() < 4) {
                Boast.makeText(mContext, "Pin value have minimum 4 digits!", Toast.LENGTH_SHORT).show();
            } else if (pinValueConfirm.length() < 4) {
                Boast.makeText(mContext, "Pin confirm value have minimum 4 digits!", Toast.LENGTH_SHORT).show();
            } else if (!pinValue.equals(pinValueConfirm)) {
                Boast.makeText(mContext, "Pin confirm value do not match!", Toast.LENGTH_SHORT).show();
            } else if (pinValue.equals(pinValueConfirm)) {
                isAdded = true;
                // Only the output of Validators.encryptPin is stored; setting SKIP_AUTH to false
                // here means a newly set PIN undoes an earlier skip.
                SpHelper.setSharedPreferenceString(mContext, "USER_AUTH_KEY", Validators.encryptPin(pinValue));
                SpHelper.setSharedPreferenceBoolean(mContext, "USER_AUTH", true);
                SpHelper.setSharedPreferenceBoolean(mContext, "SKIP_AUTH", false);
            }
        } else {
            Boast.makeText(mContext, "Please insert pin data!", Toast.LENGTH_SHORT).show();
        }
        return isAdded;
    }

    public boolean isPinValid(String pinValue) {
        boolean isValid = false;
        if (pinValue.isEmpty()) {
            Boast.makeText(mContext, "Please insert pin data!", Toast.LENGTH_SHORT).show();
        } else if (pinValue.length() < 4) {
            Boast.makeText(mContext, "Pin value have minimum 4 digits!", Toast.LENGTH_SHORT).show();
        } else {
            // With no PIN saved, the null default is what reaches decryptPin, so this path expects
            // addNewPin to have succeeded first.
            String pin = SpHelper.getSharedPreferenceString(mContext, "USER_AUTH_KEY", null);
            String decryptPin = Validators.decryptPin(pin);
            // The stored value is decrypted and compared with the entered text exactly; the
            // entered PIN is never encrypted for the check.
            if (decryptPin.equals(pinValue)) {
                isValid = true;
            } else {
                Boast.makeText(mContext, "Pin value is not correct!", Toast.LENGTH_SHORT).show();
            }
        }
        return isValid;
    }

    public void onSkipPress() {
        // Only USER_AUTH is cleared; any stored key and SKIP_AUTH stay as they were.
        SpHelper.setSharedPreferenceBoolean(mContext, "USER_AUTH", false);
    }

    public void hideOtherLayouts(Toolbar toolbar, RelativeLayout deviceContainer) {
        toolbar.setVisibility(View.GONE);
        deviceContainer.setVisibility(View.GONE);
    }

    public void showOtherLayouts(Toolbar toolbar, RelativeLayout deviceContainer) {
        toolbar.setVisibility(View.VISIBLE);
        deviceContainer.setVisibility(View.VISIBLE);
    }

    public void removePin() {
        // After this, isPinValid has no stored key to compare against until addNewPin runs again.
        SpHelper.removeKey(mContext, "USER_AUTH_KEY");
        SpHelper.setSharedPreferenceBoolean(mContext, "USER_AUTH", false);
    }
}
