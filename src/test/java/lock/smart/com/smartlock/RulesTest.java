package lock.smart.com.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import lock.smart.com.smartlock.activity.MainActivity;
import lock.smart.com.smartlock.helper.Converter;
import lock.smart.com.smartlock.helper.HashComponents;
import lock.smart.com.smartlock.helper.Validators;
import lock.smart.com.smartlock.model.Authentication;
import lock.smart.com.smartlock.storage.SpHelper;

/**
 * The rules the jobs rest on: the app PIN, the serial typed for a new lock, the name a lock
 * advertises and the handshake hash.
 */
public class RulesTest extends AppTestBase {

    /** The PIN is kept masked, both inputs are checked, and a new PIN ends an earlier skip. */
    @Test
    public void pinIsStoredMaskedAndCheckedBeforeComparing() {
        Authentication auth = new Authentication(app);
        SpHelper.setSharedPreferenceBoolean(app, "SKIP_AUTH", true);
        assertFalse(auth.addNewPin("1234", "123"));
        assertEquals("Pin confirm value have minimum 4 digits!", ShadowToast.getTextOfLatestToast());

        String pin = "12345678901234567890"; // longer than the mask
        assertTrue(auth.addNewPin(pin, pin));
        String stored = SpHelper.getSharedPreferenceString(app, "USER_AUTH_KEY", null);
        assertFalse(stored, stored.contains("1234"));
        assertEquals(pin, Validators.decryptPin(stored));
        assertTrue(SpHelper.getSharedPreferenceBoolean(app, "USER_AUTH", false));
        assertFalse(SpHelper.getSharedPreferenceBoolean(app, "SKIP_AUTH", true));

        assertFalse(auth.isPinValid(""));
        assertEquals("Please insert pin data!", ShadowToast.getTextOfLatestToast());
        assertFalse(auth.isPinValid("123"));
        assertEquals("Pin value have minimum 4 digits!", ShadowToast.getTextOfLatestToast());
        assertFalse(auth.isPinValid(pin.substring(0, 18)));
        assertTrue(auth.isPinValid(pin));
    }

    /** Typed into the add dialog the serial shows in dashed groups; only 16 hex pass. */
    @Test
    public void serialIsGroupedWhileTypedAndMustBe16Hex() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.add_new_device).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText serial = dialog.findViewById(R.id.dialog_add_serial);
        ((EditText) dialog.findViewById(R.id.dialog_add_name)).setText("Front door");
        for (char key : "ABCD1234EF56789".toCharArray()) {
            serial.append(String.valueOf(key));
        }
        assertEquals("ABCD-1234-EF56-789", serial.getText().toString());
        dialog.findViewById(R.id.dialog_confirm).performClick();
        assertEquals("Serial number must have 16 hex characters!", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        for (int i = 0; i < 3; i++) {
            serial.getText().delete(serial.length() - 1, serial.length());
        }
        assertEquals("ABCD-1234-EF56", serial.getText().toString());

        assertFalse(Validators.validateDeviceData("ABCD1234EF56789G", "Front door", app));
        assertEquals("Serial number must have 16 hex characters!", ShadowToast.getTextOfLatestToast());
        assertFalse(Validators.validateDeviceData(SERIAL, "", app));
        assertEquals("Please insert lock name!", ShadowToast.getTextOfLatestToast());
    }

    /** A lock is found by the serial's last four characters at the end of its name, any case. */
    @Test
    public void scanMatchesTheSerialsLastFourCharacters() {
        assertTrue(Validators.scanDeviceName("LSL-7890", "7890"));
        assertTrue(Validators.scanDeviceName("lsl-ef56", "EF56"));
        assertFalse(Validators.scanDeviceName("LSL-7891", "7890"));
        assertFalse(Validators.scanDeviceName(null, "7890"));
    }

    /** The lock accepts the app's hash only for its own serial and never its own answer. */
    @Test
    public void lockAcceptsOnlyTheAppsHashForItsSerial() {
        byte[] client = HashComponents.generateClientChallenge();
        byte[] server = HashComponents.generateClientChallenge();
        HashComponents expected = new HashComponents(client, server, Converter.hexStringToByteArray(SERIAL));
        byte[] appHash = new HashComponents(client, server, Converter.hexStringToByteArray(SERIAL)).encrypt(true);
        assertEquals(expected, HashComponents.decrypt(appHash, true));

        byte[] otherSerial = Converter.hexStringToByteArray("ABCD1234EF567891");
        assertNotEquals(expected, HashComponents.decrypt(new HashComponents(client, server, otherSerial).encrypt(true), true));
        assertNull(HashComponents.decrypt(expected.encrypt(false), true));
    }
}
