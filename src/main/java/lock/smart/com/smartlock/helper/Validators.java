/*
 * Static helpers without shared state: reversible masking of the stored PIN, a foreground check on
 * the running processes, matching scanned lock names against a serial, live dash formatting of the
 * serial field and the add-lock input check that reports problems by toast.
 */
package lock.smart.com.smartlock.helper;

import android.app.ActivityManager;
import android.content.Context;
import android.text.Editable;
import android.util.Base64;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Input checks and small helpers for the PIN, the add-lock dialog and scanning.
 */
public class Validators {

    /**
     * Mask for the stored PIN. It only keeps the PIN from being stored as plain text.
     */
    private static final byte[] PIN_MASK = "smartlock.pin.mask".getBytes(StandardCharsets.UTF_8);

    /**
     * The PIN XOR-ed with PIN_MASK, as Base64. decryptPin reverses it.
     */
    public static String encryptPin(String pin) {
        return Base64.encodeToString(mask(pin.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public static String decryptPin(String encryptedPin) {
        return new String(mask(Base64.decode(encryptedPin, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    private static byte[] mask(byte[] data) {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // The mask repeats for longer input, and XOR-ing twice with the same byte restores it,
            // so mask serves both directions.
            result[i] = (byte) (data[i] ^ PIN_MASK[i % PIN_MASK.length]);
        }
        return result;
    }

    /**
     * True unless a foreground process of the system's running list carries this package.
     */
    public static boolean isAppIsInBackground(Context context) {
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // A null list from getRunningAppProcesses counts as background.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only processes marked IMPORTANCE_FOREGROUND count; a visible but not foreground
                // process still reads as background.
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String pkg : process.pkgList) {
                        if (pkg.equals(context.getPackageName())) {
                            isInBackground = false;
                        }
                    }
                }
            }
        }
        return isInBackground;
    }

    /**
     * A lock advertises "LSL-" and the last four characters of its serial, so it matches when
     * its native name ends with serialPart, ignoring case. Unnamed devices never match.
     */
    public static boolean scanDeviceName(String nativeName, String serialPart) {
        // E.g. "LSL-ef56" matches serialPart "EF56"; the suffix check does not require the "LSL-"
        // prefix.
        return nativeName != null && nativeName.toUpperCase().endsWith(serialPart.toUpperCase());
    }

    /**
     * Shows the serial in groups of four while typing (ABCD-1234-EF56-7890): a dash follows the
     * 4th, 8th and 12th character (put back when typing on after a correction across a dash), and
     * a trailing dash goes when deleting.
     */
    public static void formatSerialInput(Editable s, int lengthBefore) {
        int length = s.length();
        if (length > lengthBefore) {
            // Lengths 4, 9 and 14 are a full group without its dash, e.g. "ABCD" becomes "ABCD-".
            if (length == 4 || length == 9 || length == 14) {
                s.append('-');
            } else if ((length == 5 || length == 10 || length == 15) && s.charAt(length - 1) != '-') {
                // Typing on after a dash was removed: from "ABCD", typing E gives "ABCDE" and the
                // dash goes in before E, giving "ABCD-E".
                s.insert(length - 1, "-");
            }
        } else if (length < lengthBefore && length > 0 && s.charAt(length - 1) == '-') {
            // Deleting E from "ABCD-E" leaves "ABCD-", and the trailing dash is removed too,
            // leaving "ABCD".
            s.delete(length - 1, length);
        }
    }

    /**
     * The name must not be empty and the serial, dashes removed, must be 16 hex characters.
     * The first bad input is reported in a toast.
     */
    public static boolean validateDeviceData(String serial, String name, Context context) {
        if (name.isEmpty()) {
            Boast.makeText(context, "Please insert lock name!", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Dashes are removed anywhere, so "ABCD1234EF567890" without dashes passes, as do
        // lower-case hex letters; the name is checked before this and is not trimmed here.
        if (!serial.replace("-", "").matches("[0-9A-Fa-f]{16}")) {
            Boast.makeText(context, "Serial number must have 16 hex characters!", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
