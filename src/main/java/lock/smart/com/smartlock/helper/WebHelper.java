/*
 * Builds a Custom Tabs intent that shows a web page inside the app's own browser tab, using the
 * app's browser color on both toolbars and its slide animations, then launches it; the context
 * stored at construction resolves every color and animation resource and also starts the tab.
 */
package lock.smart.com.smartlock.helper;

import android.content.Context;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;

import lock.smart.com.smartlock.R;

/**
 * Opens web page using Chrome's embedded browser
 *
 */
public class WebHelper {


    private Context mContext;

    public WebHelper(Context context) {
        this.mContext = context;
    }

    /**
     * Opens web page using Chrome's embedded browser
     *
     * @param uri Link for the web page
     */
    public void openWebSite(Uri uri) {
        CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
        intentBuilder.setToolbarColor(ContextCompat.getColor(mContext, R.color.browser_color));
        // Exit animations play when the user leaves the tab; start animations play as it opens.
        intentBuilder.setExitAnimations(mContext, R.anim.right_to_left_end, R.anim.left_to_right_end);
        intentBuilder.setStartAnimations(mContext, R.anim.left_to_right_start, R.anim.right_to_left_start);
        intentBuilder.setSecondaryToolbarColor(ContextCompat.getColor(mContext, R.color.browser_color));
        CustomTabsIntent customTabsIntent = intentBuilder.build();
        customTabsIntent.launchUrl(mContext, uri);

    }
}
