/*
 * Walks a first-time user through two legal pages in one WebView before authentication. counter
 * tracks which page is shown: init loads the terms of service and sets it to 1. The first agree
 * press loads the terms of use and sets it to 2; the next press clears FIRST_TIME and opens
 * AuthActivity. Disagree only shows a message, so there is no way forward without agreeing.
 */
package lock.smart.com.smartlock.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import lock.smart.com.smartlock.BuildConfig;
import lock.smart.com.smartlock.R;
import lock.smart.com.smartlock.model.Constants;
import lock.smart.com.smartlock.storage.SpHelper;

public class TermsOfServicesActivity extends BaseActivity {
    /**
     * 1 while the terms of service are shown and 2 once the terms of use are shown; at any other
     * value the agree button does nothing.
     */
    private int counter = 0;
    private WebView webTerms;
    private static final String TERMS_OF_SERVICE_HTML = "file:///android_asset/TermsOfService.html";
    private static final String TERMS_OF_USE_HTML = "file:///android_asset/TermsOfUse.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_services);
        init();
    }

    @Override
    protected Context getContext() {
        return this;
    }

    private void init(){
        Button btnAgree = findViewById(R.id.first_start_agree);
        btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (counter) {
                    case 1:
                        webTerms.loadUrl(TERMS_OF_USE_HTML);

                        // The second page's background depends on the build flavour; other
                        // flavours keep the accent colour set in init.
                        if (BuildConfig.FLAVOR.equals(Constants.CRAFTSMAN_FLAVOUR)) {
                            webTerms.setBackgroundColor(ContextCompat.getColor(TermsOfServicesActivity.this, R.color.space_colour));
                        } else if (BuildConfig.FLAVOR.equals(Constants.LIFESTYLE_FLAVOUR)) {
                            webTerms.setBackgroundColor(ContextCompat.getColor(TermsOfServicesActivity.this, R.color.colorPrimary));
                        }
                        counter++;
                        break;
                    case 2:
                        // Clearing FIRST_TIME makes SplashActivity skip this screen on later
                        // launches.
                        SpHelper.setSharedPreferenceBoolean(TermsOfServicesActivity.this, "FIRST_TIME", false);
                        Intent intent = new Intent(TermsOfServicesActivity.this, AuthActivity.class);
                        startActivity(intent);
                        finish();
                        break;
                }
            }
        });
        Button btnDisagree = findViewById(R.id.first_start_disagree);
        btnDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(TermsOfServicesActivity.this)
                        .setMessage(R.string.requires_acceptance_of_terms)
                        .setPositiveButton( R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
            }
        });

        webTerms = findViewById(R.id.first_start_webview);
        webTerms.loadUrl(TERMS_OF_SERVICE_HTML);
        webTerms.setBackgroundColor(ContextCompat.getColor(this,R.color.colorAccent));
        // Must follow the first load so that the first agree press is handled as case 1.
        counter++;
    }
}
