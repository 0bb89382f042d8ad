/*
 * Shows Android alert dialogs for BLE problems: a plain not-supported notice and, as the
 * BleManager's UhOh listener, a dialog for each SweetBlue UhOh event whose message and buttons
 * follow the event's suggested remedy. Only the continue button of the reset remedy acts on the
 * manager, by calling reset().
 */
package lock.smart.com.smartlock.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;

import com.idevicesinc.sweetblue.BleManager;

import lock.smart.com.smartlock.R;

public class AlertManager implements BleManager.UhOhListener {
    
    private final BleManager bleManager;
    private final Context context;
    
    public AlertManager(Context context, BleManager bleMngr) {
        this.context = context;
        bleManager = bleMngr;
        // Registering here means that constructing an instance is enough to receive UhOh events
        // from this manager.
        bleManager.setListener_UhOh(this);
    }
    
    /**
     * Builds a titleless dialog in the SwipeDialogLight style with one neutral OK button that only
     * dismisses it.
     */
    void showBleNotSupported() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.SwipeDialogLight);
        final AlertDialog dialog = builder.create();
    
        // Window features must be requested before the dialog is shown, which is why this call
        // comes before show().
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    
        final String buttonText = context.getString(R.string.ok);
        final String message = context.getString(R.string.ble_not_supported);
    
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
    
        dialog.setMessage(message);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, buttonText, listener);
        dialog.show();
    }
    
    @Override public void onEvent(final UhOhEvent event) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final AlertDialog dialog = builder.create();
        
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                
                // Only the RESET_BLE branch adds a positive button, so the manager is reset only
                // when the user continues from that dialog.
                if( which == DialogInterface.BUTTON_POSITIVE )
                {
                    bleManager.reset();
                }
            }
        };

        dialog.setTitle(event.uhOh().name());
        
        // A remedy other than these three leaves the dialog with just its title and no message or
        // buttons.
        switch(event.uhOh().getRemedy())
        {
            case RESTART_PHONE:
            {
                dialog.setMessage(context.getString(R.string.uhoh_message_phone_restart));
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.ok), listener);
                break;
            }
            case RESET_BLE:
            {
                dialog.setMessage(context.getString(R.string.uhoh_message_nuke));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.cont), listener);
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), listener);
                break;
            }
            case WAIT_AND_SEE:
            {
                dialog.setMessage(context.getString(R.string.uhoh_message_weirdness));
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.ok), listener);
                break;
            }
        }
        
        // Each event builds a new dialog that is not yet showing, so this check passes and the
        // dialog is shown every time.
        if( !dialog.isShowing() )
        {
            dialog.show();
        }
    }
}
