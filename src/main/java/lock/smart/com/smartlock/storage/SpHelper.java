/*
 * Every setting goes through getPreferences, so all keys share one file and one namespace.
 */
package lock.smart.com.smartlock.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's settings, all kept in one private preferences file.
 */
public class SpHelper {

    private static final String PREFS_NAME = "smartlock_preferences";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void setSharedPreferenceString(Context context, String key, String value) {
        // apply() changes the in-memory copy at once and writes to disk in the background, so a
        // get right after sees the new value, but a disk failure is not reported.
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static String getSharedPreferenceString(Context context, String key, String defValue) {
        // defValue comes back when the key is absent, including right after removeKey; a key
        // stored as another type throws ClassCastException.
        return getPreferences(context).getString(key, defValue);
    }

    public static void setSharedPreferenceBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getSharedPreferenceBoolean(Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    public static void removeKey(Context context, String key) {
        getPreferences(context).edit().remove(key).apply();
    }
}
