/*
 * Chooses the first screen after a short splash. onCreate reads four flags from shared
 * preferences. alertForOlderDevices then either shows a blocking warning on devices below Android
 * 5.0 (Lollipop) or posts this Runnable after SPLASH_SCREEN_TIME ms. run opens the terms screen on
 * first run, the auth screen when there is no PIN and auth was not skipped, and the main screen
 * otherwise.
 */
package lock.smart.com.smartlock.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;

import lock.smart.com.smartlock.R;
import lock.smart.com.smartlock.storage.SpHelper;

public class SplashActivity extends AppCompatActivity implements Runnable {

    private boolean isFirstTimeRun;
    private boolean isUserAuth;
    private boolean isSkipped;
    private boolean isAlertShown;
    /**
     * Splash delay in milliseconds; also used to post run after the old-device warning is
     * accepted.
     */
    public static final int SPLASH_SCREEN_TIME = 1250;
    /**
     * Created only when the warning is shown and null otherwise, hence the check in onDestroy.
     */
    private CountDownTimer cTimer = null;
    private final Handler handler = new Handler();
    /**
     * Request code for the system Settings screen opened from the warning's neutral button.
     */
    private static int REQUEST_SETTINGS = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        getDataFromSP();
        alertForOlderDevices();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown and removes the pending run, so no navigation or button update
        // happens after the activity is destroyed.
        if (cTimer != null) {
            cTimer.cancel();
        }
        handler.removeCallbacks(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SETTINGS) {
            // Re-runs the check, which shows the warning again with a fresh 10 second countdown
            // because ALERT_OLD is still false.
            if (resultCode == Activity.RESULT_CANCELED)
                alertForOlderDevices();  // will only ever run if the user went to settings
        }
    }

    @Override
    public void run() {
        // First run is checked before authentication state, so a fresh install always sees the
        // terms screen first.
        if (!isFirstTimeRun) {
            if (!isUserAuth && !isSkipped) {
                Intent intent = new Intent(this, AuthActivity.class);
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        } else {
            Intent intent = new Intent(this, TermsOfServicesActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private void getDataFromSP() {
        // Defaults are true for first run and false for the rest, so a fresh install with nothing
        // stored counts as first run.
        isFirstTimeRun = SpHelper.getSharedPreferenceBoolean(this, "FIRST_TIME", true);
        isUserAuth = SpHelper.getSharedPreferenceBoolean(this, "USER_AUTH", false);
        isSkipped = SpHelper.getSharedPreferenceBoolean(this, "SKIP_AUTH", false);
        isAlertShown = SpHelper.getSharedPreferenceBoolean(this, "ALERT_OLD", false);
    }


    private void alertForOlderDevices() {
        // Shown only below Lollipop and only until the user has accepted it once, since acceptance
        // stores ALERT_OLD.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && !isAlertShown) {
            String message = getString(R.string.alertOldDeviceMessage);
            // The version label, a space and the release fill the placeholder in the message
            // string.
            message = String.format(message, getString(R.string.version) + " " + Build.VERSION.RELEASE);
            final Button positiveButton = new AlertDialog.Builder(this, R.style.SwipeDialogLight)
                    .setCancelable(false)
                    .setTitle(R.string.alertOldDeviceTitle)
                    .setMessage(message)
                    .setPositiveButton(R.string.alertOldDevicePositiveButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Storing ALERT_OLD means the warning never reappears on later
                            // launches; navigation then continues after the normal splash delay.
                            SpHelper.setSharedPreferenceBoolean(getApplicationContext(), "ALERT_OLD", true);
                            dialog.cancel();
                            handler.postDelayed(SplashActivity.this, SplashActivity.SPLASH_SCREEN_TIME);
                        }
                    })
                    .setNeutralButton(R.string.alertOldDeviceNeutralButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                            startActivityForResult(intent, REQUEST_SETTINGS);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show().getButton(DialogInterface.BUTTON_POSITIVE);
            // Keep the positive button disabled until the countdown ends
            positiveButton.setEnabled(false);
            // Counts down 10 seconds with a tick about every second; for example, at 9,800 ms left
            // the label shows 9 because of integer division.
            cTimer = new CountDownTimer(10000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    String display = String.format(getString(R.string.alertOldDeviceWait10Sec), "" + millisUntilFinished / 1000);
                    positiveButton.setText(display);
                }

                @Override
                public void onFinish() {
                    positiveButton.setText(R.string.alertOldDevicePositiveButton); // reset it for when user goes to settings and then returns
                    positiveButton.setEnabled(true);
                }
            };
            cTimer.start();
        } else {
            // Run the main splash code.
            handler.postDelayed(this, SPLASH_SCREEN_TIME);
        }


    }


}
