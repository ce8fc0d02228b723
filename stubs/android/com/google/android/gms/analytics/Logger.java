// Stand-in for Google Analytics (Google Play services, not on this host): writes to android.util.Log.
package com.google.android.gms.analytics;

import android.util.Log;

public class Logger {

    private static final String TAG = "GoogleAnalytics";

    public void error(Exception exception) {
        Log.e(TAG, "error", exception);
    }
}
