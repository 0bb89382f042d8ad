/*
 * Base class for Robolectric tests of the whole app. Its static block runs once, when the class is
 * first loaded. It starts UpdateServer on FEED_ROOT and publishes the address that start returns
 * as the lock.ota.base_url system property, before any test runs. Before each test, setUpPhone
 * readies the phone and clears the shared Global state and StandInLock's range. Subclasses then
 * drive the UI and use the helpers below to move the main looper and read what screens and dialogs
 * show.
 */
package lock.smart.com.smartlock;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import lock.smart.com.smartlock.model.Global;
import standin.StandInLock;
import standin.UpdateServer;

/**
 * The host's part for the tests: a phone with Bluetooth LE, location on and the app's permissions
 * granted, the stand-in update server on this machine (the lock.ota.base_url setting points the app
 * at it) and helpers to drive the main looper as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String MAC = "C0:FF:EE:00:00:01";
    protected static final String SERIAL = "ABCD1234EF567890";

    /** Folder the stand-in update server serves. */
    protected static final File FEED_ROOT;

    static {
        try {
            FEED_ROOT = Files.createTempDirectory("updates").toFile();
            System.setProperty("lock.ota.base_url", new UpdateServer(FEED_ROOT).start());
        } catch (IOException e) {
            // A checked exception can't leave a static initializer, so it is wrapped; the class
            // then fails to load and every test in it errors.
            throw new IllegalStateException(e);
        }
    }

    protected Application app;

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        // These Global fields are static and outlive a single test, so each test starts with no
        // saved locks, no temp device and the OTA check not yet done.
        Global.savedDevices.clear();
        Global.tempDevice = null;
        Global.isOtaChecked = false;
        StandInLock.clearRange();
    }

    @After
    public void tearDownRange() {
        // @After runs even when the test failed, so clearRange always follows a test as well as
        // preceding it.
        StandInLock.clearRange();
    }

    /** Runs what is due on the main looper, then lets time pass on it. */
    protected static void idle(long millis) {
        // idleFor moves the looper clock forward, so delayed posts that fall due within millis
        // also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the condition holds (network answers come from other threads). */
    protected static void waitFor(BooleanSupplier condition) {
        // A wall-clock limit: a condition still false after 10 seconds fails the test.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // idle runs only what is due now; the short sleep gives network threads time to post
            // their results before the next pass.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Starts the activity the last screen started, as Android would. */
    protected static <T extends Activity> T next(Class<T> type) {
        // Taking the intent removes it from the queue, so each started activity is checked once;
        // null means nothing was started.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        // setup takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The text of every visible TextView under the view, joined by new lines. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            // GONE or INVISIBLE hides the whole subtree, its children included.
            return "";
        }
        if (view instanceof TextView) {
            // Button and EditText extend TextView, so their texts are collected too, parent before
            // children, in child order.
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** The texts of the dialog shown last, or "" when none is showing. */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A latest dialog that was already dismissed also gives "".
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }
}
