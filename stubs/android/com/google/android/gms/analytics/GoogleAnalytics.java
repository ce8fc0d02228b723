// Stand-in for Google Analytics (Google Play services, not on this host): its logger writes to
// android.util.Log.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private final Logger mLogger = new Logger();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Logger getLogger() {
        return mLogger;
    }
}
