/*
 * Builds the main screen's lock rows from a list of DeviceStorage entries and routes each row's
 * taps back to the hosting activity through the click interfaces, keyed by the lock's MAC address.
 * getView binds one entry to a row view, reusing convertView when the list offers one. Settings is
 * the only control acted on here as well: it stores the lock's BLE device in Global.tempDevice and
 * starts SettingsActivity with the entry.
 */
package lock.smart.com.smartlock.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import lock.smart.com.smartlock.R;
import lock.smart.com.smartlock.activity.SettingsActivity;
import lock.smart.com.smartlock.helper.Converter;
import lock.smart.com.smartlock.interfaces.IImageClicker;
import lock.smart.com.smartlock.interfaces.ISettingsClicker;
import lock.smart.com.smartlock.interfaces.ISwipeHandler;
import lock.smart.com.smartlock.interfaces.IThunderClicked;
import lock.smart.com.smartlock.model.DeviceStorage;
import lock.smart.com.smartlock.model.Global;

/**
 * One row per saved lock: name, status image, battery and the row's controls. The context must be
 * the activity implementing the click interfaces (MainActivity).
 */
public class DeviceListAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Held by reference, not copied: changes to this list show after notifyDataSetChanged, as
     * Alerts does after rename and remove.
     */
    private List<DeviceStorage> mDevices;

    public DeviceListAdapter(Context context, List<DeviceStorage> devices) {
        mContext = context;
        mDevices = devices;
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public Object getItem(int position) {
        return mDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when an earlier lock is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still carries the previous lock's text, image, visibility and listeners,
        // so every one of them is set again below.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.device_list_item, parent, false);
        }
        final DeviceStorage device = mDevices.get(position);
        // Captured as finals for the listeners; each tap reports the MAC of the lock this row
        // showed when it was bound.
        final String mac = device.getMacAddress();

        TextView txtName = convertView.findViewById(R.id.device_name);
        txtName.setText(device.getName());

        ImageView imgLock = convertView.findViewById(R.id.device_lock_image);
        imgLock.setImageResource(getStatusImage(device.getDeviceStatus()));
        imgLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set on the entry before the activity is told, so the entry already
                // carries it when onClicked runs.
                device.setIsLockImageClicked(true);
                ((IImageClicker) mContext).onClicked(mac);
            }
        });

        TextView txtBattery = convertView.findViewById(R.id.device_battery);
        // Battery text needs both log data marked available and a stored level; e.g. a level of
        // {0x55} shows 85 through battery_percent.
        if (device.getLogAndBatteryStatus() == DeviceStorage.LogAndBatteryStatus.LOG_AVAILABLE && device.getBatteryLevel() != null) {
            txtBattery.setText(mContext.getString(R.string.battery_percent, Converter.batteryLevelConvertToInt(device.getBatteryLevel())));
            txtBattery.setVisibility(View.VISIBLE);
        } else {
            // Set in both branches because a recycled row may have shown a battery value; GONE
            // also frees the row's space.
            txtBattery.setVisibility(View.GONE);
        }

        Button btnThunder = convertView.findViewById(R.id.device_thunder);
        btnThunder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((IThunderClicked) mContext).onClicked_Thunder(mac);
            }
        });

        Button btnRename = convertView.findViewById(R.id.device_rename);
        btnRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ISwipeHandler) mContext).onRename(mac);
            }
        });

        Button btnRemove = convertView.findViewById(R.id.device_remove);
        btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ISwipeHandler) mContext).onRemove(mac);
            }
        });

        Button btnSettings = convertView.findViewById(R.id.device_settings);
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ISettingsClicker) mContext).onSettingClicked();
                // Stored before the activity starts, so the BLE device reaches SettingsActivity
                // through Global while the entry itself goes as the DEVICE extra.
                Global.tempDevice = device.getDevice();
                Intent intent = new Intent(mContext, SettingsActivity.class);
                intent.putExtra(SettingsActivity.DEVICE, device);
                mContext.startActivity(intent);
            }
        });

        return convertView;
    }

    /**
     * A null status (not yet set) shows as DISMISS.
     */
    private int getStatusImage(DeviceStorage.DeviceStatus status) {
        if (status == DeviceStorage.DeviceStatus.LOCKED) {
            return R.drawable.lock_locked;
        } else if (status == DeviceStorage.DeviceStatus.UNLOCKED) {
            return R.drawable.lock_unlocked;
        } else if (status == DeviceStorage.DeviceStatus.AUTH) {
            return R.drawable.lock_auth;
        } else if (status == DeviceStorage.DeviceStatus.IN_PROGRESS) {
            return R.drawable.lock_progress;
        } else if (status == DeviceStorage.DeviceStatus.WAIT) {
            return R.drawable.lock_wait;
        }
        return R.drawable.lock_dismiss;
    }
}
