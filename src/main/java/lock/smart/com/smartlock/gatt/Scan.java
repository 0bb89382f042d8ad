/*
 * Drives SweetBlue scanning and connection for lock devices held in Global.savedDevices,
 * refreshing a DeviceListAdapter and calling back into the MainActivity passed as context.
 * scanForNewDevices looks for an unsaved device whose advertised name matches a serial fragment,
 * and scanForCurrentDevices reaches a saved device either straight from its MAC or through a scan.
 * Both paths end in areDevicesDiscovered, which connects with an authentication transaction that
 * hands the work to the app's Auth class. Its state listener turns connection states into device
 * statuses and list refreshes. The shared state is the global device list and the adapters;
 * per-call flags live in one-element arrays captured by the listeners.
 */
package lock.smart.com.smartlock.gatt;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleDeviceState;
import com.idevicesinc.sweetblue.BleManager;
import com.idevicesinc.sweetblue.BleTransaction;

import lock.smart.com.smartlock.activity.MainActivity;
import lock.smart.com.smartlock.adapters.DeviceListAdapter;
import lock.smart.com.smartlock.helper.Alerts;
import lock.smart.com.smartlock.helper.Device;
import lock.smart.com.smartlock.helper.Logging;
import lock.smart.com.smartlock.helper.Validators;
import lock.smart.com.smartlock.interfaces.AuthCallback;
import lock.smart.com.smartlock.interfaces.IConnectionLayout;
import lock.smart.com.smartlock.interfaces.IDeviceIsAdd;
import lock.smart.com.smartlock.model.Constants;
import lock.smart.com.smartlock.model.DeviceStorage;
import lock.smart.com.smartlock.model.Global;

public class Scan {

    private final String TAG = Scan.class.getSimpleName();
    private BleManager mBleManager;
    private Context mContext;
    private DeviceListAdapter mAdapter;
    private IDeviceIsAdd mIDeviceIsAdd;
    private IConnectionLayout mIConnectionLayout;
    
    /**
     * The context is cast to MainActivity for both callback fields, so any other Context type
     * throws ClassCastException here. The adapter stored here is used only by disconnect handling
     * and setInProgressState, while the adapter parameters of the scan methods drive their other
     * refreshes.
     */
    public Scan(BleManager bleManager, Context context, DeviceListAdapter adapter) {
        mBleManager = bleManager;
        mContext = context;
        mAdapter = adapter;
        mIConnectionLayout = (MainActivity) context;
        mIDeviceIsAdd = (MainActivity) context;
    }

    /**
     * name and serial become the new DeviceStorage, and serialPart is matched against advertised
     * names. If the serial is already saved, hasDeviceAlready shows an alert, but the scan still
     * starts and its listener ignores every event.
     */
    public void scanForNewDevices(final String name, final String serial, final String serialPart, final DeviceListAdapter adapter) {
        Log.d(TAG, "scanForNewDevices");
        // One-element arrays let the anonymous listener and runnable change values captured from
        // this method, because captured locals must be effectively final.
        final boolean[] isTriggered = {false};

        // false is only the starting value, so the result is true only if some saved entry has
        // this serial.
        boolean alreadyHas = hasDeviceAlready(serial, false);

        final DeviceStorage[] device = new DeviceStorage[1];
        mBleManager.startScan(Constants.SCAN_TIMEOUT, new BleManager.DiscoveryListener() {

            @Override
            public void onEvent(DiscoveryEvent discoveryEvent) {
                Log.d(TAG, "scanForNewDevices DiscoveryEvent: " + discoveryEvent.macAddress() + " " + discoveryEvent.device().getName_native());
                // Accepts a device only when the serial is not a duplicate, its MAC is not already
                // saved, and its native name passes the check against serialPart.
                if (!alreadyHas && !Device.isDeviceInList(Global.savedDevices, discoveryEvent.device().getMacAddress()) && Validators.scanDeviceName(discoveryEvent.device().getName_native(), serialPart)) {

                    // Recording the device before stopping the scan lets the delayed runnable see
                    // a non-null device and skip the not-found path.
                    device[0] = new DeviceStorage(name, serial, discoveryEvent.device());
                    mBleManager.stopAllScanning();
                    Log.d(TAG, "scanForNewDevices - areDevicesDiscovered");
                    areDevicesDiscovered(discoveryEvent.device(), adapter, true, device[0]);
                    Log.i("Device with valid name:", discoveryEvent.device().getName_native());
                }
            }
        });

        // The no-argument Handler binds to the calling thread's Looper, so this must be called on
        // a Looper thread such as the UI thread. The delay is POST_SCAN_PERIOD (15 s), not
        // Constants.SCAN_TIMEOUT.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Not-found is reported only when no device matched and the serial was not a
                // duplicate, which was already alerted. The list is refreshed in every case.
                if(!isTriggered[0] && device[0] == null && !alreadyHas) {
                    mIDeviceIsAdd.notFound();
                    isTriggered[0] = true;
                    mIConnectionLayout.changeLayout(false);
                }
                adapter.notifyDataSetChanged();
            }
        }, Constants.POST_SCAN_PERIOD);
    }

    /**
     * When a saved entry exists and newDevice returns a device, this connects directly and returns
     * early, so neither the scan nor the read/write listener below is set up on that path.
     */
    public void scanForCurrentDevices(final String address, final DeviceListAdapter adapter) {
        Log.d(TAG, "scanForCurrentDevices");
        DeviceStorage device = Device.getDeviceStorageByAddress(Global.savedDevices, address);
        if(device != null) {
            BleDevice bd = mBleManager.newDevice(address);
            if(bd != null) {
                Log.d(TAG, "scanForCurrentDevices - areDevicesDiscovered");
                areDevicesDiscovered(bd, adapter, false, device);
                return;
            }
        }

        // Otherwise this scans for up to the authentication timeout. Each discovered device that
        // is already saved gets its BleDevice attached to its storage entry, but only the one with
        // the requested address is connected.
        mBleManager.startScan(Constants.SCAN_TIMEOUT_AUTHENTICATION, new BleManager.DiscoveryListener() {

            @Override
            public void onEvent(DiscoveryEvent discoveryEvent) {
                String macAddress = discoveryEvent.device().getMacAddress();
                if (Device.isDeviceInList(Global.savedDevices, macAddress)) {

                    Device.addBleDeviceToDeviceStorage(Global.savedDevices, discoveryEvent.device());

                    if (macAddress.equals(address)) {
                        DeviceStorage device = Device.getDeviceStorageByAddress(Global.savedDevices, address);

                        Log.d(TAG, "MAC Address: " + macAddress + " device: " + device.getDeviceName());

                        Log.d(TAG, "scanForCurrentDevices - startScan - areDevicesDiscovered");
                        areDevicesDiscovered(discoveryEvent.device(), adapter, false, device); // Connect to the device -> Authentication, fetching key & data
                    }
                }
            }
        });

        // The listener is set on the manager rather than on one device, and it only logs data from
        // descriptor reads.
        mBleManager.setListener_ReadWrite(new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent e) {
                if(e.type() == BleDevice.ReadWriteListener.Type.READ && e.target() == BleDevice.ReadWriteListener.Target.DESCRIPTOR) {
                    Log.e("Battery data","Data: " + e.data_string());
                }
            }
        });

    }

    /**
     * Connects only when the BleDevice and the storage entry share a MAC address, and otherwise
     * just logs a debug message. isFirstRun is passed on to Auth and also stops the null-entry
     * error log on disconnect.
     */
    private void areDevicesDiscovered(final BleDevice bleDevice, final DeviceListAdapter adapter, final boolean isFirstRun, final DeviceStorage device) {
        Log.d(TAG, "areDevicesDiscovered");
        if(bleDevice.getMacAddress().equals(device.getMacAddress())) {

            // Set by the reconnecting states, it makes the next CONNECTING mark only this device
            // instead of putting the others into WAIT.
            final boolean[] isReconnecting = {false};

            bleDevice.connect(
                    new BleTransaction.Auth() {
                        @Override
                        protected void start(BleDevice transactionDevice) {
                            // Fully qualified: inside BleTransaction.Auth the simple name resolves to the library type
                            lock.smart.com.smartlock.gatt.Auth auth = new lock.smart.com.smartlock.gatt.Auth(mContext, device, adapter, isFirstRun, mBleManager,
                                    new AuthCallback() {
                                        @Override
                                        public void success() {
                                            succeed();
                                        }

                                        @Override
                                        public void error() {
                                            fail();
                                        }
                                    });

                            Log.d(TAG, "connect startAuthentication");
                            auth.startAuthentication(bleDevice);
                        }
                    },
                
                new BleDevice.StateListener() {
                    @Override
                    public void onEvent(StateEvent e) {
                        // On a normal connect, setInProgressState marks this device IN_PROGRESS
                        // and every other saved device with a MAC as WAIT. After a reconnect
                        // flagged below, only this device is marked.
                        if (e.didEnter(BleDeviceState.CONNECTING)) {
                            Log.i("Connection: ", "CONNECTING");
                            mBleManager.stopScan();
                            if (!isReconnecting[0]) {
                                setInProgressState(device);
                            } else {
                                device.setDeviceStatus(DeviceStorage.DeviceStatus.IN_PROGRESS);
                                adapter.notifyDataSetChanged();
                            }
                        }

                        // The scan is stopped again on CONNECTED, and the first-run status is
                        // updated when the saved entry is still on its first run.
                        if (e.didEnter(BleDeviceState.CONNECTED)) {
                            Log.i("Connection: ", "CONNECTED");
                            mBleManager.stopScan();
                            if(Device.isFirstRun(Global.savedDevices, device.getMacAddress())) {
                                Device.updateDeviceStateStatus_first_run(device, true);
                            }
                        }

                        if (e.didEnter(BleDeviceState.INITIALIZED)) {
                            Log.i("Connection: ", "INITIALIZED");
                        }

                        if (e.didEnter(BleDeviceState.PERFORMING_OTA)) {
                            Log.i("Connection: ", "OTA");

                        }

                        // The entry is looked up by the event's MAC, not the captured device. It
                        // is reset to AUTH with its log marked unavailable, and the waiting state
                        // of the others is disposed through mAdapter. The layout is switched back
                        // whether or not the entry was found.
                        if (e.didEnter(BleDeviceState.DISCONNECTED)) {
                            Log.i("Connection: ", "DISCONNECTED");
                            DeviceStorage deviceStorage = Device.getDeviceStorageByAddress(Global.savedDevices, e.macAddress());
                            if(deviceStorage != null && deviceStorage.getMacAddress() != null){
                                deviceStorage.setDeviceStatus(DeviceStorage.DeviceStatus.AUTH);
                                Device.updateLogStatus(deviceStorage.getMacAddress(), DeviceStorage.LogAndBatteryStatus.LOG_UNAVAILABLE);
                                Device.disposeWaitStatus(deviceStorage.getMacAddress(), mAdapter);
                            } else {
                                Device.disposeWaitStatus(e.device().getMacAddress(), mAdapter);

                                if(!isFirstRun) {
                                    Log.e(TAG + " on disconnect", " Device or device mac address is null");
                                }
                            }
                            Log.e("DISCONNECTED", "Device " + e.device().getName_native() + " is disconnected!");

                            mIConnectionLayout.changeLayout(false);
                        }

                        if (e.didEnter(BleDeviceState.AUTHENTICATING)) {
                            Log.i("Connection: ", "AUTHENTICATING");

                        }
                        if (e.didEnter(BleDeviceState.AUTHENTICATED)) {
                            Log.i("Connection: ", "AUTHENTICATED");
                        }

                        if (e.didEnter(BleDeviceState.BONDING)) {
                            Log.i("Connection: ", "BONDING");
                        }

                        if (e.didEnter(BleDeviceState.BONDED)) {
                            Log.i("Connection: ", "BONDED");
                        }

                        if (e.didEnter(BleDeviceState.UNBONDED)) {
                            Log.i("Connection: ", "UNBONDED");
                        }

                        if (e.didEnter(BleDeviceState.RECONNECTING_LONG_TERM)) {
                            Log.i("Connection: ", "RECONNECTING_LONG_TERM");
                            // The reconnect flag is set only while no firmware version has been
                            // recorded for the device. Log and battery are marked unavailable
                            // either way.
                            if (device.getLastFirmwareVersion() == null) {
                                isReconnecting[0] = true;
                            }

                            device.setLogAndBatteryStatus(DeviceStorage.LogAndBatteryStatus.LOG_BATTERY_UNAVAILABLE);
                            adapter.notifyDataSetChanged();

                        }
                        if (e.didEnter(BleDeviceState.RECONNECTING_SHORT_TERM)) {
                            Log.i("Connection: ", "RECONNECTING_SHORT_TERM");
                            if (device.getLastFirmwareVersion() == null) {
                                isReconnecting[0] = true;
                            }

                            device.setLogAndBatteryStatus(DeviceStorage.LogAndBatteryStatus.LOG_BATTERY_UNAVAILABLE);
                            adapter.notifyDataSetChanged();
                        }

                        if (e.didEnter(BleDeviceState.DISCOVERING_SERVICES)) {
                            Log.i("Connection: ", "DISCOVERING_SERVICES");
                        }
                    }

                });
        } else {
            Logging.debugMessage("areDevicesDiscovered: bleDevice.getMacAddress != device.getMacAddress", TAG, mContext);
        }
    }

    /**
     * The loop does not break, so each matching entry shows its own alert and layout change; two
     * saved entries with the serial show two alerts and return true. The alreadyHas argument is
     * returned unchanged when nothing matches.
     */
    private boolean hasDeviceAlready(String serial, boolean alreadyHas) {
        for(int i = 0; i < Global.savedDevices.size(); i++) {
            if(Global.savedDevices.get(i).getSerial().equals(serial)) {
                Alerts.showDeviceErrorAlert("There is device with that serial number!", mContext);
                mIConnectionLayout.changeLayout(false);
                alreadyHas = true;
            }
        }
        return alreadyHas;
    }

    /**
     * Entries with a null MAC are left as they are, and an empty list skips the refresh. Before an
     * entry is set to WAIT, its current status is copied into _tempStatus.
     */
    private void setInProgressState(DeviceStorage device) {
        if (!Global.savedDevices.isEmpty()) {
            for (DeviceStorage d : Global.savedDevices) {
                String mac = d.getMacAddress();
                if (mac != null) {
                    if (device != null && mac.equals(device.getMacAddress())) {
                        d.setDeviceStatus(DeviceStorage.DeviceStatus.IN_PROGRESS);
                    } else {
                        d.set_tempStatus(d.getDeviceStatus());
                        d.setDeviceStatus(DeviceStorage.DeviceStatus.WAIT);
                    }
                }
            }
            mAdapter.notifyDataSetChanged();
        }
    }
}
