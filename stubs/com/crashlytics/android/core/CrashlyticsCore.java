package com.crashlytics.android.core;

/**
 * Stand-in for the Crashlytics core: only the members this app calls. The stand-in reports
 * nothing, whether disabled or not.
 */
public class CrashlyticsCore {

    public static class Builder {

        /**
         * Ignored; CrashlyticsCore stops reporting when true.
         */
        public Builder disabled(boolean disabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
