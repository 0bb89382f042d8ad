/*
 * Builds the app's message and confirmation dialogs and carries out what they confirm. Rename and
 * remove both edit Global.savedDevices in place, write the whole list as JSON under the "DEVICE"
 * preference and then call notifyDataSetChanged, so the stored copy, the shared list and the rows
 * stay in step. Leaving disconnects every lock through Device before finishing the activity.
 * Static methods take their context as a parameter; renameLock uses the one given to the
 * constructor.
 */
package lock.smart.com.smartlock.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleManager;

import java.util.Iterator;

import lock.smart.com.smartlock.R;
import lock.smart.com.smartlock.adapters.DeviceListAdapter;
import lock.smart.com.smartlock.model.DeviceStorage;
import lock.smart.com.smartlock.model.Global;
import lock.smart.com.smartlock.storage.SpHelper;

/**
 * The app's dialogs: plain alerts, rename and remove a lock, leave the app.
 */
public class Alerts {

    /**
     * Used by renameLock for the toast and for saving the list.
     */
    private Context mContext;

    public Alerts(Context context) {
        mContext = context;
    }

    public static void showAlert(String title, String message, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.SwipeDialogLight);
        // Cancelable, so Back or a tap outside also closes it; the only button just dismisses.
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Same as showAlert, without a title.
     */
    public static void showDeviceErrorAlert(String message, Context context) {
        showAlert(null, message, context);
    }

    /**
     * Shows the rename dialog. Confirming stores the trimmed name on the lock with that MAC and
     * saves the list under "DEVICE"; an empty name only shows a toast.
     */
    public void renameLock(AlertDialog.Builder builder, View dialogLayout, final EditText etName, final String mac,
                           ImageView confirm, final DeviceListAdapter adapter) {
        builder.setView(dialogLayout);
        builder.setCancelable(true);
        // The dialog is shown before the confirm listener is set; confirm is not a dialog button,
        // so the dialog closes only through dismiss below or by cancelling.
        final AlertDialog dialog = builder.create();
        dialog.show();

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed first, then newlines become spaces, e.g. "  Front\nDoor " becomes "Front
                // Door"; a name of only spaces ends up empty.
                String name = etName.getText().toString().trim().replace("\n", " ");
                if (name.isEmpty()) {
                    Boast.makeText(mContext, R.string.error_lock_name_empty, Toast.LENGTH_SHORT).show();
                    // Returns with the dialog still open, so the user can type again.
                    return;
                }
                // Every entry with that MAC is renamed, not just the first.
                for (DeviceStorage d : Global.savedDevices) {
                    if (d.getMacAddress().equals(mac)) {
                        d.setName(name);
                    }
                }
                // The saved JSON is the full list, so it matches Global.savedDevices after the
                // change.
                SpHelper.setSharedPreferenceString(mContext, "DEVICE", new Gson().toJson(Global.savedDevices));
                adapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });
    }

    /**
     * Asks before removing. OK disconnects the lock if it has a BLE device, drops it from the
     * list and saves the list under "DEVICE".
     */
    public static void removeLock(AlertDialog.Builder builder, final String mac, final DeviceListAdapter adapter,
                                  final Context context, BleManager bleManager) {
        builder.setMessage(R.string.remove_lock_question)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An explicit iterator lets remove drop entries during the loop without a
                        // ConcurrentModificationException; every entry with the MAC goes.
                        Iterator<DeviceStorage> iterator = Global.savedDevices.iterator();
                        while (iterator.hasNext()) {
                            DeviceStorage d = iterator.next();
                            if (d.getMacAddress().equals(mac)) {
                                BleDevice device = d.getDevice();
                                if (device != null) {
                                    // Entries without a BLE device are removed without a
                                    // disconnect.
                                    device.disconnect();
                                }
                                iterator.remove();
                            }
                        }
                        SpHelper.setSharedPreferenceString(context, "DEVICE", new Gson().toJson(Global.savedDevices));
                        adapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // Cancel dismisses without touching the list or the saved JSON.
        builder.create().show();
    }

    /**
     * Asks before leaving. OK disconnects every lock and finishes the activity.
     */
    public void exitPermission(final Activity activity, final BleManager bleManager) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.SwipeDialogLight);
        builder.setMessage(R.string.exit_app_question)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Disconnects before finishing; Cancel neither disconnects nor leaves.
                        Device.disconnectAllDevices(bleManager);
                        dialog.dismiss();
                        activity.finish();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Shows the "BLE not supported" alert when the phone has no Bluetooth Low Energy.
     */
    public static boolean isBluetoothSupported(BleManager bleManager, AlertManager alertManager) {
        boolean isSupported = bleManager.isBleSupported();
        if (!isSupported) {
            alertManager.showBleNotSupported();
        }
        // Callers can stop BLE setup on false; the alert has already been requested by then.
        return isSupported;
    }
}
