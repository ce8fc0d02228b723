package com.rentetia.app.gui.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and text helpers: temp image files shared with the camera/crop apps, Uri to path, file copy,
 * and HTML markup injected around placeholders of a label (the results go through Html.fromHtml).
 */
public class IOUtil {

    /** Colour used by the injectColorizeParams overload that takes none. */
    private static final String sDefaultColorHex = "#ff8737";

    /**
     * A new empty jpg file in the external cache dir (the private cache dir when no external storage
     * is mounted), so another app (camera, cropper) can write it and getRealPathFromURI reads it back.
     */
    public static Uri getTmpFileUri(Context ctx) {
        File dir = ctx.getExternalCacheDir();
        if (dir == null) {
            dir = ctx.getCacheDir();
        }
        dir.mkdirs();
        File tmp = new File(dir, "tmp_" + System.currentTimeMillis() + ".jpg");
        return Uri.fromFile(tmp);
    }

    /**
     * The filesystem path of a file:// Uri, or of a content:// MediaStore Uri (its DATA column).
     * Falls back to the Uri's path when the provider gives no DATA column.
     */
    public static String getRealPathFromURI(Uri uri, Context ctx) {
        if (uri == null) {
            return null;
        }
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = ctx.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (index >= 0 && cursor.getString(index) != null) {
                        return cursor.getString(index);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return uri.getPath();
    }

    /**
     * Copies src over dst (dst is created or overwritten).
     */
    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Wraps every occurrence of each param in text with bold markup, e.g. "%1$s" becomes "&lt;b&gt;%1$s&lt;/b&gt;".
     * Format specifiers stay valid, so the result can still go through String.format.
     */
    public static String injectBoldParams(Context ctx, String text, String... params) {
        return wrapParams(text, "<b>", "</b>", params);
    }

    /**
     * Same as injectBoldParams(Context, String, String...) on the text of a string resource.
     */
    public static String injectBoldParams(Context ctx, int stringRes, String... params) {
        return injectBoldParams(ctx, ctx.getString(stringRes), params);
    }

    /**
     * Wraps every occurrence of param in text with font markup of the given colour ("#rrggbb").
     */
    public static String injectColorizeParams(Context ctx, String text, String colorHex, String param) {
        return wrapParams(text, "<font color=\"" + colorHex + "\">", "</font>", param);
    }

    /**
     * Wraps every occurrence of param in text with font markup of the default colour.
     */
    public static String injectColorizeParams(Context ctx, String text, String param) {
        return injectColorizeParams(ctx, text, sDefaultColorHex, param);
    }

    private static String wrapParams(String text, String open, String close, String... params) {
        if (text == null) {
            return null;
        }
        String result = text;
        for (String param : params) {
            if (param != null && param.length() > 0) {
                result = result.replace(param, open + param + close);
            }
        }
        return result;
    }
}
