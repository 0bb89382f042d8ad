/*
 * Common base for the app's screens. It applies the default Calligraphy font and listens for
 * over-the-air (OTA) firmware update broadcasts while the screen is started; after an update it
 * checks the lock's firmware. onStart registers a receiver for five OTA actions and onStop
 * unregisters it, so these alerts only appear on a started screen. onResume uses the shared
 * Global.tempDevice and Global.isOtaChecked. For a connected saved device with a recorded last
 * firmware version, it schedules a firmware read 15 seconds later and compares it with that
 * version. The resulting finish broadcast is turned into an alert by the same receiver.
 */
package lock.smart.com.smartlock.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleDeviceState;

import lock.smart.com.smartlock.R;
import lock.smart.com.smartlock.helper.Alerts;
import lock.smart.com.smartlock.helper.Device;
import lock.smart.com.smartlock.helper.ota.OtaErrorHandling;
import lock.smart.com.smartlock.helper.ota.UpdateIntents;
import lock.smart.com.smartlock.model.Constants;
import lock.smart.com.smartlock.model.DeviceStorage;
import lock.smart.com.smartlock.model.GattUUID;
import lock.smart.com.smartlock.model.Global;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Created anew on every onStart; onStop unregisters whichever instance is current.
     */
    protected otaBroadcastReceiver mOtaBroadcastReceiver;

    /**
     * Values of the OTA_RESPONSE extra that the receiver matches in the OTA_FAIL case.
     */
    private static final String FAIL_EVENT = "FAILED";
    private static final String CANCEL_EVENT = "CANCELLED";
    private static final String LOCK_IS_NOT_CONNECTED = "LOCK_IS_NOT_CONNECTED";

    /**
     * Delay in milliseconds (15 s) before checkForUpdates reads the firmware characteristic.
     */
    private static final int CHECK_FOR_OTA_UPDATE = 15000;
    /**
     * Set from the subclass's getContext while the object is being constructed; the subclasses
     * shown return this, so it is the activity itself. It is used to tell whether the current
     * screen is MainActivity.
     */
    private final Context mBaseContext = getContext();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every onCreate, resetting the process-wide Calligraphy default each time.
        setFont();
    }

    private void setFont() {
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath(Constants.getFontName())
                .setFontAttrId(R.attr.fontPath)
                .build());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context is what lets Calligraphy apply the configured font to inflated
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onStart() {
        // Built in onStart so each registration pairs with the unregister in onStop.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.OTA_FINISH);
        filter.addAction(Constants.OTA_FAIL);
        filter.addAction(Constants.OTA_ERROR_HANDLE);
        filter.addAction(Constants.OTA_MESSAGE);
        filter.addAction(Constants.OTA_CONNECTION_MESSAGE);

        mOtaBroadcastReceiver = new otaBroadcastReceiver();
        registerReceiver(mOtaBroadcastReceiver, filter);
        super.onStart();
    }

    @Override
    public void onStop() {
        if (mOtaBroadcastReceiver != null){
            // Unregister failures, such as a receiver that is not registered, are caught and
            // logged so super.onStop is always reached.
            try {
                mBaseContext.unregisterReceiver(mOtaBroadcastReceiver);
            } catch (Exception e){
                Log.e("Base class","Unregister receiver exception " +e.getMessage());
            }
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        // Every condition must hold: a temp device with a MAC address, no OTA check done yet, and
        // a saved entry for that address that has a last firmware version.
        if (Global.tempDevice != null) {
            if (Global.tempDevice.getMacAddress()!= null && !Global.isOtaChecked) {
                DeviceStorage device = Device.getDeviceStorageByAddress(Global.savedDevices, Global.tempDevice.getMacAddress());
                if (device != null && device.getLastFirmwareVersion() != null) {
                    // The flag is set before scheduling, so later onResume calls on this or other
                    // screens don't start a second check.
                    if (Global.tempDevice.is(BleDeviceState.CONNECTED) && !Global.isOtaChecked) {
                        Global.isOtaChecked = true;
                        checkForUpdates();
                    }
                    // Clears the OTA-finished flag for this address even when the device is not
                    // connected.
                    Device.setOtaFinished(false, Global.tempDevice.getMacAddress());
                    // Only MainActivity stays open; any other screen closes itself and shows the
                    // update-check message.
                    if (!(mBaseContext instanceof  MainActivity)){
                        this.finish();
                        Toast.makeText(mBaseContext,R.string.update_check_msg, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
        super.onResume();
    }

    /**
     * Turns off gatt refresh on the device, then after CHECK_FOR_OTA_UPDATE ms reads the firmware
     * characteristic of the device-information service.
     */
    private void checkForUpdates() {
        Device.setUseGattRefresh(Global.tempDevice, false);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                Global.tempDevice.read(GattUUID.LS_DEVICE_INFORMATION, GattUUID.LC_FIRMWARE, new BleDevice.ReadWriteListener() {
                    @Override
                    public void onEvent(ReadWriteEvent e) {
                        if (e.wasSuccess()) {
                            // Acts only when a pre-update version is recorded for this address;
                            // otherwise a successful read just logs.
                            if (Device.getDeviceVersionBeforeUpdate(Global.tempDevice.getMacAddress()) != null) {
                                DeviceStorage _tempDevice = Device.getDeviceStorageByAddress(Global.savedDevices, Global.tempDevice.getMacAddress());
                                if (_tempDevice != null && _tempDevice.getLastFirmwareVersion() != null) {
                                    if (_tempDevice.getFirmware() != null && _tempDevice.getName() != null) {
                                        // Success means the firmware read from the lock equals the
                                        // saved last firmware version string. For example, saved
                                        // "2.1" and read "2.1" broadcasts success, while read
                                        // "2.0" broadcasts failure; both carry the stored firmware
                                        // and name.
                                        if (_tempDevice.getLastFirmwareVersion().equals(e.data_string())) {
                                            UpdateIntents.broadcastOtaFinishIntent(true, _tempDevice.getFirmware(), _tempDevice.getName(), mBaseContext);
                                            Log.e("BASE", "UPDATE success");
                                        } else {
                                            UpdateIntents.broadcastOtaFinishIntent(false, _tempDevice.getFirmware(), _tempDevice.getName(), mBaseContext);
                                            Log.e("BASE", "UPDATE failed");
                                        }
                                    }
                                }
                                // Clears the recorded pre-update version and the OTA-finished flag
                                // so the result is reported only once.
                                Device.setDeviceVersionBeforeUpdate(null, Global.tempDevice.getMacAddress());
                                if (Global.tempDevice != null && Global.tempDevice.getMacAddress() != null) {
                                    Device.setOtaFinished(false, Global.tempDevice.getMacAddress());
                                }
                            }
                            Log.i("BASE", "Read new firmware success");
                        } else {
                            Log.e("BASE", "Read new firmware failed");
                            // A failed read reports a verification error only when a pre-update
                            // version was recorded.
                            if (Device.getDeviceVersionBeforeUpdate(Global.tempDevice.getMacAddress()) != null) {
                                UpdateIntents.errorMessageIntent(OtaErrorHandling.LOCK_UPDATE_ERROR_VERIFYING_FIRMWARE, mBaseContext);
                            }
                        }
                    }
                });

            }
        }, CHECK_FOR_OTA_UPDATE);
    }


    /**
     * Turns OTA broadcasts into toasts or alerts on the current screen. It ignores intents with no
     * action and, except for the connection message, intents without extras.
     */
    private class otaBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if (action != null) {
                Bundle extras = intent.getExtras();
                switch (action) {
                    case Constants.OTA_FINISH:
                        if (extras != null) {
                            // A missing success extra reads as false, so it is reported as a
                            // failed update.
                            boolean updateSuccess = extras.getBoolean(UpdateIntents.UPDATE_SUCCESS);
                            String deviceName = extras.getString(UpdateIntents.DEVICE_NAME);
                            String firmwareVersion = extras.getString(UpdateIntents.FIRMWARE_VERSION);
                            String message;
                            if (updateSuccess) {
                                message = getString(R.string.lock_updated_msg, deviceName, firmwareVersion);
                            } else {
                                message = getString(R.string.error_update_failed_msg, deviceName);
                            }
                            Alerts.showDeviceErrorAlert(message, BaseActivity.this.mBaseContext);
                        }
                        break;
                    case Constants.OTA_FAIL:
                        if (extras != null) {
                            String otaResponse = extras.getString(UpdateIntents.OTA_RESPONSE);
                            if (otaResponse != null) {
                                // OTA_RESPONSE values other than the three constants are ignored.
                                switch (otaResponse) {
                                    case FAIL_EVENT:
                                        // Outside MainActivity the event closes the screen with a
                                        // toast; on MainActivity it shows an alert instead.
                                        if (!(BaseActivity.this.mBaseContext instanceof MainActivity)){
                                            Toast.makeText(context, R.string.error_ota_update_failed, Toast.LENGTH_LONG).show();
                                            BaseActivity.this.finish();
                                        } else {
                                            Alerts.showAlert(getString(R.string.error), getString(R.string.after_ota_fail_event), BaseActivity.this.mBaseContext);
                                        }
                                        break;
                                    case CANCEL_EVENT:
                                        if (!(BaseActivity.this.mBaseContext instanceof MainActivity)){
                                            Toast.makeText(context, R.string.error_ota_update_cancelled, Toast.LENGTH_LONG).show();
                                            BaseActivity.this.finish();
                                        } else {
                                            Alerts.showAlert(getString(R.string.error), getString(R.string.error_ota_update_cancelled), BaseActivity.this.mBaseContext);
                                        }
                                        break;
                                    case LOCK_IS_NOT_CONNECTED:
                                        Alerts.showAlert(getString(R.string.error), getString(R.string.after_ota_lock_not_connected), BaseActivity.this.mBaseContext);
                                        break;
                                }

                            }
                        }
                        break;
                    case Constants.OTA_ERROR_HANDLE:
                        if (extras != null) {
                            int errorCode = extras.getInt(UpdateIntents.ERROR_CODE);
                            // Fully qualified because the simple name Error would resolve to
                            // java.lang.Error.
                            lock.smart.com.smartlock.helper.Error.showErrorMessage(errorCode, BaseActivity.this.mBaseContext);
                        }
                        break;
                    case Constants.OTA_MESSAGE:
                        if (extras != null) {
                            String otaResponse = extras.getString(UpdateIntents.OTA_MESSAGE);
                            OtaErrorHandling.HandleError(otaResponse, BaseActivity.this.mBaseContext);
                        }
                        break;
                    case Constants.OTA_CONNECTION_MESSAGE:
                        Alerts.showDeviceErrorAlert(getString(R.string.error_internet_connection), BaseActivity.this.mBaseContext);
                        break;
                }
            }
        }
    }

    /**
     * Must work during construction, since mBaseContext is initialised from it; the subclasses
     * shown return this.
     */
    protected abstract Context getContext();
}
