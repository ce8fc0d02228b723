package com.rentetia.app.gui.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decoding and downscaling of images given by Uri (file:// or content://).
 */
public class BitmapUtil {

    private static final String TAG = "BitmapUtil";

    /**
     * Decodes the image at uri subsampled to about reqW x reqH (never below them). A size of 0 means
     * no limit on that side. Returns null when the image cannot be read.
     */
    public static Bitmap decodeFromUri(Uri uri, int reqW, int reqH, Context ctx) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(uri, ctx, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            options.inSampleSize = sampleSize(options.outWidth, options.outHeight, reqW, reqH);
            options.inJustDecodeBounds = false;
            return decode(uri, ctx, options);
        } catch (IOException e) {
            Log.e(TAG, "decode failed: " + uri);
            return null;
        }
    }

    /**
     * Writes the image at uri, scaled down to fit w x h (aspect kept, never scaled up), to a file in
     * the cache dir with the given format and quality. Returns null when the image cannot be read or
     * written.
     */
    public static File resizeBitmap(Uri uri, int w, int h, Bitmap.CompressFormat fmt, Context ctx, int quality) {
        Bitmap bitmap = decodeFromUri(uri, w, h, ctx);
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min(1f, Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight()));
        if (scale < 1f) {
            int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
            int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        String extension = fmt == Bitmap.CompressFormat.PNG ? ".png" : fmt == Bitmap.CompressFormat.JPEG ? ".jpg" : ".webp";
        File out = new File(ctx.getCacheDir(), "resized_" + System.currentTimeMillis() + extension);
        try {
            FileOutputStream fos = new FileOutputStream(out);
            try {
                bitmap.compress(fmt, quality, fos);
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "resize failed: " + uri);
            return null;
        }
        return out;
    }

    private static Bitmap decode(Uri uri, Context ctx, BitmapFactory.Options options) throws IOException {
        InputStream in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath())
                : ctx.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("no stream for " + uri);
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /**
     * The largest power of two that keeps both sides at least the requested ones (1 when a request
     * is 0 or the image is already small).
     */
    private static int sampleSize(int width, int height, int reqW, int reqH) {
        int inSampleSize = 1;
        if (reqW <= 0 && reqH <= 0) {
            return inSampleSize;
        }
        while ((reqW <= 0 || width / (inSampleSize * 2) >= reqW)
                && (reqH <= 0 || height / (inSampleSize * 2) >= reqH)) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
