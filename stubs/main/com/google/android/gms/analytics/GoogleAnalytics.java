// Stand-in for Google Play services analytics (not served here): hands out trackers that record
// hits locally, with no network.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Logger logger = new Logger();

    /**
     * The context is ignored here, whereas Play services builds its shared instance from it.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }

    public static class Logger {
        int level;

        public void setLogLevel(int level) {
            this.level = level;
        }
    }
}
