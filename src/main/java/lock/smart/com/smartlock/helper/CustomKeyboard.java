/*
 * Replaces the system keyboard with a KeyboardView inside a dialog for the fields passed to
 * registerEditText. Focus or a touch on such a field shows the view and hides the soft input;
 * losing focus or the done key hides it again. Key presses arrive in mOnKeyboardActionListener,
 * which edits whichever EditText has focus in the dialog, so one keyboard serves several fields.
 */
package lock.smart.com.smartlock.helper;

import android.app.Dialog;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Hex keyboard (0-9, A-F, delete, done) shown in a dialog in place of the soft keyboard for the
 * registered fields. Keys are typed into the dialog's focused EditText.
 */
public class CustomKeyboard {

    /**
     * Primary code of the done key; every other code except KEYCODE_DELETE is typed as the
     * character with that code.
     */
    private static final int KEY_DONE = -3;

    private KeyboardView mKeyboardView;
    private Dialog mDialog;
    private Context mContext;

    public CustomKeyboard(int keyboardViewId, int keyboardLayoutId, View hostView, Dialog dialog) {
        mDialog = dialog;
        mContext = hostView.getContext();
        mKeyboardView = hostView.findViewById(keyboardViewId);
        mKeyboardView.setKeyboard(new Keyboard(mContext, keyboardLayoutId));
        mKeyboardView.setPreviewEnabled(false);
        // mOnKeyboardActionListener is already set here: field initializers run before the
        // constructor body, whatever their place in the file.
        mKeyboardView.setOnKeyboardActionListener(mOnKeyboardActionListener);
        mKeyboardView.setVisibility(View.GONE);
    }

    private KeyboardView.OnKeyboardActionListener mOnKeyboardActionListener = new KeyboardView.OnKeyboardActionListener() {
        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            // Keys are ignored while focus is outside an EditText, e.g. on a button of the dialog.
            View focus = mDialog.getCurrentFocus();
            if (!(focus instanceof EditText)) {
                return;
            }
            EditText editText = (EditText) focus;
            Editable editable = editText.getText();
            int start = editText.getSelectionStart();
            int end = editText.getSelectionEnd();
            // A negative selection start means no cursor, so input goes to the end of the text.
            if (start < 0) {
                start = editable.length();
                end = start;
            }
            if (primaryCode == Keyboard.KEYCODE_DELETE) {
                // A selection is deleted whole; min and max cover a selection made backwards,
                // where start is past end. Without one, the character before the cursor goes, and
                // nothing at position 0.
                if (start != end) {
                    editable.delete(Math.min(start, end), Math.max(start, end));
                } else if (start > 0) {
                    editable.delete(start - 1, start);
                }
            } else if (primaryCode == KEY_DONE) {
                hideCustomKeyboard();
            } else {
                // Typed characters replace any selection, e.g. 'A' over a selected "12" in "1234"
                // gives "A34".
                editable.replace(Math.min(start, end), Math.max(start, end), Character.toString((char) primaryCode));
            }
        }

        @Override
        public void onPress(int primaryCode) {
        }

        @Override
        public void onRelease(int primaryCode) {
        }

        @Override
        public void onText(CharSequence text) {
        }

        @Override
        public void swipeLeft() {
        }

        @Override
        public void swipeRight() {
        }

        @Override
        public void swipeDown() {
        }

        @Override
        public void swipeUp() {
        }
    };

    public boolean isCustomKeyboardVisible() {
        return mKeyboardView.getVisibility() == View.VISIBLE;
    }

    private void showCustomKeyboard(View v) {
        mKeyboardView.setVisibility(View.VISIBLE);
        mKeyboardView.setEnabled(true);
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closes any soft keyboard open on the field's window, so only one keyboard shows.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public void hideCustomKeyboard() {
        mKeyboardView.setVisibility(View.GONE);
        mKeyboardView.setEnabled(false);
    }

    /**
     * The field shows this keyboard instead of the soft one when it gains focus or is touched. A
     * touch listener is used because callers set their own click listener on the field.
     */
    public void registerEditText(int resId, View hostView) {
        EditText editText = hostView.findViewById(resId);
        editText.setShowSoftInputOnFocus(false);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showCustomKeyboard(v);
                } else {
                    hideCustomKeyboard();
                }
            }
        });
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    showCustomKeyboard(v);
                }
                // Returning false leaves the touch to the field itself, so cursor placement and
                // click listeners still run.
                return false;
            }
        });
    }
}
