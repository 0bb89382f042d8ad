/*
 * Shows one lock's hardware and firmware versions, three per-device behaviour switches, and the
 * over-the-air update flow for that lock. onCreate reads the device and optional update info from
 * the launching intent. It then restores the switch states from the device list saved in shared
 * preferences and attaches listeners that update the device, rewrite the saved list and broadcast
 * the change inside the app package. A short tap on the update button checks for a main update,
 * while a hold opens a dialog for beta or debug updates. Both actions first pass a storage
 * permission check, and its request code decides which action resumes once permission is granted.
 * Update results come back through the implemented callbacks and two broadcast receivers, which
 * switch between the buttons, the progress text and the release-notes web view, and the screen
 * closes a few seconds after progress reaches 100.
 */
package lock.smart.com.smartlock.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import lock.smart.com.smartlock.BuildConfig;
import lock.smart.com.smartlock.R;
import lock.smart.com.smartlock.helper.Boast;
import lock.smart.com.smartlock.helper.Converter;
import lock.smart.com.smartlock.helper.Device;
import lock.smart.com.smartlock.helper.ota.OtaErrorHandling;
import lock.smart.com.smartlock.helper.ota.OtaUpdate;
import lock.smart.com.smartlock.helper.ota.UpdateIntents;
import lock.smart.com.smartlock.interfaces.IHandleButtonState;
import lock.smart.com.smartlock.interfaces.IOtaUpdateState;
import lock.smart.com.smartlock.interfaces.IProgressOta;
import lock.smart.com.smartlock.interfaces.IReceivedUpdateData;
import lock.smart.com.smartlock.model.Constants;
import lock.smart.com.smartlock.model.DeviceStorage;
import lock.smart.com.smartlock.model.Global;
import lock.smart.com.smartlock.model.ota.Rss;
import lock.smart.com.smartlock.storage.SpHelper;

/**
 * A class where settings for firmware and/or hardware updates are managed.
 */

public class SettingsActivity extends BaseActivity implements IReceivedUpdateData, IProgressOta, IOtaUpdateState, IHandleButtonState {
	private final String TAG = SettingsActivity.class.getSimpleName();

	/**
	 * Intent extra keys read in onCreate: the device, the update item, the auto-update flag and
	 * the release-notes text.
	 */
	public static final String DEVICE = "device";
	public static final String ITEM = "item";
	public static final String IS_AUTO_UPDATE = "is_auto_update";
	public static final String UPDATE_INFO = "update_info";
	/**
	 * A touch on the update button held for at least this many milliseconds (2000, two seconds)
	 * counts as a long press and opens the beta/debug dialog instead of the main check.
	 */
	private static final int LONG_CLICK_DURATION = 2000;
	/**
	 * Time of the last ACTION_DOWN on the update button, compared on ACTION_UP to tell a tap from
	 * a hold.
	 */
	private long timePassed;
	/**
	 * Delay before the update button gets its default look back after a "no update" broadcast, and
	 * before the views return to idle after a finished update.
	 */
	private static final int RESET_TIME = 2000;
	/**
	 * Delay after progress reaches 100 before the screen closes; at 3000 ms it runs one second
	 * after the RESET_TIME reset.
	 */
	private static final int EXIT_SCREEN_TIMEOUT = 3000;
	private WebView webProgress;

	private ProgressReceiver progressReceiver;
	private IsUpdateAvailableReceiver mIsUpdateAvailableReceiver;

	private Button btnInstallUpdate;
	private Button btnUpdate;
	/**
	 * Permission request codes; onRequestPermissionsResult compares against them to resume either
	 * the main update check or the beta/debug dialog.
	 */
	private static final int MAIN_CODE = 2398;
	private static final int BETA_CODE = 1567;

	private TextView txtProgress, txtFirmwareHardware, txtProgressPercentSign;
	private Context mContext;
	private DeviceStorage mDevice;
	/**
	 * Assigned only in checkForUpdate, so the install button's non-auto path reuses the OtaUpdate
	 * from the most recent check.
	 */
	private OtaUpdate xmlOta;
	/**
	 * Release-notes text from the launching intent, rendered in the web view when the screen opens
	 * in auto-update mode.
	 */
	private String updateInfo;
	/**
	 * Set to true only when the intent carried UPDATE_INFO together with a true IS_AUTO_UPDATE. It
	 * selects the install button's download path and decides whether onStop keeps the progress
	 * receiver.
	 */
	private Boolean isAutoUpdate;
	private Rss.Item mItem;
	private boolean isUpdateButtonPressed;
	private Button btnDisableVersionUpdate;
	private Switch unlockInRange, lockInRange, autoConnect;
	private SeekBar seekbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		// Views have to be looked up first, because the extras handling below changes button
		// visibility.
		init();

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			mDevice = extras.getParcelable(DEVICE);
			// UPDATE_INFO switches the screen into install mode: the check button is hidden and
			// the install button is shown.
			if (extras.getString(UPDATE_INFO) != null) {
				updateInfo = extras.getString(UPDATE_INFO);
				isAutoUpdate = extras.getBoolean(IS_AUTO_UPDATE);
				mItem = extras.getParcelable(ITEM);
				btnUpdate.setVisibility(View.GONE);
				btnInstallUpdate.setVisibility(View.VISIBLE);
			} else {
				isAutoUpdate = false;
			}
		}

		// When Global.tempDevice is set, it is copied into the device through setDevice. If
		// getDevice still returns null afterwards, the versions are replaced by a
		// not-authenticated message and both the check button and the progress text are hidden.
		if (mDevice != null) {
			if (Global.tempDevice != null) {
				mDevice.setDevice(Global.tempDevice);
			}
			if(mDevice.getDevice() != null)
				setData();
			else {
				btnUpdate.setVisibility(View.GONE);
				txtFirmwareHardware.setText(getString(R.string.device_not_authenticated));
				txtProgress.setVisibility(View.GONE);
				}
			}


		// In auto-update mode the release notes are rendered right away, headed by the item's
		// version.
		if (isAutoUpdate) {
			setWebViewData(updateInfo, mItem.getVersion());
		}

		// Reloads the saved device list from the "DEVICE" preference. When nothing is stored, the
		// default is the JSON of the in-memory Global.savedDevices, so Global.checker then mirrors
		// that list.
		Gson gson = new Gson();
		String json = SpHelper.getSharedPreferenceString(mContext, "DEVICE", (new Gson()).toJson(Global.savedDevices));
		// The anonymous TypeToken subclass keeps the generic List<DeviceStorage> type, so Gson
		// builds DeviceStorage objects rather than plain maps.
		java.lang.reflect.Type type = new TypeToken<List<DeviceStorage>>() {
		}.getType();
		Global.checker = gson.fromJson(json, type);

		// Copies the three stored flags of the entry whose MAC address matches this device onto
		// the switches. This runs before the listeners are attached, so restoring the states here
		// fires no listener and sends no broadcast.
		for (int i = 0; i < Global.checker.size(); i++) {
			if (Global.checker.get(i).getMacAddress().equals(mDevice.getMacAddress())) {
				if (Global.checker.get(i).getLockOutOfRange()) {
					lockInRange.setChecked(true);
				} else if (!Global.checker.get(i).getLockOutOfRange()) {
					lockInRange.setChecked(false);
				}
				if (Global.checker.get(i).getUnlockInRange()) {
					unlockInRange.setChecked(true);
				} else if (!Global.checker.get(i).getUnlockInRange()) {
					unlockInRange.setChecked(false);
				}
				if (Global.checker.get(i).isAutoConnected()) {
					autoConnect.setChecked(true);
				} else if (!Global.checker.get(i).isAutoConnected()) {
					autoConnect.setChecked(false);
				}
			}
		}
		// Auto-connect: mirrors the flag on the device and its saved state, stores
		// Global.savedDevices as JSON under "DEVICE", then broadcasts CONNECT_AUTO with the MAC
		// address and "1" or "0".
		autoConnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mDevice.isAutoConnected(isChecked);
				Intent in = new Intent(Constants.CONNECT_AUTO);
				in.setPackage(mContext.getPackageName());
				in.putExtra(MainActivity.MAC_ADDRESS, mDevice.getMacAddress());
				mDevice.set_tempStatus(mDevice.getDeviceStatus());
				Device.updateDeviceStateStatus_isAutoConnected(mDevice, isChecked);
				if (isChecked) {
					in.putExtra(MainActivity.VALUE, "1");
				} else {
					in.putExtra(MainActivity.VALUE, "0");
				}

				SpHelper.setSharedPreferenceString(mContext, "DEVICE", (new Gson()).toJson(Global.savedDevices));
				mContext.sendBroadcast(in);
			}
		});
		// Unlock-in-range follows the same pattern: the flag is set on the device and its saved
		// state, and UNLOCK_INRANGE is broadcast with "1" for on and "0" for off.
		unlockInRange.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Intent in = new Intent(Constants.UNLOCK_INRANGE);
				in.setPackage(mContext.getPackageName());
				in.putExtra(MainActivity.MAC_ADDRESS, mDevice.getMacAddress());
				if (isChecked) {
					in.putExtra(MainActivity.VALUE, "1");
					mDevice.setUnlockInRange(true);
					Device.updateDeviceStateStatus_unLock_inRange(mDevice, true);

				} else {

					in.putExtra(MainActivity.VALUE, "0");
					mDevice.setUnlockInRange(false);
					Device.updateDeviceStateStatus_unLock_inRange(mDevice, false);
				}

				SpHelper.setSharedPreferenceString(mContext,"DEVICE", (new Gson()).toJson(Global.savedDevices));
				mContext.sendBroadcast(in);
			}
		});
	

		// Lock-out-of-range also sets the device's lock state, LOCK_STATE_UNLOCKED_AUTOMATIC_LOCK
		// when on and LOCK_OR_UNLOCK when off, and marks the device authenticated in both cases
		// before broadcasting LOCK_OUT_RANGE.
		lockInRange.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Log.d("unlock in range", "true");
					Intent in = new Intent(Constants.LOCK_OUT_RANGE);
					in.setPackage(mContext.getPackageName());
					mDevice.setLockOutRange(isChecked);
					mDevice.setDeviceLockState(Constants.LOCK_STATE_UNLOCKED_AUTOMATIC_LOCK);
					mDevice.setAuthenticated(true);
					Device.updateDeviceStateStatus_LockOut(mDevice, isChecked);
					in.putExtra(MainActivity.MAC_ADDRESS, mDevice.getMacAddress());
					in.putExtra(MainActivity.VALUE, "1");
					mContext.sendBroadcast(in);
					SpHelper.setSharedPreferenceString(mContext, "DEVICE", (new Gson()).toJson(Global.savedDevices));
				} else {
					Log.d("unlock in range", "false");
					Intent in = new Intent(Constants.LOCK_OUT_RANGE);
					in.setPackage(mContext.getPackageName());

					mDevice.setLockOutRange(isChecked);
					mDevice.setDeviceLockState(Constants.LOCK_OR_UNLOCK);
					Device.updateDeviceStateStatus_LockOut(mDevice, isChecked);
					mDevice.setAuthenticated(true);
					in.putExtra(MainActivity.MAC_ADDRESS, mDevice.getMacAddress());
					in.putExtra(MainActivity.VALUE, "0");
					SpHelper.setSharedPreferenceString(mContext, "DEVICE", (new Gson()).toJson(Global.savedDevices));
					mContext.sendBroadcast(in);

				}
			}
		});


		// The handler is created on the main thread, so the long-press runnable runs on the UI
		// thread, where it can show a dialog.
		final Handler handler = new Handler();
		// Runs only if the finger is still down after LONG_CLICK_DURATION, because ACTION_UP
		// removes it. It asks for permission with BETA_CODE so that a later grant reopens the
		// dialog.
		final Runnable longClickRunnable = new Runnable() {

			@Override
			public void run() {

				if (isStoragePermissionGranted(BETA_CODE)) {
					openUpdateDialog();
				}
			}

		};

		btnUpdate.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// start counting for long click
						timePassed = System.currentTimeMillis();
						handler.postDelayed(longClickRunnable, LONG_CLICK_DURATION);
						break;
					// Removing the runnable first stops a released touch from opening the dialog
					// later. Example: down at t=0 and up at t=1500 gives 1500 < 2000, so it is a
					// tap that clears the progress text and starts the main check. Up at t=2500
					// does nothing more, because the runnable already ran at 2000.
					case MotionEvent.ACTION_UP:
						handler.removeCallbacks(longClickRunnable);
						if (System.currentTimeMillis() - timePassed < LONG_CLICK_DURATION){

							txtProgress.setText("");
							if (isStoragePermissionGranted(MAIN_CODE)) {
								checkForUpdate(false,false);
							}
							// A tap returns false and leaves the event unconsumed; every other
							// case returns true.
							return false;
						}

						break;
					default:
						break;
				}
				return true;
			}
		});

		// Installing needs a battery level that Device.checkBatteryLevel accepts; otherwise the
		// BATTERY_LEVEL error is reported. Auto-update mode downloads mItem through a new
		// OtaUpdate, and manual mode calls xmlOta from the last check with a null item.
		btnInstallUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				OtaUpdate otaUpdate;
				if (Device.checkBatteryLevel(mDevice.getBatteryLevel())) {
					webProgress.setVisibility(View.GONE);
					btnInstallUpdate.setVisibility(View.GONE);
					txtProgress.setText(getString(R.string.downloading_firmware_file));
					txtProgress.setVisibility(View.VISIBLE);
					if (isAutoUpdate) {

						if (mItem != null) {

							otaUpdate = new OtaUpdate(mContext, mDevice);
							otaUpdate.downloadOtaFile(mContext, mItem);
						} else {
							Toast.makeText(mContext, R.string.error_auto_update_failed_msg, Toast.LENGTH_SHORT).show();
						}
					} else {
						xmlOta.downloadOtaFile(mContext, null);
					}
				} else {
					OtaErrorHandling.HandleError(OtaErrorHandling.BATTERY_LEVEL, mContext);
				}
			}
		});
	}

	/**
	 * Keeps the activity as mContext and finds the views. The web view and install button start
	 * hidden and are shown later once update data arrives.
	 */
	private void init() {
		mContext = this;

		txtFirmwareHardware = findViewById(R.id.firmware_hardware_label);
		txtProgress = findViewById(R.id.progress_label);
		txtProgressPercentSign = findViewById(R.id.progress_label_percent);
		webProgress = findViewById(R.id.web_view_progress);
		unlockInRange = findViewById(R.id.unlockinrange);
		autoConnect = findViewById(R.id.autoConnect);
		lockInRange = findViewById(R.id.lockInrange);
		seekbar = findViewById(R.id.seekListner);
		webProgress.setVisibility(View.GONE);

		btnUpdate = findViewById(R.id.check_for_updates);
		btnInstallUpdate = findViewById(R.id.download_and_install);
		btnInstallUpdate.setVisibility(View.GONE);
	}

	/**
	 * Shows the versions with every 'H' and 'F' removed from the stored strings: hardware "H2" and
	 * firmware "F1.4" give "H: 2       F: 1.4". The label is left unchanged when either value is
	 * null.
	 */
	private void setData() {

		btnUpdate.setVisibility(View.VISIBLE);
		if (txtFirmwareHardware != null) {
			if (mDevice.getHardware() != null && mDevice.getFirmware() != null) {
				txtFirmwareHardware.setText("H: " + mDevice.getHardware().replace("H", "")
						+ "       F: "
						+ mDevice.getFirmware().replace("F", ""));
			}
		}
	}
	/**
	 * Copies Global.tempDevice into the device again, then runs one check on a new OtaUpdate. The
	 * flags map as follows: (true,false) runs the beta check, (false,true) runs the lock check
	 * with its second argument true, and (false,false) runs the main check. (true,true) matches no
	 * branch and starts nothing. With no connection a toast is shown instead.
	 */
	private void checkForUpdate(boolean isBeta,boolean isDebug) {

		if (Global.tempDevice != null){
			mDevice.setDevice(Global.tempDevice);
		}
		if ( mDevice.getDevice() != null) {
			xmlOta = new OtaUpdate(mContext, mDevice);

			if (isBeta && !isDebug){
				Log.i(TAG + " Ota: ", "Beta update launching...");
				xmlOta.checkForBetaLockUpdate();
			}
			else if (!isBeta && isDebug){
				Log.i(TAG + " Ota: ", "Debug update launching...");
				xmlOta.checkForLockUpdate(false, true);
			}
			else if (!isBeta){
				Log.i(TAG + " Ota: ", "Main Update launching...");
				xmlOta.checkForLockUpdate(false, false);
			}
		} else {
			Toast.makeText(mContext, R.string.error_device_not_connected, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Called with an available update item; makes the web view visible and renders the item's
	 * description under its version.
	 */
	@Override
	public void dataReceived(Rss.Item data) {

		if (webProgress.getVisibility() == View.GONE) {
			webProgress.setVisibility(View.VISIBLE);
		}
		setWebViewData(data.getDescription(), data.getVersion());
	}

	private void setWebViewData(String data, String version) {
		String cssPath;

		if (BuildConfig.FLAVOR.equals(Constants.CRAFTSMAN_FLAVOUR)) {
			cssPath = "update_craftsman_ww.css";
		} else {
			cssPath = "update_lifestyle_ww.css";
		}

		// The description is inserted into the page unescaped, so any markup it contains is
		// rendered.
		final String finalHtml = "<html>" +
				"<head>" +
				"<link href=" + "\"" +
				cssPath +
				"\"" +
				" type=" + "\"text/css\"" + "rel=" + "\"stylesheet\"" + "/>" +
				"</head>" +
				"<body>" +
				"<br>" +
				"Update available: " + version +
				"<br/>" + data +
				"</body>" +
				"</html>";

		webProgress.post(new Runnable() {
			@Override
			public void run() {

				webProgress.loadData(finalHtml, "text/html", "utf-8");
				webProgress.loadDataWithBaseURL("file:///android_asset/", finalHtml, "text/html", "utf-8", null);
				webProgress.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Progress callback: shows the label and percent sign and formats the raw value with the
	 * progress_amount string, without the rounding that ProgressReceiver applies.
	 */
	@Override
	public void currentProgress(double progress) {

		if (txtProgress.getVisibility() == View.GONE) {
			txtProgress.setVisibility(View.VISIBLE);
		}

		if(txtProgressPercentSign.getVisibility() == View.GONE){
			txtProgressPercentSign.setVisibility(View.VISIBLE);
		}
		txtProgress.setText(getString(R.string.progress_amount,String.valueOf(progress)));
	}

	/**
	 * Called when an update finishes: hides the percent sign, shows the message and puts the new
	 * firmware into the version line with its 'F' removed, so "F1.5" shows as "1.5".
	 */
	@Override
	public void otaFinishedText(String message, String firmware) {
		txtProgressPercentSign.setVisibility(View.GONE);
		txtProgress.setText(message);
		txtFirmwareHardware.setText("H: " + mDevice.getHardware().replace("H", "")
				+ "       F: "
				+ firmware.replace("F", ""));
	}

	/**
	 * Replaces the install button and the release notes with a status message in the progress
	 * label.
	 */
	@Override
	public void changeState(String message) {
		if (btnInstallUpdate.getVisibility() == View.VISIBLE) {
			btnInstallUpdate.setVisibility(View.GONE);
		}

		if (txtProgress.getVisibility() == View.GONE) {
			txtProgress.setVisibility(View.VISIBLE);
		}
		hideWebView();


		txtProgress.setText(message);
	}

	private void hideWebView() {
		if (webProgress != null) {
			if (webProgress.getVisibility() != View.GONE) {
				webProgress.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * true returns to the idle layout, with the check button visible and the progress text and
	 * sign hidden; false only hides the check button.
	 */
	@Override
	public void changeButtonState(boolean show) {
		if (show) {
			btnUpdate.setVisibility(View.VISIBLE);
			txtProgress.setVisibility(View.GONE);
			txtProgressPercentSign.setVisibility(View.GONE);

		} else {
			btnUpdate.setVisibility(View.GONE);
		}
	}

	private void hideInstallUpdateButton() {
		if (btnInstallUpdate != null) {
			if (btnInstallUpdate.getVisibility() == View.VISIBLE) {
				btnInstallUpdate.setVisibility(View.GONE);
			}
		}
	}

	private void hideUpdateButton() {
		if (btnUpdate != null) {
			if (btnUpdate.getVisibility() == View.VISIBLE) {
				btnUpdate.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Supplies this activity as the context BaseActivity asks for.
	 */
	@Override
	protected Context getContext() {
		return this;
	}

	/**
	 * Receivers are registered before super.onStart(), and again after a permission request is
	 * granted; one that is still registered is kept.
	 */
	@Override
	public void onStart() {
		registerProgressReceiver();
		registerAvailableReceiver();
		super.onStart();
	}

	private void registerProgressReceiver() {
		if (progressReceiver != null) return;
		// Listens only for OTA_PROGRESS broadcasts.
		IntentFilter filters = new IntentFilter();
		filters.addAction(Constants.OTA_PROGRESS);
		progressReceiver = new ProgressReceiver();
		registerReceiver(progressReceiver, filters);
	}

	private void registerAvailableReceiver() {
		if (mIsUpdateAvailableReceiver != null) return;
		// Listens for "no update available" and for the switch from the check button to the
		// install button.
		IntentFilter filters = new IntentFilter();

		filters.addAction(Constants.OTA_NO_UPDATE_AVAILABLE);
		filters.addAction(Constants.OTA_CHANGE_UPDATE_BUTTON);
		mIsUpdateAvailableReceiver = new IsUpdateAvailableReceiver();
		mContext.registerReceiver(mIsUpdateAvailableReceiver, filters);
	}

	/**
	 * Receives OTA progress broadcasts. It is registered in onStart and unregistered in onStop
	 * unless an auto-update is running.
	 */
	public class ProgressReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Only OTA_PROGRESS broadcasts carrying both extras and this screen's MAC address are
			// applied; progress for any other lock is ignored.
			String action = intent.getAction();
			Bundle extras = intent.getExtras();
			double progress;
			String macAddress;
			if (action != null && extras != null) {
				if (action.equals(Constants.OTA_PROGRESS)) {
					progress = extras.getDouble(UpdateIntents.PROGRESS);
					macAddress = extras.getString(UpdateIntents.MAC_ADDRESS);
					if (macAddress != null && macAddress.equals(mDevice.getMacAddress())) {
						if (txtProgress != null) {
							if (txtProgress.getVisibility() == View.GONE) {
								txtProgress.setVisibility(View.VISIBLE);
								txtProgressPercentSign.setVisibility(View.VISIBLE);
							}
							// While progress arrives, the release notes and both buttons stay
							// hidden, so no further check or install can start during the
							// transfer.
							hideWebView();
							hideUpdateButton();
							hideInstallUpdateButton();

							// At 100 or above, the label is pinned at 100. For example, 100.4
							// shows 100. The views then reset after RESET_TIME, and the screen
							// closes after EXIT_SCREEN_TIMEOUT.
							if (progress == 100 || progress > 100) {
								int progressInt = 100;
								txtProgress.setText(getString(R.string.progress_amount,String.valueOf(progressInt)));
								txtProgress.requestLayout();
								resetWhenUpdateIsCompleted();
								exitScreen();

							} else {
								if(txtProgressPercentSign.getVisibility() == View.GONE){
									txtProgressPercentSign.setVisibility(View.VISIBLE);
								}
								if (progress < 1) {
									txtProgress.requestLayout();
								}

								// Values below 100 are shown after rounding by
								// Converter.roundDecimals.
								txtProgress.setText(getString(R.string.progress_amount, Converter.roundDecimals(progress)));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * After RESET_TIME, restores the colours, label and clickability that
	 * IsUpdateAvailableReceiver changed for "no update", so the button can start another check.
	 */
	private void resetButtonState() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {

				btnUpdate.setBackgroundResource(R.color.splash_background);
				btnUpdate.setTextColor(getApplication().getResources().getColor(R.color.update_button_base));
				btnUpdate.setText(R.string.check_for_updates);
				btnUpdate.setClickable(true);
				btnUpdate.setLongClickable(true);
			}
		}, RESET_TIME);
	}

	/**
	 * Two seconds after completion, brings back the check button and hides the progress text,
	 * percent sign and install button.
	 */
	private void resetWhenUpdateIsCompleted() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				btnUpdate.setVisibility(View.VISIBLE);
				txtProgress.setVisibility(View.GONE);
				txtProgressPercentSign.setVisibility(View.GONE);
				btnInstallUpdate.setVisibility(View.GONE);
			}
		}, RESET_TIME);
	}

	/**
	 * Three seconds after completion, shows the update message and finishes the activity; the
	 * two-second reset has already run by then.
	 */
	private void exitScreen() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, R.string.update_check_msg, Toast.LENGTH_LONG).show();
				finish();
			}

		}, EXIT_SCREEN_TIMEOUT);
	}

	@Override
	public void onStop() {
		// While an auto-update is running, the progress receiver stays registered across stops so
		// progress broadcasts still reach this screen. Unregistering a receiver that is not
		// registered throws, hence the catch.
		if (progressReceiver != null && !isAutoUpdate ){
			try {
				mContext.unregisterReceiver(progressReceiver);
			} catch (Exception e) {
				Log.e(TAG, "OnStop Unregister Receiver exception " + e.getMessage());
			}
			// Clearing the reference lets registerProgressReceiver register again on the next
			// onStart.
			progressReceiver = null;
		}

		// The availability receiver is unregistered on every stop when set, whatever the update
		// mode.
		if(mIsUpdateAvailableReceiver != null){
			try {
				mContext.unregisterReceiver(mIsUpdateAvailableReceiver);

			} catch (Exception e) {

				Log.e("Base class", "Unregister receiver exception " + e.getMessage());
			}
			mIsUpdateAvailableReceiver = null;
		}
		super.onStop();
	}

	/**
	 * Returns true at once when the permission is already held, or on API levels below 23.
	 * Otherwise it starts an asynchronous request with number as its request code and returns
	 * false, and onRequestPermissionsResult resumes the action. Callers therefore act only on
	 * true.
	 */
	public boolean isStoragePermissionGranted(int number) {
		boolean isGranted;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED) {
				Log.v("Permission", "Permission is granted");
				isGranted = true;
			} else {
				Log.v("Permission", "Permission is revoked");
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						number);
				isGranted = false;
			}
		} else { //permission is automatically granted on sdk<23 upon installation
			Log.v("Permission", "Permission is granted");
			isGranted = true;
		}
		return isGranted;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions,
										   @NonNull int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked, since exactly one permission is requested. MAIN_CODE
		// resumes the main check and BETA_CODE reopens the dialog, while a denial does nothing.
		if (grantResults.length > 0 && grantResults[0]
				== PackageManager.PERMISSION_GRANTED) {
			Log.v("Permission", "Permission: " + permissions[0]
					+ "was " + grantResults[0]);
			registerAvailableReceiver();
			registerProgressReceiver();
			if (requestCode == MAIN_CODE) {

				checkForUpdate(false,false);
			}
			else if (requestCode == BETA_CODE){
				openUpdateDialog();
			}
		}

	}


	/**
	 * Inflates a dialog with three actions: toggling firmware version checking, a debug update and
	 * a beta update. The toggle's label is set once the dialog is shown.
	 */
	private void openUpdateDialog() {
		final View updateDialogLayout = getLayoutInflater().inflate(R.layout.dialog_check_for_update, null);
		btnDisableVersionUpdate = updateDialogLayout.findViewById(R.id.button_disable_version_checking);
		Button btnDebugUpdate = updateDialogLayout.findViewById(R.id.button_debug_update);
		Button btnBetaUpdate = updateDialogLayout.findViewById(R.id.button_beta_update);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setView(updateDialogLayout);
		final AlertDialog dialog = builder.create();

		dialog.show();

		setDisableVersionButton();
		// Flips the device's version-checking flag, shows the new state, saves it through
		// Device.updateDeviceVersionChecking and relabels the button to offer the opposite action.
		btnDisableVersionUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!mDevice.isDisableFirmwareVersionChecking()) {
					mDevice.setDisableFirmwareVersionChecking(true);
					Boast.makeText(mContext, R.string.firmware_version_check_disabled, Toast.LENGTH_LONG).show();
				} else {
					mDevice.setDisableFirmwareVersionChecking(false);
					Boast.makeText(mContext, R.string.firmware_version_check_enabled, Toast.LENGTH_LONG).show();
				}
				Device.updateDeviceVersionChecking(mDevice, SettingsActivity.this);
				setDisableVersionButton();
			}
		});

		// The debug and beta buttons close this dialog and open a confirmation; the check starts
		// only after the user continues there.
		btnDebugUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openUpdateMessageDialog(false);
				dialog.dismiss();

			}
		});

		btnBetaUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openUpdateMessageDialog(true);
				dialog.dismiss();

			}
		});

	}

	/**
	 * The label names the action a click would take: "enable" while checking is disabled,
	 * "disable" otherwise.
	 */
	private void setDisableVersionButton() {
		if (mDevice != null) {
			if (mDevice.isDisableFirmwareVersionChecking()) {
				btnDisableVersionUpdate.setText(R.string.enable_firmware_version_check);
			} else {
				btnDisableVersionUpdate.setText(R.string.disable_firmware_version_check);

			}
		}
	}

	/**
	 * Confirmation dialog: isBeta selects the beta disclaimer, which includes
	 * Constants.getCompanyName(), or the debug one. Continue runs checkForUpdate(true,false) for
	 * beta or checkForUpdate(false,true) for debug.
	 */
	private void openUpdateMessageDialog(final boolean isBeta) {
		String message;
		String title;

		if(isBeta)
		{
			message = getString(R.string.beta_update_disclaimer, Constants.getCompanyName());
			title = getString(R.string.beta_update_confirm);
		}
		else
		{
			message = getString(R.string.debug_update_disclaimer);
			title = getString(R.string.debug_update_confirm);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.SwipeDialogLight);
		builder.setTitle(title)
				.setMessage(message)
				.setCancelable(true)
				.setPositiveButton(R.string.cont, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The check runs only while isUpdateButtonPressed is false; this method
						// resets it to false each time it builds the dialog.
						if (!isUpdateButtonPressed) {
							if (isBeta){
								checkForUpdate(true,false);
							}
							else
							{
								checkForUpdate(false,true);
							}
						}
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		AlertDialog alert = builder.create();

		if (!alert.isShowing()) {
			alert.show();
		}
		this.isUpdateButtonPressed = false;
	}

	/**
	 * Handles the two update-state broadcasts. "No update" disables the check button, relabels it
	 * and restores it after RESET_TIME. OTA_CHANGE_UPDATE_BUTTON swaps the check button for the
	 * install button.
	 */
	public class IsUpdateAvailableReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {

				if (action.equals(Constants.OTA_NO_UPDATE_AVAILABLE)) {
					btnUpdate.setClickable(false);
					btnUpdate.setLongClickable(false);
					btnUpdate.setTextColor(getApplication().getResources().getColor(R.color.update_button_no_text_color));
					btnUpdate.setText(R.string.no_update_available);
					txtProgressPercentSign.setVisibility(View.GONE);
					resetButtonState();

				} else if (action.equals(Constants.OTA_CHANGE_UPDATE_BUTTON)) {
					btnUpdate.setVisibility(View.GONE);
					btnInstallUpdate.setVisibility(View.VISIBLE);
				}
			}
		}
	}

}
