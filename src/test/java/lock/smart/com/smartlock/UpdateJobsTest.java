/*
 * Drives the app's main and settings screens under Robolectric against RSS feeds and zip archives
 * written under FEED_ROOT/device_updates. Each test builds MainActivity, adds a lock through its
 * add dialog with add(), and opens that row's settings screen with settings(). It then presses
 * buttons with raw touch events and uses waitFor until a dialog text, a button label or a view's
 * visibility shows the result. item() and feed() write the feeds and zip() the archives.
 * emptyFeeds clears these before every test so none carries over. Results are read back from
 * dialogs, the notes web view, Global.savedDevices and the "DEVICE" preference.
 */
package lock.smart.com.smartlock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lock.smart.com.smartlock.activity.MainActivity;
import lock.smart.com.smartlock.activity.SettingsActivity;
import lock.smart.com.smartlock.gatt.Ota;
import lock.smart.com.smartlock.helper.ota.FileHelper;
import lock.smart.com.smartlock.helper.ota.OtaUpdate;
import lock.smart.com.smartlock.helper.ota.UpdateIntents;
import lock.smart.com.smartlock.model.Constants;
import lock.smart.com.smartlock.model.DeviceStorage;
import lock.smart.com.smartlock.model.Global;
import lock.smart.com.smartlock.storage.SpHelper;
import standin.StandInLock;

/**
 * Jobs 12-15 and 21: checking for, offering and installing lock firmware updates, against the
 * stand-in update server and a stand-in lock added through the app's own add dialog.
 */
public class UpdateJobsTest extends AppTestBase {

    /**
     * A template for info.xml inside an archive. The %s slot takes extra tags, such as
     * "<lsl:debug/>", or the empty string for a plain release.
     */
    private static final String INFO = "<lsl:update xmlns:lsl=\"urn:lsl\"><lsl:updateFiles><lsl:updateFile>"
            + "<lsl:compatibleWith><lsl:model>LSL1</lsl:model><lsl:minHardwareRevision>1.0.0</lsl:minHardwareRevision>"
            + "<lsl:maxHardwareRevision>1.9.9</lsl:maxHardwareRevision></lsl:compatibleWith></lsl:updateFile>"
            + "</lsl:updateFiles>%s</lsl:update>";

    @Before
    public void emptyFeeds() {
        // listFiles gives null while the folder does not exist yet, which the loop condition
        // allows. Only files are removed, and the folder stays.
        File[] files = new File(FEED_ROOT, "device_updates").listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }

    /**
     * Job 12: a tap on "check for updates" shows a newer item's notes, or "No update available";
     * a feed the server does not have shows an error. The screen is paused and resumed first.
     */
    @Test
    public void checkForUpdate() throws IOException {
        // Row 0 is the lock just added, the only one in the list.
        SettingsActivity settings = settings(add(main(), MAC, SERIAL), 0);
        Button check = settings.findViewById(R.id.check_for_updates);
        pauseAndResume(settings);
        tap(check);
        // emptyFeeds removed lsl.xml, so the check fails with the error dialog and the check
        // button stays visible.
        waitFor(() -> shows("Update information error"));
        assertTrue(visible(settings, R.id.check_for_updates));

        // This lock is not offered the 1.1.0 item, but it is offered the 1.2.0 item below, which
        // is otherwise identical.
        feed("lsl.xml", item("1.1.0", "LSL1", "1.0.0", "1.9.9", "1.1.0", "a"));
        tap(check);
        waitFor(() -> check.getText().toString().equals("No update available"));

        idle(2000);
        feed("lsl.xml", item("1.2.0", "LSL1", "1.0.0", "1.9.9", "1.1.0", "a"));
        tap(check);
        waitFor(() -> visible(settings, R.id.download_and_install));
        // The notes are the "Update available: <version><br/>" header followed by the item's
        // description, which item() writes as "<p>Notes version</p>".
        assertTrue(notes(settings).contains("Update available: 1.2.0<br/><p>Notes 1.2.0</p>"));
        // The check button and download_and_install replace each other on screen.
        assertFalse(visible(settings, R.id.check_for_updates));
    }

    /** Job 13: the long press dialog saves the version-check toggle and checks the debug and beta feeds. */
    @Test
    public void longPressDialog() throws IOException {
        SettingsActivity settings = settings(add(main(), MAC, SERIAL), 0);
        Button check = settings.findViewById(R.id.check_for_updates);
        feed("lsl.xml", item("1.2.0", "LSL1", "1.0.0", "1.9.9", "1.1.0", "a"));
        // The debug feed holds only 1.1.0, so the debug check below ends in "No update available".
        feed("lsl-debug-b0.xml", item("1.1.0", "LSL1", "1.0.0", "1.9.9", "1.1.0", "a"));
        // The button is held down, with no release, until the long-press dialog shows. See
        // longPress.
        Dialog dialog = longPress(check);
        TextView toggle = dialog.findViewById(R.id.button_disable_version_checking);
        toggle.performClick();
        // Each click flips the flag in the saved "DEVICE" JSON at once, and the label then names
        // the opposite action.
        assertTrue(saved().isDisableFirmwareVersionChecking());
        assertEquals("Enable firmware version checking", toggle.getText().toString());
        toggle.performClick();
        assertFalse(saved().isDisableFirmwareVersionChecking());

        dialog.findViewById(R.id.button_debug_update).performClick();
        confirm("Debug update");
        waitFor(() -> check.getText().toString().equals("No update available"));

        idle(2000);
        longPress(check).findViewById(R.id.button_beta_update).performClick();
        confirm("Beta update");
        // No lsl-beta.xml exists yet, so the beta check fails with the error dialog.
        waitFor(() -> shows("Update information error"));

        feed("lsl-beta.xml", item("1.2.0-beta.1", "LSL1", "1.0.0", "1.9.9", "1.1.0", "a"));
        longPress(check).findViewById(R.id.button_beta_update).performClick();
        confirm("Beta update");
        waitFor(() -> visible(settings, R.id.download_and_install));
        assertTrue(notes(settings).contains("Update available: 1.2.0-beta.1"));
    }

    /**
     * Job 14: a low battery stops the install; otherwise the archive is downloaded, unzipped and
     * checked, and the unsigned one ends in the verification error. Behind that check the app's
     * Ota sends the unzipped image (a tail of 2 bytes after its 4-byte words) to the lock, which
     * restarts into the new firmware and is reconnected; the app reports the update.
     */
    @Test
    public void installUpdate() throws IOException {
        StandInLock weak = new StandInLock(MAC, SERIAL);
        // A battery level of 5 makes the install press end in the low-battery dialog.
        weak.setBatteryLevel(5);
        StandInLock.placeInRange(weak);
        MainActivity main = add(main(), MAC, SERIAL);
        feed("lsl.xml", item("1.2.0", "LSL1", "1.0.0", "1.9.9", "1.1.0", "lsl1-1.2.0"));
        // 50 bytes is twelve 4-byte words plus a 2-byte tail.
        byte[] image = new byte[50];
        for (int i = 0; i < image.length; i++) {
            // The byte cast wraps the value. For example, i = 40 gives 280, which is stored as 24.
            image[i] = (byte) (i * 7);
        }
        // The empty slot makes this a plain release archive. zip() adds no signature.
        zip("lsl1-1.2.0", String.format(INFO, ""), image);
        install(settings(main, 0));
        waitFor(() -> shows("The lock battery is too low to install an update."));

        // A second lock becomes row 1. Its firmware "F1.2.0" is the version the finish message
        // must name.
        String mac = "C0:FF:EE:00:00:02";
        StandInLock lock = new StandInLock(mac, "00001111EEEEBEEF");
        lock.setFirmware("F1.2.0");
        StandInLock.placeInRange(lock);
        // The dialog is given the serial with dashes, while the lock holds "00001111EEEEBEEF".
        SettingsActivity settings = settings(add(main, mac, "0000-1111-EEEE-BEEF"), 1);
        install(settings);
        // The archive is unsigned, so verification stops the install. installedImage stays null
        // because nothing reached the lock.
        waitFor(() -> shows("Update verification failed"));
        assertTrue(visible(settings, R.id.check_for_updates));
        assertNull(lock.installedImage());

        // Reads back the downloaded archive to prove that unzipping returns the original 50 bytes.
        byte[] unzipped = FileHelper.getOtaFile(true, settings, "device_updates/lsl1-1.2.0.zip");
        assertArrayEquals(image, unzipped);
        // Starts Ota directly with row 1's saved device and the first item OtaUpdate parsed, to
        // reach the transfer that the failed verification blocked.
        new Ota(Global.savedDevices.get(1), unzipped, settings,
                OtaUpdate.getOtaMetaData().getChannel().getItem().get(0)).startWithOtaUpdate();
        waitFor(() -> lock.installedImage() != null);
        assertArrayEquals(image, lock.installedImage());
        // The label reads 100 once the whole image, tail included, has been sent.
        assertEquals("Progress: 100", ((TextView) settings.findViewById(R.id.progress_label)).getText().toString());
        // Gives the lock's restart, the reconnect and the finish broadcast time to run.
        idle(5000);
        assertTrue(shows("Door was updated to firmware F1.2.0."));
    }

    /** Job 15: connecting a lock with a newer item in the feed offers it; "View info" opens it. */
    @Test
    public void updateOfferedAfterConnecting() throws IOException {
        // The feed must exist before adding, because the offer follows the connection.
        feed("lsl.xml", item("1.2.0", "LSL1", "1.0.0", "1.9.9", "1.1.0", "a"));
        add(main(), MAC, SERIAL);
        waitFor(() -> dialogText().contains("A firmware update is available for Door."));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted start, so next() finds the settings screen the positive button opened.
        idle(0);
        SettingsActivity settings = next(SettingsActivity.class);
        assertTrue(visible(settings, R.id.download_and_install));
        waitFor(() -> notes(settings).contains("Update available: 1.2.0<br/><p>Notes 1.2.0</p>"));

        // left and come back to: the progress of the update is still taken in, once
        Instrumentation host = ShadowInstrumentation.getInstrumentation();
        host.callActivityOnPause(settings);
        host.callActivityOnStop(settings);
        host.callActivityOnRestart(settings);
        host.callActivityOnStart(settings);
        host.callActivityOnResume(settings);
        // Exactly one receiver: going through restart and resume must not register a second
        // PROGRESS receiver.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("lock.smart.com.smartlock.PROGRESS")).size());
    }

    /** Job 21: the update broadcasts show their alerts on any screen; low error codes show none. */
    @Test
    public void updateResultsShownAnywhere() {
        MainActivity main = main();
        pauseAndResume(main);
        UpdateIntents.broadcastOtaFinishIntent(true, "F1.2.0", "Door", main);
        assertTrue(shown().contains("Door was updated to firmware F1.2.0."));
        UpdateIntents.broadcastOtaFinishIntent(false, "F1.1.0", "Door", main);
        assertTrue(shown().contains("Door could not be updated. Please try again."));
        UpdateIntents.otaFailIntent("FAILED", main);
        assertTrue(shown().contains("The update failed. Please try again."));
        UpdateIntents.otaFailIntent("LOCK_IS_NOT_CONNECTED", main);
        assertTrue(shown().contains("The lock is not connected."));
        UpdateIntents.handleOtaErrorIntent(Constants.LockError.ota_hash_fail.errorCode, main);
        assertTrue(shown().contains("Update hash check failed"));
        UpdateIntents.errorMessageIntent("LOCK_UPDATE_ERROR_VERIFYING_FIRMWARE", main);
        assertTrue(shown().contains("The firmware on the lock could not be verified"));
        // The bare action with no extras is enough to show the no-internet alert.
        main.sendBroadcast(new Intent("lock.smart.com.smartlock.OTA_CONNECTION_MESSAGE"));
        assertTrue(shown().contains("No internet connection."));

        // The dialog count is taken before, so that after the drawer_open code is handled and the
        // looper idles, the count shows no new dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        UpdateIntents.handleOtaErrorIntent(Constants.LockError.drawer_open.errorCode, main);
        idle(0);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    /**
     * The feed rules: hardware model and range (both ends inclusive), a strictly higher release
     * version (pre-releases only on the beta feed) unless version checking is disabled, the app's
     * GATT major.minor, and a readable info.xml without the debug tag.
     */
    @Test
    public void feedSelectionRules() throws IOException {
        SettingsActivity settings = settings(add(main(), MAC, SERIAL), 0);
        Button check = settings.findViewById(R.id.check_for_updates);
        // Each item breaks one rule: model LSL2, a minimum of 1.0.1, a range of 0.1.0–0.9.9, a
        // pre-release on the release feed, and 1.1.0 that is not higher. So nothing is offered.
        // The first minimum and the last item's maximum of 1.0.0 together bound this lock's
        // hardware revision to 1.0.0.
        feed("lsl.xml", item("1.2.0", "LSL2", "1.0.0", "1.9.9", "1.1.0", "a"),
                item("1.2.0", "LSL1", "1.0.1", "1.9.9", "1.1.0", "a"),
                item("1.2.0", "LSL1", "0.1.0", "0.9.9", "1.1.0", "a"),
                item("1.2.0-beta.1", "LSL1", "1.0.0", "1.9.9", "1.1.0", "a"),
                item("1.1.0", "LSL1", "1.0.0", "1.9.9", "1.1.0", "a"));
        tap(check);
        waitFor(() -> check.getText().toString().equals("No update available"));

        idle(2000);
        // GATT 1.2.0 gives the incompatibility dialog, while every item accepted in these tests
        // carries 1.1.0.
        feed("lsl.xml", item("1.2.0", "LSL1", "1.0.0", "1.9.9", "1.2.0", "a"));
        tap(check);
        waitFor(() -> shows("not compatible with this version of the app"));

        feed("lsl.xml", item("1.2.0", "LSL1", "1.0.0", "1.9.9", "1.1.0", "debug"));
        // The archive downloads, but the debug tag in its info.xml turns the result into "No
        // update available".
        zip("debug", String.format(INFO, "<lsl:debug/>"), new byte[8]);
        install(settings);
        waitFor(() -> shows("No update available"));

        feed("lsl.xml", item("1.2.0", "LSL1", "1.0.0", "1.9.9", "1.1.0", "broken"));
        // An unclosed root element makes info.xml unreadable, which gives "Bad update file".
        zip("broken", "<lsl:update>", new byte[8]);
        install(settings);
        waitFor(() -> shows("Bad update file"));
        assertTrue(visible(settings, R.id.check_for_updates));

        Dialog dialog = longPress(check);
        // With version checking off, 1.0.0 is offered even though it is not higher. Its range
        // ending at 1.0.0 also tests the inclusive upper end.
        dialog.findViewById(R.id.button_disable_version_checking).performClick();
        dialog.dismiss();
        feed("lsl.xml", item("1.0.0", "LSL1", "0.9.0", "1.0.0", "1.1.0", "a"));
        tap(check);
        waitFor(() -> visible(settings, R.id.download_and_install));
        assertTrue(notes(settings).contains("Update available: 1.0.0"));
    }

    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Adds the lock through MainActivity's add dialog, as "Door", and waits for its model. */
    private static MainActivity add(MainActivity main, String mac, String serial) {
        // A lock is placed only when none with this MAC is in range, so a lock the caller prepared
        // (battery, firmware) is kept.
        if (StandInLock.inRange(mac) == null) {
            StandInLock.placeInRange(new StandInLock(mac, serial));
        }
        main.findViewById(R.id.add_new_device).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.dialog_add_name)).setText("Door");
        ((EditText) add.findViewById(R.id.dialog_add_serial)).setText(serial);
        add.findViewById(R.id.dialog_confirm).performClick();
        // Global.tempDevice holding this MAC is the sign that the app took up the lock. idle(0)
        // then runs whatever that posted.
        waitFor(() -> Global.tempDevice != null && Global.tempDevice.getMacAddress().equals(mac));
        idle(0);
        return main;
    }

    /** Opens the settings screen from the row's settings button. */
    private static SettingsActivity settings(MainActivity main, int row) {
        ListView list = main.findViewById(R.id.device_list);
        // The row's view comes straight from the adapter rather than from the laid-out list, so
        // row must be below the adapter's count.
        list.getAdapter().getView(row, null, list).findViewById(R.id.device_settings).performClick();
        return next(SettingsActivity.class);
    }

    /** Checks for updates with a tap, then presses "download and install" once it shows. */
    private static void install(SettingsActivity settings) {
        tap(settings.findViewById(R.id.check_for_updates));
        waitFor(() -> visible(settings, R.id.download_and_install));
        settings.findViewById(R.id.download_and_install).performClick();
    }

    /** The screen loses the focus and gets it back, as under a dialog-style screen. */
    private static void pauseAndResume(Activity activity) {
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
    }

    private static void tap(View button) {
        // Raw down and up events rather than performClick, because the same button also reacts to
        // a held press (see longPress).
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static Dialog longPress(View button) {
        // No ACTION_UP is sent. Holding for 2000 ms lets the long press fire, and its dialog
        // becomes the latest one.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle(2000);
        return ShadowDialog.getLatestDialog();
    }

    private static void confirm(String title) {
        assertTrue(dialogText().contains(title));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static boolean visible(SettingsActivity settings, int id) {
        return settings.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String notes(SettingsActivity settings) {
        WebView web = settings.findViewById(R.id.web_view_progress);
        // Gives "" until the web view has loaded anything, so the callers' contains() never meets
        // null.
        return shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** True when a showing dialog has the text (the offer after connecting may show at any time). */
    private static boolean shows(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also returns dialogs already dismissed, so isShowing filters them
            // out.
            if (dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The texts of the alert the broadcast just showed; the alert is then dismissed. */
    private static String shown() {
        // idle(0) lets the broadcast's receiver show its alert first. The alert is dismissed so it
        // cannot satisfy a later shows() check.
        idle(0);
        String texts = dialogText();
        ShadowDialog.getLatestDialog().dismiss();
        return texts;
    }

    /** The lock as saved under "DEVICE". */
    private DeviceStorage saved() {
        // Takes the first saved lock. When nothing is saved, the "[]" default makes the index
        // throw.
        return new Gson().fromJson(SpHelper.getSharedPreferenceString(app, "DEVICE", "[]"), DeviceStorage[].class)[0];
    }

    /**
     * archive names the zip under device_updates, for example "lsl1-1.2.0" gives
     * device_updates/lsl1-1.2.0.zip. Every item carries the same signature attribute.
     */
    private static String item(String version, String model, String min, String max, String gatt, String archive) {
        return "<item><description><![CDATA[<p>Notes " + version + "</p>]]></description><lsl:version>" + version
                + "</lsl:version><lsl:gattCompatibilityVersion>" + gatt + "</lsl:gattCompatibilityVersion>"
                + "<lsl:compatibleWith><lsl:hardware><lsl:model>" + model + "</lsl:model><lsl:minHardwareRevision>" + min
                + "</lsl:minHardwareRevision><lsl:maxHardwareRevision>" + max + "</lsl:maxHardwareRevision></lsl:hardware>"
                + "</lsl:compatibleWith><enclosure url=\"device_updates/" + archive + ".zip\" type=\"application/zip\""
                + " lsl:signature=\"c2lnbmF0dXJl\"/></item>";
    }

    private static void feed(String name, String... items) throws IOException {
        File file = new File(FEED_ROOT, "device_updates/" + name);
        // mkdirs lets the first write work even when the folder does not exist yet.
        file.getParentFile().mkdirs();
        // Overwrites any earlier file of that name, so a test can swap its feed partway through.
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\" xmlns:lsl=\"urn:lsl\">"
                + "<channel>" + String.join("", items) + "</channel></rss>").getBytes(StandardCharsets.UTF_8));
    }

    /** A flat archive of info.xml and the image, unsigned. */
    private static void zip(String name, String info, byte[] image) throws IOException {
        // The folder must already exist. Every test calls feed() before zip(), which creates it.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(FEED_ROOT, "device_updates/" + name + ".zip")))) {
            out.putNextEntry(new ZipEntry("info.xml"));
            out.write(info.getBytes(StandardCharsets.UTF_8));
            // The image entry is named after the archive, for example "lsl1-1.2.0.bin".
            out.putNextEntry(new ZipEntry(name + ".bin"));
            out.write(image);
        }
    }
}
