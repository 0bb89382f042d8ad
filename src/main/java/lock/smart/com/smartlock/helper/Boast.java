/*
 * Wraps Toast so that each show cancels the toast shown last, keeping quick messages from queueing
 * behind each other.
 */
package lock.smart.com.smartlock.helper;

import android.content.Context;
import android.widget.Toast;

/**
 * A Toast of which only one shows at a time: showing a Boast cancels the one shown before it.
 */
public class Boast {

    /**
     * The last shown Boast, shared by all callers; null until the first show.
     */
    private static Boast globalBoast = null;

    private Toast internalToast;

    private Boast(Toast toast) {
        internalToast = toast;
    }

    public static Boast makeText(Context context, CharSequence text, int duration) {
        return new Boast(Toast.makeText(context, text, duration));
    }

    public static Boast makeText(Context context, int resId, int duration) {
        return new Boast(Toast.makeText(context, resId, duration));
    }

    public void show() {
        if (globalBoast != null) {
            globalBoast.internalToast.cancel();
        }
        globalBoast = this;
        internalToast.show();
    }
}
