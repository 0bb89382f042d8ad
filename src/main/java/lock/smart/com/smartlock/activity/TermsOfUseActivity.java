/*
 * Shows the bundled terms-of-use page from the app's assets, opened from the About screen, with a
 * background colour chosen by build flavour.
 */
package lock.smart.com.smartlock.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.webkit.WebView;

import lock.smart.com.smartlock.BuildConfig;
import lock.smart.com.smartlock.R;
import lock.smart.com.smartlock.model.Constants;

public class TermsOfUseActivity extends BaseActivity {

    private static final String TERMS_OF_USE_HTML = "file:///android_asset/TermsOfUseAbout.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_use);
        init();
    }

    @Override
    protected Context getContext() {
        return this;
    }


    private void init() {
        WebView webTerms = findViewById(R.id.terms_web_view);
        webTerms.loadUrl(TERMS_OF_USE_HTML);
        // Flavours other than the two checked keep the WebView's default background.
        if (BuildConfig.FLAVOR.equals(Constants.CRAFTSMAN_FLAVOUR)){
            webTerms.setBackgroundColor(ContextCompat.getColor(this,R.color.application_background));
        } else if (BuildConfig.FLAVOR.equals(Constants.LIFESTYLE_FLAVOUR)){
            webTerms.setBackgroundColor(ContextCompat.getColor(this,R.color.orange));
        }

    }
}
