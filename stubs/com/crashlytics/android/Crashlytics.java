package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics crash reporting kit: only the members this app calls. It reports
 * nothing.
 */
public class Crashlytics extends Kit {

    public static class Builder {

        /**
         * Ignores core, unlike Crashlytics, which keeps it.
         */
        public Builder core(CrashlyticsCore core) {
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}
