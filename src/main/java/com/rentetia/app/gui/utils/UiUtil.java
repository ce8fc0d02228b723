package com.rentetia.app.gui.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Small view helpers.
 */
public class UiUtil {

    /**
     * Sets on tv the typeface read from the asset file assetFileName (e.g. "Roboto-Light.ttf").
     */
    public static void setCustomFont(TextView tv, Context ctx, String assetFileName) {
        tv.setTypeface(Typeface.createFromAsset(ctx.getAssets(), assetFileName));
    }
}
