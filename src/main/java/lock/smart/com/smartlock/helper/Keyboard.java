/*
 * Shows and hides the soft keyboard through the system InputMethodManager, with a variant that
 * waits 50 ms before showing it.
 */
package lock.smart.com.smartlock.helper;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class Keyboard {

    public static void hideKeyboard(View back, Context ctx) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window token of the given view, so the view must be attached to a window for
        // the keyboard to be hidden.
        imm.hideSoftInputFromWindow(back.getWindowToken(), 0);
    }

    public static void showKeyboard(EditText editText, Context ctx){
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void setKeyboardDelay(final EditText et, final Context context){
        // Posts the show request to the edit text's message queue 50 ms later, so it runs after
        // the work already queued on that view.
        et.postDelayed(new Runnable() {
            @Override
            public void run() {
                Keyboard.showKeyboard(et,context);
            }
        }, 50);
    }
}
