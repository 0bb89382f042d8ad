/*
 * Shows the About screen: a list of legal links and PIN actions, plus the app version, the device
 * manufacturer and model, and the Android release. The list rows are built from the "USER_AUTH"
 * shared preference, so their count and meaning depend on whether a PIN is set. Each click is
 * dispatched by row position. onCreate builds the UI once, and onResume rebuilds the list so that
 * a PIN added, changed or removed elsewhere shows up when the user returns.
 */
package lock.smart.com.smartlock.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import lock.smart.com.smartlock.BuildConfig;
import lock.smart.com.smartlock.R;
import lock.smart.com.smartlock.adapters.AboutListAdapter;
import lock.smart.com.smartlock.helper.WebHelper;
import lock.smart.com.smartlock.model.Authentication;
import lock.smart.com.smartlock.storage.SpHelper;

public class AboutActivity extends BaseActivity {

    private ListView aboutList;
    private AboutListAdapter adapter;
    private ArrayList<String> aboutDataList = new ArrayList<>();
    /**
     * Copy of the "USER_AUTH" preference, read in initUI and again in refreshList before
     * populateList branches on it.
     */
    private boolean isUserAuth;
    private WebHelper mWebHelper;
    private Context mContext;
    private Authentication auth;
    private TextView mDeviceInfoText;
    private TextView mAndroidVersionText;

    /**
     * Extra key that changePassword sets to true when it starts AuthActivity.
     */
    public static final String IS_PASSWORD_UPDATE = "is_password_update";

    /**
     * Row positions used by the click switch; they must match the order in which populateList adds
     * rows, so changing one means changing the other.
     */
    private static final int TERMS_OF_USE = 0;
    private static final int PRIVACY_POLICY = 1;
    private static final int CA_PRIVACY_POLICY = 2;
    private static final int CHANGE_PASSWORD = 3;
    /**
     * Position 4 exists only when the user is authenticated; with no PIN the list has four rows
     * and this case is never reached.
     */
    private static final int REMOVE_PIN_DIALOG = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        this.mContext = this;
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshList();
    }

    @Override
    protected Context getContext() {
        return this;
    }

    private void initUI() {
        auth = new Authentication(this);
        // Must be read before populateList, which chooses rows from it.
        isUserAuth = SpHelper.getSharedPreferenceBoolean(this, "USER_AUTH", false);
        populateList();
        TextView versionNumber = findViewById(R.id.version_number);
        mDeviceInfoText = findViewById(R.id.device_info);
        mAndroidVersionText = findViewById(R.id.android_version);
        setDeviceInfo();
        versionNumber.setText(BuildConfig.VERSION_NAME);
        mWebHelper = new WebHelper(mContext);
        adapter = new AboutListAdapter(this, aboutDataList);
        aboutList = findViewById(R.id.aboutListView);
        aboutList.setAdapter(adapter);
        aboutList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // With no PIN, row 3 is the add-PIN entry and still goes to changePassword; with a
                // PIN, row 3 is change and row 4 is remove.
                switch (position) {
                    case TERMS_OF_USE:
                        termsOfUse();
                        break;
                    case PRIVACY_POLICY:
                        privacyPolicy();
                        break;
                    case CA_PRIVACY_POLICY:
                        caPrivacyPolicy();
                        break;
                    case CHANGE_PASSWORD:
                        changePassword();
                        break;
                    case REMOVE_PIN_DIALOG:
                        removePinDialog();
                        break;
                }
            }
        });
    }

    private void setDeviceInfo() {
        mDeviceInfoText.setText(getString(R.string.device_manufacturer_model, Build.MANUFACTURER, Build.MODEL));
        mAndroidVersionText.setText(Build.VERSION.RELEASE);
    }

    /**
     * Appends without clearing, so callers must empty the list first or rows duplicate. Example:
     * an authenticated user gets 5 rows (three legal links, change, remove); an unauthenticated
     * one gets 4.
     */
    private void populateList() {
        aboutDataList.add(getString(R.string.terms_of_use));
        aboutDataList.add(getString(R.string.privacy_policy));
        aboutDataList.add(getString(R.string.california_privacy_policy));
        if (!isUserAuth) {
            aboutDataList.add(getString(R.string.add_pin));
        } else {
            aboutDataList.add(getString(R.string.change_pin));
            aboutDataList.add(getString(R.string.remove_pin));
        }
    }

    private void termsOfUse() {
        Intent i = new Intent(this, TermsOfUseActivity.class);
        startActivity(i);
    }

    private void privacyPolicy() {
        mWebHelper.openWebSite(Uri.parse(getString(R.string.privacy_policy_url)));
    }

    private void caPrivacyPolicy() {
        mWebHelper.openWebSite(Uri.parse(getString(R.string.ca_privacy_policy_url)));
    }

    private void changePassword() {
        Intent intent = new Intent(mContext, AuthActivity.class);
        intent.putExtra(IS_PASSWORD_UPDATE, true);
        startActivity(intent);
    }

    /**
     * Called from onResume and after PIN removal, and re-reads the preference because it may have
     * changed while another screen was on top. onResume also runs right after onCreate, so on
     * first show the list is built twice; the clear keeps rows from doubling.
     */
    private void refreshList() {
        isUserAuth = SpHelper.getSharedPreferenceBoolean(mContext, "USER_AUTH", false);
        aboutDataList.clear();
        populateList();
        // A new adapter is set on the ListView each time instead of reusing the one made in
        // initUI.
        adapter = new AboutListAdapter(mContext, aboutDataList);
        adapter.notifyDataSetChanged();
        aboutList.setAdapter(adapter);
    }

    private void removePinDialog() {
        new AlertDialog.Builder(mContext, R.style.SwipeDialogLight)
                .setTitle(R.string.delete_pin)
                .setMessage(R.string.delete_pin_question)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // refreshList then re-reads USER_AUTH, so the rows reflect whatever state
                        // removePin leaves behind.
                        auth.removePin();
                        refreshList();
                    }
                })
                .create()
                .show();
    }
}
