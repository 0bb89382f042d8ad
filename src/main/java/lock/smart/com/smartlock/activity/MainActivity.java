/*
 * Main screen of the lock app. It lists the saved locks held in Global.savedDevices and runs
 * connect, lock and unlock actions through Scan, Lock and Device, with an optional PIN screen in
 * front. Control arrives from list callbacks (tap, rename, remove, thunder) and from three
 * broadcast receivers: settings broadcasts, Bluetooth discovery and adapter on/off. A handler loop
 * also connects auto-connect devices one at a time. Global.savedDevices and mLeDeviceListAdapter
 * are shared by every path, so state changes are followed by notifyDataSetChanged. The one-shot
 * disableLoginForThisActivity flag lets the activity leave for prompts, the scanner or websites
 * and return without asking for the PIN again.
 */
package lock.smart.com.smartlock.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.gson.Gson;
import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleDeviceState;
import com.idevicesinc.sweetblue.BleManager;
import com.idevicesinc.sweetblue.BleManagerConfig;
import com.idevicesinc.sweetblue.BleManagerState;
import com.idevicesinc.sweetblue.BleNodeConfig;
import com.idevicesinc.sweetblue.utils.BluetoothEnabler;
import com.idevicesinc.sweetblue.utils.Interval;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import io.fabric.sdk.android.Fabric;

import lock.smart.com.smartlock.BuildConfig;
import lock.smart.com.smartlock.R;
import lock.smart.com.smartlock.adapters.DeviceListAdapter;
import lock.smart.com.smartlock.gatt.Lock;
import lock.smart.com.smartlock.gatt.Scan;
import lock.smart.com.smartlock.helper.AlertManager;
import lock.smart.com.smartlock.helper.Alerts;
import lock.smart.com.smartlock.helper.Boast;
import lock.smart.com.smartlock.helper.CustomKeyboard;
import lock.smart.com.smartlock.helper.Device;
import lock.smart.com.smartlock.helper.Keyboard;
import lock.smart.com.smartlock.helper.Validators;
import lock.smart.com.smartlock.helper.WebHelper;
import lock.smart.com.smartlock.interfaces.IAutoUpdateAlert;
import lock.smart.com.smartlock.interfaces.IConnectionLayout;
import lock.smart.com.smartlock.interfaces.IDeviceIsAdd;
import lock.smart.com.smartlock.interfaces.IImageClicker;
import lock.smart.com.smartlock.interfaces.ISettingsClicker;
import lock.smart.com.smartlock.interfaces.ISwipeHandler;
import lock.smart.com.smartlock.interfaces.IThunderClicked;
import lock.smart.com.smartlock.interfaces.IUnlockInRangeListener;
import lock.smart.com.smartlock.model.Authentication;
import lock.smart.com.smartlock.model.Constants;
import lock.smart.com.smartlock.model.DeviceStorage;
import lock.smart.com.smartlock.model.Global;
import lock.smart.com.smartlock.storage.SpHelper;

public class MainActivity extends BaseActivity
        implements View.OnClickListener, IImageClicker, ISwipeHandler, ISettingsClicker, IAutoUpdateAlert, IConnectionLayout, IDeviceIsAdd, IThunderClicked, IUnlockInRangeListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * IntentFilter for btReceiver, built in initBTReceiver with only ACTION_STATE_CHANGED; it is
     * null until that method runs.
     */
    private IntentFilter filter;
    /**
     * Copied from the launching intent's "is_first" extra; when true, init shows the device views
     * at once even if a PIN is stored.
     */
    private boolean isFirstAuthCreated;
    private BroadcastReceiver btReceiver;
    private EditText etDeviceName;
    /**
     * Intent extra key that carries the lock's MAC address in the broadcasts handled by
     * broadcastReceiver.
     */
    public static final String MAC_ADDRESS = "MacAddress";
    private EditText etDeviceSerial;
    private EditText etPin;
    private Button btnAddNewDevice;
    private Button btnConfirmPin;
    private BleManager mBleManager;
    private ImageView imgOpenWebsite;
    private ImageView imgOpenAbout;
    private ListView lstDevice;
    private RelativeLayout layoutDevice;
    private LinearLayout layoutConnecting, layoutAlert, layoutLogin;
    private Toolbar toolbar;
    private DeviceListAdapter mLeDeviceListAdapter;
    private Context mContext;
    private View dialogLayout;
    private ImageView imgDialogConfirm;
    private CustomKeyboard mCustomKeyboard;
    private Alerts alerts;
    private Authentication mAuthentication;
    private WebHelper mWebHelper;
    /**
     * One-shot flag: it is set before leaving for another screen, and the next
     * showLoginScreenOnResume clears it, so that single resume skips the PIN screen.
     */
    private boolean disableLoginForThisActivity = false;
    /**
     * Minimum gap in milliseconds between two accepted taps in onClicked.
     */
    private static final int DISABLE_BUTTON_TIME = 1000;
    /**
     * elapsedRealtime of the last accepted tap; dropped taps do not update it, so the window
     * always counts from the last tap that went through.
     */
    private long mLastClickTime = 0;
    /**
     * Request codes passed to BleManager's location intents and matched again in onActivityResult.
     */
    private static final int LOCATION_ENABLING = 1512;
    private static final int LOCATION_PERMISSION_ENABLING = 2512;
    /**
     * Index into Global.savedDevices of the next device the auto-connect loop handles; it only
     * grows, so each device is tried once per activity instance.
     */
    private int counter = 0;
    /**
     * Created while the activity is constructed on the main thread, so runnable is posted to the
     * main looper.
     */
    private final Handler handler = new Handler();

    /**
     * Order matters here. The "is_first" extra is read before init because init uses it to choose
     * between login and device views. setBtConfig runs before init because init may start
     * auto-connect scans that use mBleManager. initBTReceiver must run before btReceiver and
     * filter are registered, since both are null until then.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initCrashlytics();
        setContentView(R.layout.activity_main);
        setBtConfig();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.isFirstAuthCreated = extras.getBoolean("is_first");
        }
        init();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.CONNECT_AUTO);
        intentFilter.addAction(Constants.UNLOCK_INRANGE);
        intentFilter.addAction(Constants.LOCK_OUT_RANGE);
        // With a broadcast permission set, only senders holding SETTINGS_PERMISSION reach this
        // receiver; the null scheduler means onReceive runs on the main thread.
        registerReceiver(broadcastReceiver, intentFilter, SETTINGS_PERMISSION, null);

        initBTReceiver();
        registerReceiver(btReceiver, filter);

    }

    /**
     * Seeds each saved device's shown status. Auto-connect devices start as IN_PROGRESS because
     * the auto-connect loop will try them; all others start as DISMISS.
     */
    private void setStateOfLock() {
        for (DeviceStorage d : Global.savedDevices) {
            if (d.isAutoConnected()) {
                d.setDeviceStatus(DeviceStorage.DeviceStatus.IN_PROGRESS);
            } else {
                d.setDeviceStatus(DeviceStorage.DeviceStatus.DISMISS);
            }
        }
    }

    /**
     * Unregisters the three receivers registered in onCreate and init; unregistering a receiver
     * that was never registered throws IllegalArgumentException.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
        unregisterReceiver(mBtReceiver);
        unregisterReceiver(btReceiver);
    }

    public static final String VALUE = "value";
    /** Held by this app alone (signature level), so only its own settings screen sends these broadcasts. */
    private static final String SETTINGS_PERMISSION = "lock.smart.com.smartlock.permission.LOCK_SETTINGS";

    /**
     * Handles settings broadcasts using the VALUE extra ("1" or "0") and the MAC_ADDRESS extra;
     * other values and a null action are ignored.
     */
    public BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                String value = intent.getStringExtra(VALUE);
                String macAddress = intent.getStringExtra(MAC_ADDRESS);
                switch (action) {
                    case Constants.CONNECT_AUTO:
                        // Auto-connect toggled. "1" only refreshes the list for the matching
                        // device, while "0" also stores the whole Global.savedDevices list as JSON
                        // under the "DEVICE" preference key before refreshing.
                        if ("1".equals(value)) {
                            for (DeviceStorage d : Global.savedDevices) {
                                if (d.getMacAddress().equals(macAddress)) {
                                    mLeDeviceListAdapter.notifyDataSetChanged();
                                }

                            }
                        } else if ("0".equals(value)) {
                            for (DeviceStorage d : Global.savedDevices) {
                                if (d.getMacAddress().equals(macAddress)) {
                                    SpHelper.setSharedPreferenceString(mContext, "DEVICE", new Gson().toJson(Global.savedDevices));
                                    mLeDeviceListAdapter.notifyDataSetChanged();
                                }

                            }
                        }
                        break;

                    case Constants.UNLOCK_INRANGE:
                        if ("1".equals(value)) {
                            for (DeviceStorage d : Global.savedDevices) {
                                if (d.getMacAddress().equals(macAddress)) {
                                    // Only a lock currently shown as LOCKED is acted on. Its
                                    // first-run flag is cleared, then it goes to
                                    // operateLockOnClick; locks in any other state are left alone.
                                    if (d.getDeviceStatus().equals(DeviceStorage.DeviceStatus.LOCKED)) {
                                        Device.updateDeviceStateStatus_first_run(d, false);
                                        operateLockOnClick(intent.getStringExtra(MAC_ADDRESS));
                                    }
                                }
                            }
                        }
                        break;
                    case Constants.LOCK_OUT_RANGE:
                        // "1" passes the lock to Lock.lockAutomatically and "0" to
                        // Lock.lockAutomaticallyRemove; both paths require the device to be
                        // connected.
                        if ("1".equals(value)) {

                            operatorAutoLockOutRange(intent.getStringExtra(MAC_ADDRESS));
                        } else if ("0".equals(value)) {
                            operatorAutoLockOutRangeRemove(intent.getStringExtra(MAC_ADDRESS));
                        }
                        break;
                }
            }
        }
    };
    /**
     * Auto-connect loop. Each run handles one device through connectionFunction and re-posts
     * itself 15000 ms later while devices remain. With two saved devices, device 0 is tried at 0 s
     * and counter becomes 1, so the runnable is re-posted. Device 1 is tried at 15 s and counter
     * becomes 2; 2 < 2 fails and the loop stops.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "run");

            connectionFunction();

            if (counter < Global.savedDevices.size()) {
                handler.postDelayed(this, 15000);
            }
        }
    };

    /**
     * Inflates a fresh rename layout on each call and hands it to alerts.renameLock, together with
     * the lock address and the list adapter.
     */
    @Override
    public void onRename(String deviceAddress) {
        dialogLayout = getLayoutInflater().inflate(R.layout.dialog_rename_device, null);
        imgDialogConfirm = dialogLayout.findViewById(R.id.dialog_confirm);
        etDeviceName = dialogLayout.findViewById(R.id.dialog_add_name);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        alerts.renameLock(builder, dialogLayout, etDeviceName, deviceAddress, imgDialogConfirm, mLeDeviceListAdapter);
    }

    /**
     * Removal is delegated to the static Alerts.removeLock with the adapter and mBleManager, using
     * the SwipeDialogLight theme.
     */
    @Override
    public void onRemove(String deviceAddress) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.SwipeDialogLight);
        Alerts.removeLock(builder, deviceAddress, mLeDeviceListAdapter, mContext, mBleManager);
    }

    /**
     * Back does not finish the activity directly; alerts.exitPermission handles it and receives
     * mBleManager.
     */
    @Override
    public void onBackPressed() {
        alerts.exitPermission(this, mBleManager);
    }

    /**
     * Android calls this before onResume. Setting the flag here therefore skips the PIN when
     * returning from a successful location prompt or barcode scan; other codes or non-OK results
     * leave the flag unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if ((resultCode == Activity.RESULT_OK) && requestCode == LOCATION_ENABLING) {
            this.disableLoginForThisActivity = true;
            layoutLogin.setVisibility(View.GONE);
        }
        if ((resultCode == Activity.RESULT_OK) && requestCode == LOCATION_PERMISSION_ENABLING) {
            this.disableLoginForThisActivity = true;
            layoutLogin.setVisibility(View.GONE);
        }
        // The scanner is launched only from the add dialog's barcode image, so etDeviceSerial
        // exists when a result arrives. setText also runs the field's TextWatcher, so the scanned
        // text is formatted like typed input.
        if ((resultCode == Activity.RESULT_OK) && requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

            if (scanResult != null) {
                this.disableLoginForThisActivity = true;
                layoutLogin.setVisibility(View.GONE);
                etDeviceSerial.setText(scanResult.getContents());
            } else {
                Log.e(TAG + "Barcode", "Barcode scan unsuccessful");
                Toast.makeText(mContext, R.string.error_barcode_scan_unsuccessful_msg, Toast.LENGTH_SHORT).show();
            }

        }


        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * For the tapped lock, this clears authentication, disconnects it, and keeps iRunning true
     * only when unlock-in-range is on and its lock state is UNLOCKED. Every other saved lock that
     * is authenticated, not disconnected and not itself thunder-clicked is reconnected through
     * connectLockOnClick.
     */
    @Override
    public void onClicked_Thunder(String deviceMac) {
        Log.d(TAG, "onClicked_Thunder: " + deviceMac);
        for (DeviceStorage d : Global.savedDevices) {
            if (d.getMacAddress().equals(deviceMac)) {
                d.setIsClickedThunder(true);
                d.setAuthenticated(false);
                d.iRunning(false);
                d.getDevice().disconnect();
                if (d.getUnlockInRange() && d.getDeviceLockState().equals(DeviceStorage.DeviceStatus.UNLOCKED)) {
                    d.iRunning(true);
                } else {
                    d.iRunning(false);
                }
            } else {
                if (!d.isClickedThunder() && !d.isDisconnected() && d.isAuthenticated()) {
                    connectLockOnClick(d.getMacAddress());
                }
            }
        }
    }

    /**
     * Forwards pause and resume to mBleManager so the BLE manager follows this activity's
     * lifecycle.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.mBleManager.onPause();
    }

    /**
     * showLoginScreenOnResume runs on every resume, including the first after onCreate; this is
     * how a stored PIN is asked for at start-up.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.mBleManager.onResume();
        showLoginScreenOnResume();
    }

    /**
     * Shared click handler for the store and logo images, the add and confirm buttons, and the
     * barcode image inside the add dialog.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_new_device:
                openNewDeviceDialog();
                break;
            case R.id.buy_lock_button:
                openBuyStoreLocation();
                break;
            case R.id.button_confirm_new_pin:
                // A valid PIN hides the login layout and shows the device views; an invalid PIN
                // leaves the screen as it is.
                if (mAuthentication.isPinValid(etPin.getText().toString())) {
                    layoutLogin.setVisibility(View.GONE);
                    mAuthentication.showOtherLayouts(toolbar, layoutDevice);
                }
                break;
            case R.id.main_craftsman_logo:
                openAboutUs();
                break;
            case R.id.dialog_barcode_scanner:
                openBarCodeScanner();
                break;

        }
    }

    /**
     * Debounced tap on a lock. A tap within DISABLE_BUTTON_TIME of the last accepted one is
     * dropped: after an accepted tap at 5000 ms, a tap at 5600 ms is dropped and one at 6100 ms
     * passes. An accepted tap stops any running scan, then operates an authenticated lock or
     * starts a connect scan for one that is not.
     */
    @Override
    public void onClicked(String deviceAddress) {
        if (SystemClock.elapsedRealtime() - mLastClickTime < DISABLE_BUTTON_TIME) {
            Log.e(TAG + " onClicked", "Click on multiple buttons at same time are disabled!");
        } else {
            mLastClickTime = SystemClock.elapsedRealtime();
            // checkForBlePermissions returns true when a check failed and a system prompt was
            // opened, so the lock is touched only when it returns false.
            if (!checkForBlePermissions()) {
                if (mBleManager.is(BleManagerState.SCANNING)) {
                    mBleManager.stopScan();
                }
                if (Device.isDeviceAuthenticated(deviceAddress)) {
                    operateLockOnClick(deviceAddress);
                } else {
                    connectLockOnClick(deviceAddress);
                }
            }
        }
    }

    /**
     * Opening settings leaves this activity, so the next resume skips the PIN once.
     */
    @Override
    public void onSettingClicked() {
        this.disableLoginForThisActivity = true;
    }

    @Override
    protected Context getContext() {
        return this;
    }

    /**
     * Confirming the alert skips the PIN once on the next resume, the same way opening settings
     * does.
     */
    @Override
    public void onAlertConfirm() {
        this.disableLoginForThisActivity = true;
    }

    /**
     * changeLayout(true) hides the add button and list and shows the connecting view; false
     * restores them. The list is refreshed either way.
     */
    @Override
    public void changeLayout(boolean show) {
        if (show) {
            showConnectingLayout(View.GONE, View.VISIBLE);
        } else {
            showConnectingLayout(View.VISIBLE, View.GONE);
        }
        mLeDeviceListAdapter.notifyDataSetChanged();
    }

    @Override
    public void notFound() {
        Alerts.showDeviceErrorAlert(getString(R.string.error_no_device_with_serial_no), mContext);
    }

    /**
     * Acts only on the saved lock with this address and unlock-in-range on, in one of two cases.
     * The first is its first run with nothing running; the second is when its locked-state check
     * is set. A pending lock-image click consumes the event: that flag is cleared and nothing is
     * sent. Otherwise the first-run and locked-state-check flags are cleared before
     * operateLockOnClick.
     */
    @Override
    public void UnlockInRangeList(String macAddress) {
        for (DeviceStorage deviceStorage : Global.savedDevices) {
            if (deviceStorage.getMacAddress().equals(macAddress)) {

                if (deviceStorage.getUnlockInRange() && deviceStorage.getDeviceIsFirstRun() && !deviceStorage.getiRunning()) {
                    if (deviceStorage.getIsLockImageClicked()) {
                        deviceStorage.setIsLockImageClicked(false);
                    } else {
                        Device.updateDeviceStateStatus_first_run(deviceStorage, false);
                        deviceStorage.setLockedStateCheck(false);
                        operateLockOnClick(macAddress);

                    }
                } else if (deviceStorage.getUnlockInRange() && deviceStorage.getLockedStateCheck()) {
                    if (deviceStorage.getIsLockImageClicked()) {
                        deviceStorage.setIsLockImageClicked(false);
                    } else {
                        Device.updateDeviceStateStatus_first_run(deviceStorage, false);
                        deviceStorage.setLockedStateCheck(false);
                        operateLockOnClick(macAddress);

                    }
                }
            }
        }
    }

    /**
     * On ACTION_FOUND, a discovered device whose address matches a saved lock with unlock-in-range
     * on is passed to operateLockOnClick.
     */
    private final BroadcastReceiver mBtReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();


            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                for (int i = 0; i < Global.savedDevices.size(); i++) {
                    if (Global.savedDevices.get(i).getUnlockInRange() && Global.savedDevices.get(i).getMacAddress().equals(device.getAddress())) {
                        operateLockOnClick(device.getAddress());
                    }
                }
            }
        }
    };

    /**
     * Starts BluetoothEnabler, then reassigns mBleManager from BleManager.get(this, config) so the
     * reconnect filter is part of its config. An AlertManager checks Bluetooth support through
     * Alerts and is set as the UhOh listener.
     */
    private void setBtConfig() {
        BluetoothEnabler.start(this);
        mBleManager = BleManager.get(this);
        BleNodeConfig.DefaultReconnectFilter reconnectFilter = new BleNodeConfig.DefaultReconnectFilter(Interval.secs(0.0), Interval.secs(30), Interval.secs(0.0), Interval.mins(2160));

        BleManagerConfig config = new BleManagerConfig();
        config.reconnectFilter = reconnectFilter;

        mBleManager = BleManager.get(this, config);
        AlertManager alertManager = new AlertManager(this, mBleManager);
        Alerts.isBluetoothSupported(mBleManager, alertManager);
        mBleManager.setListener_UhOh(alertManager);
    }

    public void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * Builds the helpers, loads the saved devices, wires the views and list, then starts
     * auto-connect. Device.initGlobalDevices must run before the adapter is created, because the
     * adapter wraps Global.savedDevices.
     */
    private void init() {
        mContext = this;
        alerts = new Alerts(mContext);
        mAuthentication = new Authentication(this);
        mWebHelper = new WebHelper(mContext);
        initToolbar();
        Device.initGlobalDevices(mContext);

        layoutLogin = findViewById(R.id.login_main);
        // The login layout starts hidden; showLoginScreenOnResume shows it later if a PIN is
        // stored.
        layoutLogin.setVisibility(View.GONE);
        layoutAlert = findViewById(R.id.alert_container);
        layoutAlert.setVisibility(View.GONE);
        layoutDevice = findViewById(R.id.device_container);
        layoutConnecting = findViewById(R.id.device_connecting_alert);
        layoutLogin = findViewById(R.id.login_main);
        //login stuff
        etPin = findViewById(R.id.et_new_pin);
        etPin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    Keyboard.hideKeyboard(v, mContext);
                } else {
                    Keyboard.showKeyboard(etPin, mContext);
                }
            }
        });
        Keyboard.setKeyboardDelay(etPin, mContext);

        boolean isUserAuth = SpHelper.getSharedPreferenceBoolean(this, "USER_AUTH", false); //get the status of user
        // With no stored PIN, or right after one was created, the device views are shown at once.
        if (!isUserAuth || isFirstAuthCreated) {
            layoutLogin.setVisibility(View.GONE);
            mAuthentication.showOtherLayouts(toolbar, layoutDevice);
        }

        btnAddNewDevice = findViewById(R.id.add_new_device);
        btnConfirmPin = findViewById(R.id.button_confirm_new_pin);

        lstDevice = findViewById(R.id.device_list);
        lstDevice.setVisibility(View.VISIBLE);
        imgOpenWebsite = findViewById(R.id.buy_lock_button);
        imgOpenAbout = findViewById(R.id.main_craftsman_logo);

        mLeDeviceListAdapter = new DeviceListAdapter(this, Global.savedDevices);//Add used devices from sharedpreferences to list of discovered
        lstDevice.setAdapter(mLeDeviceListAdapter);
        mLeDeviceListAdapter.notifyDataSetChanged();
        setClickListeners();
        // Statuses are seeded after the adapter exists and before setAutoConnect begins
        // connecting.
        setStateOfLock();

        // Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(Constants.UNLOCK_INRANGE);
        // Registered here in init and unregistered in onDestroy.
        registerReceiver(mBtReceiver, filter);

        // An empty device list posts no runnable, so the auto-connect loop never starts.
        if (Global.savedDevices.size() > 0) {
            setAutoConnect();
        }
    }

    /**
     * Handles the device at counter. If it is set to auto-connect and its Bluetooth-on check
     * passes, connectLockOnClick runs on the UI thread. counter advances either way, and once it
     * reaches the list size the pending runnable is removed.
     */
    public void connectionFunction() {
        if (counter < Global.savedDevices.size()) {

            final DeviceStorage deviceStorage = Global.savedDevices.get(counter);

            Log.d(TAG, "Device: " + deviceStorage.getDeviceName() + " auto connect? " + deviceStorage.isAutoConnected());
            if (deviceStorage.isAutoConnected()) {
                if (deviceStorage.isBluetoothOnCheck()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            connectLockOnClick(deviceStorage.getMacAddress());
                        }
                    });
                }

            }
            counter++;
        } else {
            handler.removeCallbacks(runnable);
        }
    }

    public void setAutoConnect() {
        handler.post(runnable);
    }

    private void setClickListeners() {
        imgOpenWebsite.setOnClickListener(this);
        btnConfirmPin.setOnClickListener(this);
        btnAddNewDevice.setOnClickListener(this);
        imgOpenAbout.setOnClickListener(this);
    }

    /**
     * The flag is set first, so returning from the scanner or browser skips the PIN. The external
     * scanner is started by its intent action; if starting throws, a toast is shown and
     * Constants.BARCODE_SCANNER_URL is opened instead.
     */
    private void openBarCodeScanner() {
        this.disableLoginForThisActivity = true;
        try {
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            startActivityForResult(intent, IntentIntegrator.REQUEST_CODE);
        } catch (Exception e) {
            Toast.makeText(mContext, R.string.error_barcode_scanner_required, Toast.LENGTH_LONG).show();
            mWebHelper.openWebSite(Uri.parse(Uri.decode(Constants.BARCODE_SCANNER_URL)));
        }
    }

    /**
     * Consumes the one-shot flag: if it is set, it is cleared and nothing else happens. Otherwise,
     * when a PIN is stored, the field is cleared, login is shown and the device views are hidden.
     * Enter or the IME Done action then presses the confirm button; returning false leaves the
     * keyboard's default handling in place.
     */
    private void showLoginScreenOnResume() {
        if (this.disableLoginForThisActivity) {
            this.disableLoginForThisActivity = false;
        } else {
            if (SpHelper.getSharedPreferenceBoolean(this, "USER_AUTH", false)) {
                etPin.getText().clear(); //OnResume allways reset Pin!
                layoutLogin.setVisibility(View.VISIBLE);
                mAuthentication.hideOtherLayouts(toolbar, layoutDevice);

                Keyboard.setKeyboardDelay(etPin, mContext);
                etPin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                                actionId == EditorInfo.IME_ACTION_DONE) {
                            btnConfirmPin.performClick();
                        }
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Opens only when checkForBlePermissions returns false. Builds the add dialog with a hex
     * custom keyboard on the serial field, live serial formatting, and a confirm image that
     * validates input and starts a scan for the new lock.
     */
    private void openNewDeviceDialog() {
        if (!checkForBlePermissions()) {//if return false we have not all its ok
            dialogLayout = getLayoutInflater().inflate(R.layout.dialog_add_new_device, null);
            imgDialogConfirm = dialogLayout.findViewById(R.id.dialog_confirm);
            etDeviceName = dialogLayout.findViewById(R.id.dialog_add_name);
            etDeviceSerial = dialogLayout.findViewById(R.id.dialog_add_serial);
            etDeviceSerial.setOnClickListener(this);
            ImageView imgBarcodeScanner = dialogLayout.findViewById(R.id.dialog_barcode_scanner);
            imgBarcodeScanner.setOnClickListener(this);

            etDeviceName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        Keyboard.hideKeyboard(v, mContext); //to hide keyboard, if clicked on other ET
                    }
                }
            });
            //show add device dialog
            AlertDialog.Builder dialogAddNewDevice = new AlertDialog.Builder(this);
            dialogAddNewDevice.setCancelable(true);
            dialogAddNewDevice.setView(dialogLayout);
            final AlertDialog dialog = dialogAddNewDevice.create();
            dialog.show();
            etDeviceName.requestFocus();

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (null != imm)
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

            //Add custom keyboard to the dialog
            mCustomKeyboard = new CustomKeyboard(R.id.keyboard_view, R.layout.hex_keyboard, dialogLayout, dialog);
            mCustomKeyboard.registerEditText(R.id.dialog_add_serial, dialogLayout);

            dialogLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCustomKeyboard.isCustomKeyboardVisible()) {
                        mCustomKeyboard.hideCustomKeyboard();
                    }
                }
            });

            etDeviceSerial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    etDeviceSerial.setSelection(etDeviceSerial.getText().length()); //always set cursor at the end
                }
            });

            etDeviceSerial.addTextChangedListener(new TextWatcher() {
                // Holds the text length just before each edit, so Validators.formatSerialInput can
                // compare it with the edited text.
                int length_before = 0;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    length_before = s.length();
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    Validators.formatSerialInput(s, length_before);
                }

            });

            imgDialogConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "imgDialogConfirm click");

                    // Dashes are stripped from the serial, and newlines in the name become spaces.
                    // For serial "AB12-CD34" the scan gets "AB12CD34" and the last-four value
                    // "CD34". The substring needs at least four characters and runs only after
                    // validateDeviceData returns true.
                    String serial = etDeviceSerial.getText().toString().replace("-", "");
                    String name = etDeviceName.getText().toString().trim().replace("\n", " ");

                    if (Validators.validateDeviceData(serial, name, mContext)) {
                        showConnectingLayout(View.GONE, View.VISIBLE);
                        Scan scan = new Scan(mBleManager, mContext, mLeDeviceListAdapter);
                        scan.scanForNewDevices(name, serial, serial.substring(serial.length() - 4, serial.length()), mLeDeviceListAdapter);
                        dialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * hide is applied to the add button and list, and show to the connecting layout; callers pass
     * GONE/VISIBLE pairs.
     */
    private void showConnectingLayout(int hide, int show) {
        btnAddNewDevice.setVisibility(hide);
        layoutConnecting.setVisibility(show);
        lstDevice.setVisibility(hide);
    }

    /**
     * Checks run in order and stop at the first failure: OS location services, then location
     * permission. A failure sets the no-PIN flag, opens a system prompt whose result returns under
     * its request code, and returns true. When both pass, an adapter that is off or turning off is
     * asked to turn on, and false is returned without waiting for it.
     */
    private boolean checkForBlePermissions() {
        boolean someCheckFailed = false;
        if (!mBleManager.isLocationEnabledForScanning_byOsServices()) {
            this.disableLoginForThisActivity = true;
            Boast.makeText(mContext, R.string.error_location_services_off, Toast.LENGTH_SHORT).show();
            mBleManager.turnOnLocationWithIntent_forOsServices((Activity) mContext, LOCATION_ENABLING);
            someCheckFailed = true;
        } else if (!mBleManager.isLocationEnabledForScanning()) {
            this.disableLoginForThisActivity = true;
            mBleManager.turnOnLocationWithIntent_forPermissions((Activity) mContext, LOCATION_PERMISSION_ENABLING);
            someCheckFailed = true;
        } else {
            if (mBleManager.is(BleManagerState.OFF) || mBleManager.is(BleManagerState.TURNING_OFF)) {
                mBleManager.turnOn();
            }
        }
        return someCheckFailed;
    }

    /**
     * Opens the store URL from Constants.getWebUrl and skips the PIN on return.
     */
    private void openBuyStoreLocation() {
        this.disableLoginForThisActivity = true;
        mWebHelper.openWebSite(Uri.parse(Constants.getWebUrl()));
    }

    /**
     * The About screen opens only in the CRAFTSMAN flavour; in other flavours the logo tap does
     * nothing.
     */
    private void openAboutUs() {
        if (BuildConfig.FLAVOR.equals(Constants.CRAFTSMAN_FLAVOUR)) {
            this.disableLoginForThisActivity = true;
            Intent i = new Intent(this, AboutActivity.class);
            startActivity(i);
        }
    }

    /**
     * Lock or unlock for a saved lock. If it is not connected, its authentication flag is cleared
     * so the next tap in onClicked takes the connect path. If it is connected, the temp state is
     * set, the lock is marked IN_PROGRESS, the list is refreshed, and Lock.lockUnlock is started.
     * A failed lookup only logs.
     */
    public void operateLockOnClick(String deviceAddress) {
        BleDevice device = Device.getDeviceByAddress(Global.savedDevices, deviceAddress);
        if (device != null) {
            if (!device.is(BleDeviceState.CONNECTED)) {
                Log.e(TAG,
                        "OnClicked: Device " + device.getName_native() + " Mac:" + device.getMacAddress() + " is not connected! Can't perform operation  while device is disconnected");
                //if device is not connected, definitively not authenticated.
                // If problem on client side this will help ons restart whole process
                Device.setDeviceAuthentication(deviceAddress,
                        false);
            } else {
                Device.setDeviceTempState();
                setDeviceInWaitStatus(deviceAddress);
                mLeDeviceListAdapter.notifyDataSetChanged();
                Lock.lockUnlock(
                        Device.getDeviceByAddress(Global.savedDevices, deviceAddress),
                        mLeDeviceListAdapter,
                        mContext,
                        mBleManager);
            }
        } else {
            Log.e(TAG, "OnClicked: device is null!");
        }
    }

    /**
     * Uses the same connection check as operateLockOnClick, then starts Lock.lockAutomatically,
     * refreshing the list before and after the call.
     */
    private void operatorAutoLockOutRange(String deviceAddress) {
        BleDevice device = Device.getDeviceByAddress(Global.savedDevices, deviceAddress);
        if (device != null) {
            if (!device.is(BleDeviceState.CONNECTED)) {
                Log.e(TAG,
                        "OnClicked: Device " + device.getName_native() + " Mac:" + device.getMacAddress() + " is not connected! Can't perform operation  while device is disconnected");
                //if device is not connected, definitively not authenticated.
                // If problem on client side this will help ons restart whole process
                Device.setDeviceAuthentication(deviceAddress,
                        false);
            } else {
                mLeDeviceListAdapter.notifyDataSetChanged();
                Lock.lockAutomatically(
                        Device.getDeviceByAddress(Global.savedDevices, deviceAddress),
                        mLeDeviceListAdapter,
                        mContext,
                        mBleManager);
                mLeDeviceListAdapter.notifyDataSetChanged();
            }
        } else {
            Log.e(TAG, "OnClicked: device is null!");
        }
    }

    /**
     * Counterpart for value "0": the same connection check, then Lock.lockAutomaticallyRemove,
     * with a refresh on both sides.
     */
    private void operatorAutoLockOutRangeRemove(String deviceAddress) {
        BleDevice device = Device.getDeviceByAddress(Global.savedDevices, deviceAddress);
        if (device != null) {
            if (!device.is(BleDeviceState.CONNECTED)) {
                Log.e(TAG,
                        "OnClicked: Device " + device.getName_native() + " Mac:" + device.getMacAddress() + " is not connected! Can't perform operation  while device is disconnected");
                //if device is not connected, definitively not authenticated.
                // If problem on client side this will help ons restart whole process
                Device.setDeviceAuthentication(deviceAddress,
                        false);
            } else {

                mLeDeviceListAdapter.notifyDataSetChanged();
                Lock.lockAutomaticallyRemove(
                        Device.getDeviceByAddress(Global.savedDevices, deviceAddress),
                        mLeDeviceListAdapter,
                        mContext,
                        mBleManager);
                mLeDeviceListAdapter.notifyDataSetChanged();
            }
        } else {
            Log.e(TAG, "OnClicked: device is null!");
        }
    }

    /**
     * Sets the temp device state and starts a new Scan for this saved address; the Scan object is
     * not kept, so every call creates its own.
     */
    public void connectLockOnClick(String deviceAddress) {
        Log.d(TAG, "connectLockOnClick: " + deviceAddress);
        Device.setDeviceTempState();
        Scan scan = new Scan(mBleManager, mContext, mLeDeviceListAdapter);
        scan.scanForCurrentDevices(deviceAddress, mLeDeviceListAdapter);
        Log.e(TAG + " onClicked", "Device is not authenticated, lets auth device...");
    }

    /**
     * Marks the lock as waiting in the adapter and sets its stored status to IN_PROGRESS.
     */
    private void setDeviceInWaitStatus(String deviceAddress) {
        Device.setToWaitState(deviceAddress, mLeDeviceListAdapter);
        Device.changeDeviceState(DeviceStorage.DeviceStatus.IN_PROGRESS, deviceAddress);
    }

    /**
     * Builds the adapter-state receiver; its filter holds only ACTION_STATE_CHANGED. STATE_OFF
     * shows the alert and hides the add button, and STATE_ON reverses that. TURNING_ON clears
     * unclear statuses and marks Bluetooth on. TURNING_OFF resets device data, updates the unlock
     * status and marks Bluetooth off.
     */
    private void initBTReceiver() {
        filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        btReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action != null) {
                    switch (action) {
                        case BluetoothAdapter.ACTION_STATE_CHANGED:
                            // A missing extra yields BluetoothAdapter.ERROR, which matches no
                            // case, so nothing changes.
                            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                            switch (state) {
                                case BluetoothAdapter.STATE_OFF:
                                    btnAddNewDevice.setVisibility(View.GONE);
                                    layoutDevice.setVisibility(View.VISIBLE);
                                    layoutAlert.setVisibility(View.VISIBLE);
                                    lstDevice.setVisibility(View.VISIBLE);
                                    break;
                                case BluetoothAdapter.STATE_TURNING_ON:
                                    Device.disposeUnclearStatus();
                                    Device.isBluettothOn(true);
                                    mLeDeviceListAdapter.notifyDataSetChanged();
                                    break;

                                case BluetoothAdapter.STATE_ON:
                                    mLeDeviceListAdapter.notifyDataSetChanged();
                                    btnAddNewDevice.setVisibility(View.VISIBLE);
                                    layoutAlert.setVisibility(View.GONE);
                                    layoutDevice.setVisibility(View.VISIBLE);
                                    lstDevice.setVisibility(View.VISIBLE);
                                    break;

                                case BluetoothAdapter.STATE_TURNING_OFF:
                                    lstDevice.setVisibility(View.VISIBLE);
                                    btnAddNewDevice.setVisibility(View.GONE);
                                    layoutDevice.setVisibility(View.VISIBLE);
                                    Device.resetDeviceData();
                                    Device.updateStatusofUnlock(true);
                                    Device.isBluettothOn(false);
                                    mLeDeviceListAdapter.notifyDataSetChanged();
                                    break;
                            }
                            break;
                        case BluetoothDevice.ACTION_FOUND:
                            Toast.makeText(getApplicationContext(), R.string.action_found, Toast.LENGTH_LONG).show();
                            break;
                        case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                            Toast.makeText(getApplicationContext(), R.string.discovered, Toast.LENGTH_LONG).show();
                            break;
                        case BluetoothDevice.ACTION_ACL_CONNECTED:
                            Toast.makeText(getApplicationContext(), R.string.connected, Toast.LENGTH_LONG).show();
                            break;
                        case BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED:
                            Toast.makeText(getApplicationContext(), R.string.disconnector_request, Toast.LENGTH_LONG).show();
                            break;
                        case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                            Toast.makeText(getApplicationContext(), R.string.action_connected, Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            }
        };
    }

    /**
     * Builds Crashlytics with its core reporting not disabled and registers it with Fabric for
     * this activity.
     */
    private void initCrashlytics() {
        Crashlytics crashlytics = new Crashlytics.Builder()
                .core(new CrashlyticsCore.Builder()
                        .disabled(false)
                        .build())
                .build();

        Fabric.with(this, crashlytics);
    }

}
