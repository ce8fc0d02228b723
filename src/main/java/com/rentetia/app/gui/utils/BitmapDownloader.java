package com.rentetia.app.gui.utils;

import android.net.Uri;

/**
 * Image fetching; holds the receiver of a fetched image's Uri.
 */
public class BitmapDownloader {

    /**
     * Told where a fetched image is (downloadSuccess), or that it could not be fetched.
     */
    public interface ImageUriReceiver {
        void downloadSuccess(Uri uri);

        void downloadFailed(Object... params);
    }
}
