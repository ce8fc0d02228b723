package com.rentetia.app.gui.utils.trasformations;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that rounds the corners of the picture with the given radius (px), inset
 * by margin (px). A radius of at least half the side (e.g. the picture's height) gives a circle on a
 * square picture.
 */
public class PicassoRoundTransform implements Transformation {

    private final int mRadius;
    private final int mMargin;

    public PicassoRoundTransform(int radius, int margin) {
        mRadius = radius;
        mMargin = margin;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        Canvas canvas = new Canvas(output);
        canvas.drawRoundRect(new RectF(mMargin, mMargin, source.getWidth() - mMargin, source.getHeight() - mMargin),
                mRadius, mRadius, paint);
        if (source != output) {
            source.recycle();
        }
        return output;
    }

    @Override
    public String key() {
        return "rounded(radius=" + mRadius + ", margin=" + mMargin + ")";
    }
}
