/*
 * Application subclass that keeps a static handle to itself, holds static device lists and a
 * single device slot shared across the app, and starts Stetho in onCreate.
 */
package lock.smart.com.smartlock.model;

import android.app.Application;

import com.facebook.stetho.Stetho;
import com.idevicesinc.sweetblue.BleDevice;

import java.util.ArrayList;
import java.util.List;

public class Global extends Application {

    private static Global instance;

    /**
     * Returns null until onCreate has run.
     */
    public static Global get() {
        return instance;
    }

    /**
     * These lists are static, so every component in the process reads and changes the same
     * instances.
     */
    public static List<DeviceStorage> savedDevices = new ArrayList<>();
    public static List<DeviceStorage> checker = new ArrayList<>();
    public static String TAG = Global.class.getSimpleName();

    public static BleDevice tempDevice;

    public static boolean isOtaChecked = false;



    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Stetho.initializeWithDefaults(this);
    }
}
