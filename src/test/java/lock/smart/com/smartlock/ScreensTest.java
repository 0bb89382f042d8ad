/*
 * Drives each of the app's own screens through its real views and checks where control goes next.
 * Each test reads the preference keys that record the user's progress: FIRST_TIME, SKIP_AUTH,
 * USER_AUTH and USER_AUTH_KEY. It also reads the intents an activity starts, taken one at a time
 * with next() or getNextStartedActivity(). routeFromSplash re-runs the splash after each
 * preference change, so its answer reflects the keys set so far. Dialog buttons are pressed with
 * tap(), and About's list rows with clickRow().
 */
package lock.smart.com.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import lock.smart.com.smartlock.activity.AboutActivity;
import lock.smart.com.smartlock.activity.AuthActivity;
import lock.smart.com.smartlock.activity.MainActivity;
import lock.smart.com.smartlock.activity.SplashActivity;
import lock.smart.com.smartlock.activity.TermsOfServicesActivity;
import lock.smart.com.smartlock.activity.TermsOfUseActivity;
import lock.smart.com.smartlock.model.Authentication;
import lock.smart.com.smartlock.model.Constants;
import lock.smart.com.smartlock.storage.SpHelper;

/**
 * The app's own screens, each job driven through its real views: start and route, terms, the
 * app PIN, About, buy and leave.
 */
public class ScreensTest extends AppTestBase {

    /** Job 1: the splash waits its time, then routes by what the user has done so far. */
    @Test
    public void splashRoutesAfterItsTime() {
        // With fresh preferences the splash opens the terms. Each key set afterwards moves the
        // route on one step.
        assertEquals(TermsOfServicesActivity.class.getName(), routeFromSplash());
        SpHelper.setSharedPreferenceBoolean(app, "FIRST_TIME", false);
        assertEquals(AuthActivity.class.getName(), routeFromSplash());
        SpHelper.setSharedPreferenceBoolean(app, "SKIP_AUTH", true);
        assertEquals(MainActivity.class.getName(), routeFromSplash());
        SpHelper.setSharedPreferenceBoolean(app, "SKIP_AUTH", false);
        SpHelper.setSharedPreferenceBoolean(app, "USER_AUTH", true);
        // A set PIN (USER_AUTH) also routes to the main screen once SKIP_AUTH is false again.
        assertEquals(MainActivity.class.getName(), routeFromSplash());
    }

    /** Job 2: two agrees (service terms, then terms of use) before the PIN setup; disagree explains. */
    @Test
    public void termsAgreedTwiceOpenPinSetup() {
        TermsOfServicesActivity terms = Robolectric.buildActivity(TermsOfServicesActivity.class).setup().get();
        WebView page = terms.findViewById(R.id.first_start_webview);
        terms.findViewById(R.id.first_start_disagree).performClick();
        assertTrue(dialogText().contains("requires acceptance of the terms"));
        // Pressing OK on the disagree dialog only closes it; the service terms page stays loaded.
        tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals("file:///android_asset/TermsOfService.html", shadowOf(page).getLastLoadedUrl());

        terms.findViewById(R.id.first_start_agree).performClick();
        assertEquals("file:///android_asset/TermsOfUse.html", shadowOf(page).getLastLoadedUrl());
        // The first agree only swaps the page and starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        terms.findViewById(R.id.first_start_agree).performClick();
        // The default is true, so false proves the second agree wrote FIRST_TIME.
        assertFalse(SpHelper.getSharedPreferenceBoolean(app, "FIRST_TIME", true));
        next(AuthActivity.class);
        assertTrue(terms.isFinishing());
    }

    /** Job 3: bad PIN input is told in a toast; a PIN or a skip leads on to the main screen. */
    @Test
    public void pinSetOrSkippedOpensMain() {
        // FIRST_TIME is false, so the PIN screen does not route back to the terms.
        SpHelper.setSharedPreferenceBoolean(app, "FIRST_TIME", false); // terms accepted
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        assertEquals("Please insert pin data!", confirmPin(auth, "", ""));
        assertEquals("Pin value have minimum 4 digits!", confirmPin(auth, "123", "123"));
        assertEquals("Pin confirm value do not match!", confirmPin(auth, "1234", "1243"));
        // None of the refused inputs starts an activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        confirmPin(auth, "1234", "1234");
        // After the first PIN is set, the main screen is started with is_first true.
        assertTrue(next(MainActivity.class).getIntent().getBooleanExtra("is_first", false));
        assertTrue(new Authentication(app).isPinValid("1234"));

        AuthActivity again = Robolectric.buildActivity(AuthActivity.class).setup().get();
        again.findViewById(R.id.auth_skip).performClick();
        MainActivity main = next(MainActivity.class);
        // After a skip the main screen shows no login, only the device list.
        assertEquals(View.GONE, main.findViewById(R.id.login_main).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.device_container).getVisibility());
        assertEquals(MainActivity.class.getName(), routeFromSplash());
    }

    /** Jobs 3 and 16: About's PIN rows change the PIN (returning to About) and remove it. */
    @Test
    public void aboutChangesAndRemovesPin() {
        new Authentication(app).addNewPin("1234", "1234");
        // The controller is kept so the same About screen can be paused and resumed later.
        ActivityController<AboutActivity> controller = Robolectric.buildActivity(AboutActivity.class).setup();
        clickRow(controller.get(), "Change PIN");
        AuthActivity auth = next(AuthActivity.class);
        confirmPin(auth, "5678", "5678");
        // A PIN change started from About finishes back to About and starts nothing new.
        assertTrue(auth.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(new Authentication(app).isPinValid("5678"));

        // The pause and resume run About's resume handling before its rows are clicked again.
        controller.pause().resume();
        clickRow(controller.get(), "Remove PIN");
        assertTrue(dialogText().contains("delete your PIN"));
        tap(DialogInterface.BUTTON_POSITIVE);
        assertFalse(SpHelper.getSharedPreferenceBoolean(app, "USER_AUTH", true));
        // Removing the PIN deletes the stored key entirely, so the null default comes back.
        assertNull(SpHelper.getSharedPreferenceString(app, "USER_AUTH_KEY", null));
        clickRow(controller.get(), "Add PIN");
        // Add PIN opens the PIN screen with IS_PASSWORD_UPDATE set.
        assertTrue(next(AuthActivity.class).getIntent().getBooleanExtra(AboutActivity.IS_PASSWORD_UPDATE, false));
    }

    /** Job 4: with a PIN set the main screen asks for it; only the right one shows the locks. */
    @Test
    public void pinUnlocksMain() {
        new Authentication(app).addNewPin("1234", "1234");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText pin = main.findViewById(R.id.et_new_pin);
        assertEquals(View.VISIBLE, main.findViewById(R.id.login_main).getVisibility());
        // The toolbar stays hidden while the PIN is asked for.
        assertEquals(View.GONE, main.findViewById(R.id.toolbar).getVisibility());

        pin.setText("4321");
        main.findViewById(R.id.button_confirm_new_pin).performClick();
        assertEquals("Pin value is not correct!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.device_container).getVisibility());

        pin.setText("1234");
        // The keyboard's Done action confirms the PIN just as the button does.
        pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(View.GONE, main.findViewById(R.id.login_main).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.device_container).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.device_list).getVisibility());
    }

    /** Job 16: the logo opens About with the version, the phone and the terms and policy pages. */
    @Test
    public void aboutShowsInfoAndPages() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_craftsman_logo).performClick();
        AboutActivity about = next(AboutActivity.class);
        String shown = texts(about.getWindow().getDecorView());
        // Each value is followed by a line break in texts(), so it is matched with a trailing
        // newline.
        assertTrue(shown, shown.contains("1.0.22\n"));
        assertTrue(shown, shown.contains(Build.MANUFACTURER + " " + Build.MODEL + "\n"));
        assertTrue(shown, shown.contains(Build.VERSION.RELEASE + "\n"));

        clickRow(about, "Terms of Use");
        // Terms of Use opens a screen of its own, while the two policies open web pages in another
        // app.
        WebView page = next(TermsOfUseActivity.class).findViewById(R.id.terms_web_view);
        assertEquals("file:///android_asset/TermsOfUseAbout.html", shadowOf(page).getLastLoadedUrl());
        clickRow(about, "Privacy Policy");
        assertWebPage(about.getString(R.string.privacy_policy_url));
        clickRow(about, "California Privacy Policy");
        assertWebPage(about.getString(R.string.ca_privacy_policy_url));
    }

    /** Job 17: buy opens the brand's page; coming back from it asks no PIN again. */
    @Test
    public void buyOpensBrandPage() {
        new Authentication(app).addNewPin("1234", "1234");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ((EditText) main.findViewById(R.id.et_new_pin)).setText("1234");
        main.findViewById(R.id.button_confirm_new_pin).performClick();

        main.findViewById(R.id.buy_lock_button).performClick();
        assertWebPage(Constants.getWebUrl());
        // Resuming after the brand page does not show the PIN login again.
        controller.pause().resume();
        assertEquals(View.GONE, main.findViewById(R.id.login_main).getVisibility());
    }

    /** Job 20: back asks before leaving; cancel stays, OK finishes. */
    @Test
    public void backAsksBeforeLeaving() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onBackPressed();
        assertTrue(dialogText().contains("leave the app"));
        // Cancel only closes the dialog; the activity keeps running.
        tap(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        tap(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    /** Starts the splash and returns the screen it opens once its time has passed. */
    private String routeFromSplash() {
        // The start time is read before setup, so time spent in setup counts against the splash
        // time.
        long start = SystemClock.uptimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Idles to 1 ms before the splash time ends. Say the time were 2000 and setup took 5: the
        // idle is 1994, which reaches start + 1999, and nothing may have started yet.
        idle(start + SplashActivity.SPLASH_SCREEN_TIME - 1 - SystemClock.uptimeMillis());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The final millisecond ends the wait; the splash finishes and starts the next screen.
        idle(1);
        assertTrue(splash.isFinishing());
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    /** Types the PIN twice on the PIN screen, confirms and returns the toast shown. */
    private static String confirmPin(AuthActivity auth, String pin, String confirm) {
        ((EditText) auth.findViewById(R.id.auth_pin)).setText(pin);
        ((EditText) auth.findViewById(R.id.auth_pin_confirm)).setText(confirm);
        auth.findViewById(R.id.auth_confirm).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private static void clickRow(Activity about, String text) {
        ListView list = about.findViewById(R.id.aboutListView);
        for (int i = 0; i < list.getCount(); i++) {
            if (text.equals(list.getItemAtPosition(i))) {
                // The row's view comes from the adapter, and its index serves as both position and
                // id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // Fails the test when no row's item equals the text.
        throw new AssertionError(text + " not listed");
    }

    /** Taps a button of the dialog shown last (its handler runs on the main looper). */
    private static void tap(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // idle(0) runs the handler the click queued without moving the clock.
        idle(0);
    }

    /**
     * Takes the next started intent and checks it is a VIEW of exactly this URL.
     */
    private void assertWebPage(String url) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }
}
