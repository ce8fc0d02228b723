// Stand-in for Flurry (analytics, not served): each call writes to android.util.Log.
package com.flurry.android;

import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void setReportLocation(boolean reportLocation) {
        Log.i(TAG, "setReportLocation " + reportLocation);
    }

    public static void setAge(int age) {
        Log.i(TAG, "setAge " + age);
    }

    public static void setGender(byte gender) {
        Log.i(TAG, "setGender " + gender);
    }

    /**
     * Unlike Flurry, no event is recorded or uploaded; only a log line remains.
     */
    public static void logEvent(String eventId) {
        Log.i(TAG, "logEvent " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "logEvent " + eventId + " " + parameters);
    }
}
