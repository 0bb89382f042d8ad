/*
 * Drives MainActivity through each lock job, with StandInLock instances placed in range. It checks
 * three records of the result: Global.savedDevices in memory, the JSON array saved under the
 * DEVICE preference key (read back by saved()), and the rows of the device list. Each test starts
 * its own screen with startMain and adds locks through the real add dialog with addLock. It then
 * taps views inside rows fetched by row(). A lock must be placed in range before the step that has
 * to find it. Rows are fetched again after every tap rather than kept, so each assertion reads the
 * list as it is now.
 */
package lock.smart.com.smartlock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import com.google.gson.Gson;
import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleDeviceState;
import com.idevicesinc.sweetblue.BleManager;
import com.idevicesinc.sweetblue.BleManager.UhOhListener.UhOh;
import com.idevicesinc.sweetblue.BleManager.UhOhListener.UhOhEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import lock.smart.com.smartlock.activity.MainActivity;
import lock.smart.com.smartlock.activity.SettingsActivity;
import lock.smart.com.smartlock.helper.AlertManager;
import lock.smart.com.smartlock.helper.Device;
import lock.smart.com.smartlock.model.Constants;
import lock.smart.com.smartlock.model.DeviceStorage;
import lock.smart.com.smartlock.model.Global;
import lock.smart.com.smartlock.storage.SpHelper;
import standin.StandInLock;

/**
 * The lock jobs on MainActivity's list (add, lock/unlock, reconnect at start, rename, remove,
 * disconnect, settings), the serial's barcode, Bluetooth off/on and the Bluetooth alerts, run
 * against stand-in locks in range.
 */
public class LockJobsTest extends AppTestBase {

    /**
     * Lock name typed into the add dialog, and matched later against the first line of a row's
     * text.
     */
    private static final String NAME = "Front door";
    /**
     * Address of the second lock, used by tests that need two locks in range at once.
     */
    private static final String MAC2 = "C0:FF:EE:00:00:02";
    /**
     * A second 16-character hex serial, so it passes the add dialog's length rule just as SERIAL
     * does.
     */
    private static final String SERIAL2 = "0123456789ABCDEF";

    /**
     * setup() takes the activity through create, start and resume. The idle then gives start-up
     * work time to finish: reconnectSavedLocksAtStart expects the first saved lock to be
     * authenticated as soon as this returns.
     */
    private MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1000);
        return main;
    }

    /** Opens the "add new device" dialog, types the name and, on its hex keyboard, the serial. */
    private Dialog addLock(MainActivity main, String name, String serial) {
        main.findViewById(R.id.add_new_device).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_add_name)).setText(name);
        // The serial field has focus before the keys are read, and the short idle follows it; only
        // after that are the keyboard's keys looked up.
        dialog.findViewById(R.id.dialog_add_serial).requestFocus();
        KeyboardView keyboard = dialog.findViewById(R.id.keyboard_view);
        idle(100);
        // Each character is matched against every key by label. A character with no key is passed
        // over without error, so a bad serial shows up only in the field's text or in the dialog's
        // later check.
        for (char c : serial.toCharArray()) {
            for (Keyboard.Key key : keyboard.getKeyboard().getKeys()) {
                if (String.valueOf(c).equals(String.valueOf(key.label))) {
                    // Key positions are relative to the keyboard's content area, so padding is
                    // added to reach the key's centre. For example, left padding 8, key.x 0 and
                    // width 100 give x = 58.
                    float x = keyboard.getPaddingLeft() + key.x + key.width / 2f;
                    float y = keyboard.getPaddingTop() + key.y + key.height / 2f;
                    // A DOWN and an UP at the same point, 10 ms apart, make one tap on that key.
                    keyboard.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
                    keyboard.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
                }
            }
        }
        // Confirm, then a second of idle so the search and the handshake can finish before the
        // caller asserts. The dialog is returned even if it has closed, so its fields can still be
        // read.
        dialog.findViewById(R.id.dialog_confirm).performClick();
        idle(1000);
        return dialog;
    }

    /**
     * The short idle lets a pending list refresh land first. getChildAt counts only the children
     * on screen, so the position matches the data index only while the list is unscrolled, as it
     * is with one or two locks.
     */
    private static View row(Activity main, int position) {
        idle(100);
        return ((ListView) main.findViewById(R.id.device_list)).getChildAt(position);
    }

    /**
     * Returns the resource id the lock image's drawable was created from, so a state can be
     * compared with an R.drawable constant.
     */
    private static int image(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.device_lock_image)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Defaults to "[]" when nothing is saved, so the caller gets an empty array, never null.
     */
    private DeviceStorage[] saved() {
        return new Gson().fromJson(SpHelper.getSharedPreferenceString(app, "DEVICE", "[]"), DeviceStorage[].class);
    }

    /** True when a showing dialog holds the text. */
    private static boolean shown(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void addLock() {
        // The lock is placed in range before the screen starts, so the add dialog's search can
        // find it.
        StandInLock.placeInRange(new StandInLock(MAC, SERIAL));
        MainActivity main = startMain();
        Dialog dialog = addLock(main, NAME, SERIAL);
        // The field shows the 16 typed characters in dash-separated groups of four. The dashes
        // stay in the field only: the saved serial checked below is plain SERIAL.
        assertEquals("ABCD-1234-EF56-7890", ((EditText) dialog.findViewById(R.id.dialog_add_serial)).getText().toString());

        // The first saved entry holds what the handshake read from the lock: its authenticated
        // flag, firmware, hardware and model.
        DeviceStorage lock = Global.savedDevices.get(0);
        assertTrue(lock.isAuthenticated());
        assertEquals("F1.1.0 H1.0.0 LSL1", lock.getFirmware() + " " + lock.getHardware() + " " + lock.getModel());
        assertEquals(MAC, saved()[0].getMacAddress());
        assertEquals(SERIAL, saved()[0].getSerial());
        View row = row(main, 0);
        // texts() joins a row's text lines, so the name and the battery level appear as two lines.
        assertTrue(texts(row).contains(NAME + "\nBattery: 80%"));
        // A freshly added lock is shown locked.
        assertEquals(R.drawable.lock_locked, image(row));

        // the same serial again: alert, nothing added
        addLock(main, "Back door", SERIAL);
        assertTrue(shown("There is device with that serial number!"));
        // Only the alert is shown; the preference still holds one lock.
        assertEquals(1, saved().length);
    }

    @Test
    public void addLockMistakes() {
        MainActivity main = startMain();
        // An empty name is refused with a toast even though the serial is valid.
        addLock(main, "", SERIAL);
        assertEquals("Please insert lock name!", ShadowToast.getTextOfLatestToast());
        // Eight characters fail the 16-hex-character rule.
        addLock(main, NAME, "ABCD1234");
        assertEquals("Serial number must have 16 hex characters!", ShadowToast.getTextOfLatestToast());

        // no such lock in range
        addLock(main, NAME, SERIAL);
        // The long idle lets the search run to its end before the no-device alert is expected.
        idle(15000);
        assertTrue(shown(main.getString(R.string.error_no_device_with_serial_no)));

        // a lock whose name matches the last 4 characters, but another serial: the handshake fails
        StandInLock.placeInRange(new StandInLock(MAC, "FFFFFFFFFFFF7890"));
        addLock(main, NAME, SERIAL);
        assertTrue(shown(main.getString(R.string.error_authentication_failed)));
        // A failed handshake leaves nothing in memory and nothing in the preference.
        assertTrue(Global.savedDevices.isEmpty());
        assertEquals(0, saved().length);
    }

    @Test
    public void lockAndUnlock() {
        StandInLock lock = new StandInLock(MAC, SERIAL);
        StandInLock.placeInRange(lock);
        MainActivity main = startMain();
        addLock(main, NAME, SERIAL);

        // The first tap on a new lock's image unlocks it; both the lock's state and the row image
        // change.
        row(main, 0).findViewById(R.id.device_lock_image).performClick();
        idle(1000);
        assertFalse(lock.isLocked());
        assertEquals(R.drawable.lock_unlocked, image(row(main, 0)));

        // not authenticated: the tap connects and authenticates again
        row(main, 0).findViewById(R.id.device_thunder).performClick();
        idle(1000);
        // Disconnecting with the thunder button clears the authenticated flag.
        assertFalse(Global.savedDevices.get(0).isAuthenticated());
        row(main, 0).findViewById(R.id.device_lock_image).performClick();
        idle(1000);
        // This tap only reconnects and authenticates: the image stays unlocked, and only the next
        // tap locks.
        assertTrue(Global.savedDevices.get(0).isAuthenticated());
        assertEquals(R.drawable.lock_unlocked, image(row(main, 0)));
        row(main, 0).findViewById(R.id.device_lock_image).performClick();
        idle(1000);
        assertTrue(lock.isLocked());
        assertEquals(R.drawable.lock_locked, image(row(main, 0)));
    }

    @Test
    public void reconnectSavedLocksAtStart() {
        StandInLock.placeInRange(new StandInLock(MAC, SERIAL));
        StandInLock.placeInRange(new StandInLock(MAC2, SERIAL2));
        BleManager manager = BleManager.get(app);
        // Device.addNewDevice saves both locks. Clearing the in-memory list afterwards leaves them
        // only in the preference, so MainActivity has to load them from storage.
        Device.addNewDevice(new DeviceStorage("One", SERIAL, manager.newDevice(MAC)), app);
        Device.addNewDevice(new DeviceStorage("Two", SERIAL2, manager.newDevice(MAC2)), app);
        Global.savedDevices.clear();

        MainActivity main = startMain();
        // Right after start-up only the first lock is authenticated. The second one is only after
        // a further 15 s, so the reconnects do not all finish together.
        assertTrue(Device.isDeviceAuthenticated(MAC));
        assertFalse(Device.isDeviceAuthenticated(MAC2));
        idle(15000);
        assertTrue(Device.isDeviceAuthenticated(MAC2));
        assertEquals(R.drawable.lock_locked, image(row(main, 0)));
        assertEquals(R.drawable.lock_locked, image(row(main, 1)));
    }

    @Test
    public void renameLock() {
        StandInLock.placeInRange(new StandInLock(MAC, SERIAL));
        MainActivity main = startMain();
        addLock(main, NAME, SERIAL);

        row(main, 0).findViewById(R.id.device_rename).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Confirming with the name field still empty gives a toast, and the dialog stays open for
        // the next try.
        dialog.findViewById(R.id.dialog_confirm).performClick();
        assertEquals(main.getString(R.string.error_lock_name_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.dialog_add_name)).setText("Garage");
        dialog.findViewById(R.id.dialog_confirm).performClick();
        // The new name reaches both the saved preference and the row's first line.
        assertEquals("Garage", saved()[0].getName());
        assertTrue(texts(row(main, 0)).startsWith("Garage\n"));
    }

    @Test
    public void removeLock() {
        StandInLock.placeInRange(new StandInLock(MAC, SERIAL));
        MainActivity main = startMain();
        addLock(main, NAME, SERIAL);
        // The device is taken before removal, because its entry in Global.savedDevices goes away
        // with it.
        BleDevice device = Global.savedDevices.get(0).getDevice();

        row(main, 0).findViewById(R.id.device_remove).performClick();
        assertTrue(dialogText().contains(main.getString(R.string.remove_lock_question)));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // Removal also disconnects the lock, and the list and the preference both end up empty.
        assertTrue(device.is(BleDeviceState.DISCONNECTED));
        assertEquals(0, ((ListView) main.findViewById(R.id.device_list)).getCount());
        assertEquals(0, saved().length);
    }

    @Test
    public void disconnectLock() {
        StandInLock.placeInRange(new StandInLock(MAC, SERIAL));
        MainActivity main = startMain();
        addLock(main, NAME, SERIAL);

        row(main, 0).findViewById(R.id.device_thunder).performClick();
        idle(100);
        assertTrue(Global.savedDevices.get(0).getDevice().is(BleDeviceState.DISCONNECTED));
        // After a disconnect the row shows the lock_auth image.
        assertEquals(R.drawable.lock_auth, image(row(main, 0)));
    }

    @Test
    public void lockSettings() {
        StandInLock lock = new StandInLock(MAC, SERIAL);
        StandInLock.placeInRange(lock);
        StandInLock back = new StandInLock(MAC2, SERIAL2);
        StandInLock.placeInRange(back);
        MainActivity main = startMain();
        addLock(main, NAME, SERIAL);
        // A second lock is added after the first, so the last handshake belongs to the second
        // lock.
        addLock(main, "Back door", SERIAL2);

        // the first row's settings hand on the first lock, not the one that authenticated last
        row(main, 0).findViewById(R.id.device_settings).performClick();
        // next() takes the SettingsActivity that the tap started.
        SettingsActivity settings = next(SettingsActivity.class);
        // Both the parcelable extra and Global.tempDevice carry the first lock.
        assertEquals(MAC, ((DeviceStorage) settings.getIntent().getParcelableExtra(SettingsActivity.DEVICE)).getMacAddress());
        assertEquals(MAC, Global.tempDevice.getMacAddress());

        ((Switch) settings.findViewById(R.id.autoConnect)).setChecked(false);
        idle(100);
        assertFalse(saved()[0].isAutoConnected());

        ((Switch) settings.findViewById(R.id.lockInrange)).setChecked(true);
        idle(1000);
        assertTrue(saved()[0].getLockOutOfRange());
        // Turning on lock-out-of-range writes Constants.LOCK_STATE_TIME_UNLOCK_CLOSED to the lock
        // as its state on disconnect.
        assertArrayEquals(Constants.LOCK_STATE_TIME_UNLOCK_CLOSED, lock.lockOnDisconnect());

        ((Switch) settings.findViewById(R.id.unlockinrange)).setChecked(true);
        idle(1000);
        assertTrue(saved()[0].getUnlockInRange());
        // Turning on unlock-in-range unlocks the lock at once, because it is in range.
        assertFalse(lock.isLocked());

        // discovery finding the other lock leaves it alone: its own unlock-in-range is off
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC2)));
        idle(1000);
        // The back lock stays locked, since its own saved settings leave unlock-in-range off.
        assertTrue(back.isLocked());

        // opened again, the screen shows the saved switches
        row(main, 0).findViewById(R.id.device_settings).performClick();
        settings = next(SettingsActivity.class);
        // Each switch shows the value saved above, not a default.
        assertFalse(((Switch) settings.findViewById(R.id.autoConnect)).isChecked());
        assertTrue(((Switch) settings.findViewById(R.id.lockInrange)).isChecked());
        assertTrue(((Switch) settings.findViewById(R.id.unlockinrange)).isChecked());
    }

    @Test
    public void scanSerialBarcode() {
        MainActivity main = startMain();
        main.findViewById(R.id.add_new_device).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The barcode button starts the scanner for a result; the request code is taken as the app
        // sends it.
        dialog.findViewById(R.id.dialog_barcode_scanner).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        assertEquals(49374, scan.requestCode);
        // A result with SCAN_RESULT fills the serial field of the dialog that is still open.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", SERIAL));
        assertEquals(SERIAL, ((EditText) dialog.findViewById(R.id.dialog_add_serial)).getText().toString());

        // no scanner app: a toast and the scanner's store page (a browser is installed)
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        // An activity that handles https VIEW intents is registered, so the store-page intent
        // resolves and gets started.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        dialog.findViewById(R.id.dialog_barcode_scanner).performClick();
        assertEquals(main.getString(R.string.error_barcode_scanner_required), ShadowToast.getTextOfLatestToast());
        // The page opened names the scanner's package id.
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().contains("id=com.google.zxing.client.android"));
    }

    /** Android changes the adapter's state and broadcasts each step. */
    private void bluetooth(int... states) {
        for (int state : states) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(state);
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
            idle(100);
        }
    }

    /** Job 19: the radio going off drops the lock; with it on again a tap reconnects, the next unlocks. */
    @Test
    public void bluetoothOffAndOn() {
        StandInLock lock = new StandInLock(MAC, SERIAL);
        StandInLock.placeInRange(lock);
        MainActivity main = startMain();
        addLock(main, NAME, SERIAL);
        View screen = main.findViewById(R.id.device_container);

        // Off is reached through TURNING_OFF, in the order Android sends them.
        bluetooth(BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF);
        // The Bluetooth-off text comes before the lock's name, and the add button is hidden.
        assertTrue(texts(screen).startsWith(main.getString(R.string.bluetooth_is_off) + "\n" + NAME));
        assertEquals(View.GONE, main.findViewById(R.id.add_new_device).getVisibility());

        bluetooth(BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON);
        // When the radio is back on, the alert is hidden and the add button returns.
        assertEquals(View.GONE, main.findViewById(R.id.alert_container).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.add_new_device).getVisibility());
        // The row has lost its battery line, since the lock is no longer connected.
        assertFalse(texts(row(main, 0)).contains("Battery"));
        // The first tap only reconnects and authenticates; the second one unlocks.
        row(main, 0).findViewById(R.id.device_lock_image).performClick();
        idle(1000);
        assertTrue(Global.savedDevices.get(0).isAuthenticated());
        assertTrue(texts(row(main, 0)).startsWith(NAME + "\nBattery: 80%"));
        row(main, 0).findViewById(R.id.device_lock_image).performClick();
        idle(1000);
        assertFalse(lock.isLocked());
        assertEquals(R.drawable.lock_unlocked, image(row(main, 0)));
    }

    @Test
    public void bluetoothTroubleAlerts() {
        StandInLock.placeInRange(new StandInLock(MAC, SERIAL));
        MainActivity main = startMain();
        addLock(main, NAME, SERIAL);
        BleDevice device = Global.savedDevices.get(0).getDevice();

        // The UhOh event is passed straight to a new AlertManager, without going through
        // BleManager.
        new AlertManager(main, BleManager.get(main)).onEvent(new UhOhEvent(UhOh.ADAPTER_NOT_RESPONDING));
        assertTrue(dialogText().contains(main.getString(R.string.uhoh_message_nuke)));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(device.is(BleDeviceState.DISCONNECTED));

        // With the BLE feature switched off, a newly started MainActivity shows the not-supported
        // alert. main is used here only to look up the string.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        startMain();
        assertTrue(shown(main.getString(R.string.ble_not_supported)));
    }
}
