/*
 * Lets the user set a PIN or skip it. The extra read in onCreate decides where the screen leads.
 * Without IS_PASSWORD_UPDATE, confirming or skipping opens MainActivity with "is_first" and closes
 * this screen. With it, both only close the screen, and skipping changes nothing stored.
 */
package lock.smart.com.smartlock.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import lock.smart.com.smartlock.R;
import lock.smart.com.smartlock.model.Authentication;
import lock.smart.com.smartlock.storage.SpHelper;

/**
 * PIN setup screen. Started from the splash and terms screens (then opens MainActivity) and from
 * AboutActivity with IS_PASSWORD_UPDATE (then only returns).
 */
public class AuthActivity extends BaseActivity {

    private EditText etPin;
    private EditText etPinConfirm;
    private Authentication mAuthentication;
    /**
     * False unless the starting intent carries IS_PASSWORD_UPDATE as true; a missing extra or
     * missing extras bundle leaves the default.
     */
    private boolean isPasswordUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isPasswordUpdate = extras.getBoolean(AboutActivity.IS_PASSWORD_UPDATE);
        }
        init();
    }

    @Override
    protected Context getContext() {
        return this;
    }

    private void init() {
        mAuthentication = new Authentication(this);
        etPin = findViewById(R.id.auth_pin);
        etPinConfirm = findViewById(R.id.auth_pin_confirm);

        Button btnConfirm = findViewById(R.id.auth_confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen stays open when addNewPin returns false, so the user can correct the
                // two fields and press again.
                if (mAuthentication.addNewPin(etPin.getText().toString(), etPinConfirm.getText().toString())) {
                    openMain();
                }
            }
        });

        Button btnSkip = findViewById(R.id.auth_skip);
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In update mode skipping leaves Authentication and the stored preferences
                // untouched and only closes the screen.
                if (isPasswordUpdate) {
                    finish();
                } else {
                    mAuthentication.onSkipPress();
                    // Splash routes to AuthActivity while neither USER_AUTH nor SKIP_AUTH is set.
                    SpHelper.setSharedPreferenceBoolean(AuthActivity.this, "SKIP_AUTH", true);
                    openMain();
                }
            }
        });
    }

    private void openMain() {
        if (!isPasswordUpdate) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("is_first", true);
            startActivity(intent);
        }
        // Finishing in both modes takes this screen off the back stack, so Back from MainActivity
        // does not return to PIN setup.
        finish();
    }
}
