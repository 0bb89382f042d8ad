/*
 * Checks rules that the job tests rely on but do not isolate. First, the PIN checks in
 * Authentication and on the main screen's PIN login. Second, the dash grouping in the add dialog's
 * serial field after a character is deleted.
 */
package lock.smart.com.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import lock.smart.com.smartlock.activity.MainActivity;
import lock.smart.com.smartlock.model.Authentication;
import lock.smart.com.smartlock.storage.SpHelper;

/**
 * The rules the jobs rest on that no job's test shows: the app PIN's checks and the serial's
 * groups in the add dialog.
 */
public class RulesTest extends AppTestBase {

    /** A short confirm PIN is refused, a new PIN ends an earlier skip, login refuses empty and short input. */
    @Test
    public void pinIsCheckedBeforeItIsSetOrCompared() {
        Authentication auth = new Authentication(app);
        // SKIP_AUTH is set to true first, so that its clearing by addNewPin can be seen.
        SpHelper.setSharedPreferenceBoolean(app, "SKIP_AUTH", true);
        assertFalse(auth.addNewPin("1234", "123"));
        assertEquals("Pin confirm value have minimum 4 digits!", ShadowToast.getTextOfLatestToast());
        assertTrue(auth.addNewPin("1234", "1234"));
        // The default passed here is true, so reading false proves the value was written.
        assertFalse(SpHelper.getSharedPreferenceBoolean(app, "SKIP_AUTH", true));

        // A PIN is now set, so the main screen opens at its PIN login.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText pin = main.findViewById(R.id.et_new_pin);
        main.findViewById(R.id.button_confirm_new_pin).performClick();
        assertEquals("Please insert pin data!", ShadowToast.getTextOfLatestToast());
        pin.setText("123");
        main.findViewById(R.id.button_confirm_new_pin).performClick();
        assertEquals("Pin value have minimum 4 digits!", ShadowToast.getTextOfLatestToast());
    }

    /** A trailing dash goes with the deleted character; typing on after that keeps groups of four. */
    @Test
    public void serialKeepsItsGroupsAfterACorrection() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.add_new_device).performClick();
        EditText serial = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_add_serial);
        type(serial, "ABCD1");
        assertEquals("ABCD-1", serial.getText().toString());
        // Deleting the final "1" also drops the dash before it, leaving just the first group.
        serial.getText().delete(serial.length() - 1, serial.length());
        assertEquals("ABCD", serial.getText().toString());
        // Typing on gives "ABCD-1234-EF56-7890", with no doubled or missing dash.
        type(serial, "1234EF567890");
        assertEquals("ABCD-1234-EF56-7890", serial.getText().toString());
    }

    /**
     * Appends one character at a time, so the field's text handling runs on each keystroke as it
     * would for typing.
     */
    private static void type(EditText field, String keys) {
        for (char key : keys.toCharArray()) {
            field.append(String.valueOf(key));
        }
    }
}
