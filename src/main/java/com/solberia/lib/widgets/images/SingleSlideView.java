package com.solberia.lib.widgets.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.solberia.lib.widgets.enums.TransformationType;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows remote pictures one at a time: each stays active ms, then the next one slides in from the
 * right in duration ms, round and round. Pictures are loaded by URL with Picasso, reshaped by
 * transformationType, with drawableError shown when one cannot be loaded.
 */
public class SingleSlideView extends FrameLayout {

    /** Time (ms) a picture takes to slide in. */
    public int duration = 1000;
    /** Time (ms) a picture stays before the next one slides in. */
    public int active = 3000;
    /** How pictures are reshaped; null leaves them as they are. */
    public TransformationType transformationType;
    /** Drawable shown for a picture that cannot be loaded; 0 for none. */
    public int drawableError;

    private final List<String> mUrls = new ArrayList<String>();
    private final ImageView[] mImageViews = new ImageView[2];
    private int mShownView = 0;
    private int mIndex = -1;

    private final Runnable mNextSlide = new Runnable() {
        @Override
        public void run() {
            showNext();
        }
    };

    public SingleSlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < mImageViews.length; i++) {
            mImageViews[i] = new ImageView(context);
            mImageViews[i].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(mImageViews[i], new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        mImageViews[1].setVisibility(INVISIBLE);
    }

    /**
     * Removes every picture and stops the slideshow.
     */
    public void clear() {
        removeCallbacks(mNextSlide);
        mUrls.clear();
        mIndex = -1;
        mShownView = 0;
        for (ImageView imageView : mImageViews) {
            Picasso.with(getContext()).cancelRequest(imageView);
            imageView.animate().cancel();
            imageView.setTranslationX(0);
            imageView.setImageDrawable(null);
        }
        mImageViews[0].setVisibility(VISIBLE);
        mImageViews[1].setVisibility(INVISIBLE);
    }

    /**
     * Appends pictures (URLs) to the slideshow. The first one added is shown at once; with more than
     * one the slideshow runs.
     */
    public void addSlide(String... urls) {
        Collections.addAll(mUrls, urls);
        if (mIndex < 0 && !mUrls.isEmpty()) {
            mIndex = 0;
            load(mImageViews[mShownView], mUrls.get(0));
        }
        scheduleNext();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleNext();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mNextSlide);
        super.onDetachedFromWindow();
    }

    private void scheduleNext() {
        removeCallbacks(mNextSlide);
        if (mUrls.size() > 1) {
            postDelayed(mNextSlide, active);
        }
    }

    private void showNext() {
        if (mUrls.size() < 2) {
            return;
        }
        mIndex = (mIndex + 1) % mUrls.size();
        final ImageView out = mImageViews[mShownView];
        final ImageView in = mImageViews[1 - mShownView];
        int width = getWidth();

        load(in, mUrls.get(mIndex));
        in.animate().cancel();
        in.setTranslationX(width);
        in.setVisibility(VISIBLE);
        in.animate().translationX(0).setDuration(duration);
        out.animate().translationX(-width).setDuration(duration).withEndAction(new Runnable() {
            @Override
            public void run() {
                out.setVisibility(INVISIBLE);
                out.setTranslationX(0);
            }
        });
        mShownView = 1 - mShownView;
        scheduleNext();
    }

    private void load(ImageView target, String url) {
        RequestCreator rc = Picasso.with(getContext()).load(url);
        if (drawableError != 0) {
            rc.error(drawableError);
        }
        if (transformationType == TransformationType.circle) {
            rc.transform(CircleTransformation.INSTANCE);
        }
        rc.into(target);
    }

    /**
     * Crops the centre square of a picture to a circle.
     */
    private static class CircleTransformation implements Transformation {

        static final CircleTransformation INSTANCE = new CircleTransformation();

        @Override
        public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());
            Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
            float radius = size / 2f;
            new Canvas(output).drawCircle(radius, radius, radius, paint);
            if (source != output) {
                source.recycle();
            }
            return output;
        }

        @Override
        public String key() {
            return "circle";
        }
    }
}
