package com.rentetia.app.gui.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.TextView;

/**
 * Small view helpers.
 */
public class UiUtil {

    private static final String TAG = "UiUtil";

    /**
     * Sets on tv the typeface read from the asset file assetFileName (e.g. "Roboto-Light.ttf").
     * A missing or unreadable font leaves the current typeface and returns false.
     */
    public static boolean setCustomFont(TextView tv, Context ctx, String assetFileName) {
        try {
            Typeface typeface = Typeface.createFromAsset(ctx.getAssets(), assetFileName);
            tv.setTypeface(typeface);
            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, "font not loaded: " + assetFileName);
            return false;
        }
    }
}
