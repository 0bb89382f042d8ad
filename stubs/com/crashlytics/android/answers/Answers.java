package com.crashlytics.android.answers;

import android.util.Log;

/**
 * Stand-in for the Answers analytics kit: only the members this app calls. Events go to Logcat,
 * nowhere else.
 */
public class Answers {

    private static final String TAG = "Answers";

    private static final Answers sInstance = new Answers();

    public static Answers getInstance() {
        return sInstance;
    }

    /**
     * Only logs the event; Answers sends it off.
     */
    public void logCustom(CustomEvent event) {
        Log.i(TAG, event.toString());
    }
}
