/*
 * Guestbook placeholder that carries a drawable and a loading flag. It reports type 13 and
 * timestamp -1.
 */
package com.rentetia.app.dto;

import android.graphics.drawable.Drawable;

import com.cg.GlanceModel;

public class EmptyLoader extends GlanceModel implements IGuestbookObj {

    public Drawable drawableImage;

    public boolean loading;

    public EmptyLoader(Drawable drawableImage, boolean loading) {
        this.drawableImage = drawableImage;
        this.loading = loading;
    }

    @Override
    public int getType() {
        return 13;
    }

    @Override
    public long getTimestamp() {
        return -1;
    }
}
