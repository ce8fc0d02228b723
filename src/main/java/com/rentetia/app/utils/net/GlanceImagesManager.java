/*
 * Builds S3 URLs for profile and post images, loads them into ImageViews through Picasso with an
 * optional placeholder, error image and round transform, and uploads new images to the configured
 * bucket on background AsyncTasks. Profile images use the key "<userId>/mobile/<size file>" and
 * post images use "postimages/<photoId>.jpg". The upload tasks write the same keys the URL
 * builders read, so both sides must change together. After a profile upload succeeds, the server
 * is told through "me.profileImageUploaded", and all four cached sizes are invalidated in Picasso
 * so views load the new image.
 */
package com.rentetia.app.utils.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ImageView;

import com.amazonaws.services.s3.model.PutObjectRequest;
import com.cg.AutoMap;
import com.cg.utils.GlanceAction;
import com.cg.utils.net.GlanceResponse;
import com.rentetia.app.R;
import com.rentetia.app.gui.utils.BitmapUtil;
import com.rentetia.app.gui.utils.trasformations.PicassoRoundTransform;
import com.rentetia.app.managers.Me;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.network.RentetiaCallBack;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.io.IOException;

public class GlanceImagesManager {
    public static final String TAG = "GlanceImagesManager";
    /**
     * Read from app resources when the class loads, so the ApplicationContext instance must exist
     * before this class is first used.
     */
    private static final String BUCKET = ApplicationContext.getInstance().getString(R.string.AWSImagesBucket);
    private static final String URL_GET = ApplicationContext.getInstance().getString(R.string.s3_endpoint) + "/" + BUCKET;
    private static final String POST_IMAGE_URL =  "postimages";

    /**
     * Pixel sizes of 60, 120, 300 and 600 dp at the current screen density, truncated by the cast:
     * at density 2.0, round60 is 120.
     */
    public int round60, round120, round300, round600;
    private static final String sNoGlanceId = null;

    public GlanceImagesManager() {
        round60 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.0F, ApplicationContext.getInstance().getResources().getDisplayMetrics());
        round120 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120.0F, ApplicationContext.getInstance().getResources().getDisplayMetrics());
        round300 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300.0F, ApplicationContext.getInstance().getResources().getDisplayMetrics());
        round600 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 600.0F, ApplicationContext.getInstance().getResources().getDisplayMetrics());
    }

    /**
     * Each constant's toString is the file name stored under "mobile/", for example IMG_300x300
     * gives "img300.jpg".
     */
    public enum ImageSize {
        IMG_600x600("img600.jpg"),
        IMG_300x300("img300.jpg"),
        IMG_120x120("img120.jpg"),
        IMG_60x60("img60.jpg");

        private String mImageSizeString;

        ImageSize(String imageSizeValue) {
            this.mImageSizeString = imageSizeValue;
        }

        @Override
        public String toString() {
            return this.mImageSizeString;
        }
    }


    // a null id means the current user
    public String getImageRemoteUrl(String glanceId, GlanceImagesManager.ImageSize imagesize) {
        // For example, (null, IMG_60x60) gives URL_GET + "/<current userId>/mobile/img60.jpg". A
        // null id therefore needs a current user.
        String id = null == glanceId ? Me.getInstance().current().userId : glanceId;
        return URL_GET + "/" + id + "/mobile/" + imagesize.toString();
    }

    public String getPostImageRemoteUrl(String photoID) {
        // For example, photoID "abc" gives URL_GET + "/postimages/abc.jpg".
        return URL_GET + "/" +POST_IMAGE_URL + "/" + photoID + ".jpg";
    }

    public void uploadImagesOnAmazonAsync(GlanceAction callback) {
        new UploadAmazonAsync(callback).execute();

    }

    public void uploadPostImagesOnAmazonAsync(Uri imageToUpload, String imageName, GlanceAction callback) {
        new UploadPostImageAmazonAsync(imageToUpload, imageName, callback).execute();
    }

    /**
     * Same load with no Picasso completion callback.
     */
    public RequestCreator injectPicInImageViewImp(ImageView target, Integer placeHolder, Integer error, String url, PicassoRoundTransform... transform) {
        return injectPicInImageViewImp(target, placeHolder, error, url, null, transform);
    }

    /**
     * Only the first transform is applied and any extra ones are ignored. into() starts the load
     * asynchronously, so the returned RequestCreator has already been used.
     */
    public RequestCreator injectPicInImageViewImp(ImageView target, Integer placeHolder, Integer error, String url, Callback callback, PicassoRoundTransform... transform) {
        RequestCreator rc = Picasso.with(ApplicationContext.getInstance()).load(url);

        if (placeHolder != null)
            rc.placeholder(placeHolder);

        if (error != null)
            rc.error(error);

        if (transform.length > 0)
            rc.transform(transform[0]);

        if (callback != null)
            rc.into(target, callback);
        else
            rc.into(target);
        return rc;
    }

    public RequestCreator injectProfilePicInImage(String pk, ImageSize imageSize, ImageView target) {
        String imgUrl = getImageRemoteUrl(pk, imageSize);
        // First argument to PicassoRoundTransform, chosen per size from the dp-derived fields; a
        // size with no case keeps the starting value of 60.
        int round = 60;
        switch (imageSize) {
            case IMG_600x600:
                round = round600;
                break;
            case IMG_300x300:
                round = round300;
                break;
            case IMG_120x120:
                round = round60;
                break;
        }

        // The same placeholder drawable is shown while loading and on error.
        return injectPicInImageViewImp(target, R.drawable.custom_no_image_placeholder, R.drawable.custom_no_image_placeholder, imgUrl,
                new PicassoRoundTransform(round, 0));
    }

    public RequestCreator injectPicInImage(String pk, ImageSize imageSize, ImageView target, Integer placeHolder, Integer error, PicassoRoundTransform... transform) {
        String imgUrl = getImageRemoteUrl(pk, imageSize);

        return injectPicInImageViewImp(target, placeHolder, error, imgUrl, transform);
    }
    
    public RequestCreator injectPostInImage(String pk, ImageView target, Integer placeHolder, Integer error, PicassoRoundTransform... transform) {
        String imgUrl = getPostImageRemoteUrl(pk);

        return injectPicInImageViewImp(target, placeHolder, error, imgUrl, transform);
    }

    // delete old images in local picasso cache
    public void invalidateProfileImages() {
        // Skipped when no user is signed in, because the URLs need the current userId.
        if (null != Me.getInstance().current()) {
            String id = Me.getInstance().current().userId;
            Picasso.with(ApplicationContext.getInstance()).invalidate(getImageRemoteUrl(id, ImageSize.IMG_120x120));
            Picasso.with(ApplicationContext.getInstance()).invalidate(getImageRemoteUrl(id, ImageSize.IMG_600x600));
            Picasso.with(ApplicationContext.getInstance()).invalidate(getImageRemoteUrl(id, ImageSize.IMG_60x60));
            Picasso.with(ApplicationContext.getInstance()).invalidate(getImageRemoteUrl(id, ImageSize.IMG_300x300));
        }
    }

    /**
     * Callback for the upload notification: both outcomes are ignored, and the mappers argument is
     * not used.
     */
    private class ResizeImageCB extends RentetiaCallBack {


        public ResizeImageCB(Context context, AutoMap... mappers) {
            super(context, false, false);

        }

        @Override
        public void success(GlanceResponse response) {


        }

        @Override
        public void failure(GlanceResponse response) {

        }
    }

    private class UploadAmazonAsync extends AsyncTask<Void, Void, Void> {

        GlanceAction callback;
        /**
         * Set on the background thread and read in onPostExecute, which AsyncTask runs after
         * doInBackground finishes.
         */
        boolean failed;

        public UploadAmazonAsync(GlanceAction callback) {
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // A failure is logged and kept, so onPostExecute neither notifies the server nor
            // fires the callback.
            try {

                File bitmap600File = null;
                Uri imageProfile = Me.getInstance().getImageUri(ApplicationContext.getInstance());

                // When there is no profile image URI, nothing is uploaded but failed stays false,
                // so onPostExecute still notifies the server and fires the callback.
                if (imageProfile != null) {


                    // Only the 600x600 JPEG, at quality 50, is uploaded here, under the
                    // IMG_600x600 key.
                    bitmap600File = BitmapUtil.resizeBitmap(imageProfile, 600, 600, Bitmap.CompressFormat.JPEG, ApplicationContext.getInstance(), 50);

                    PutObjectRequest request600 = new PutObjectRequest(BUCKET, Me.getInstance().current().userId + "/mobile/" + ImageSize.IMG_600x600, bitmap600File);

                    if (request600 != null) {
                        ApplicationContext.amz().s3().putObject(request600);
                    }

                }

            } catch (Exception e) {
                Log.e(TAG, "error updload images");
                failed = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void thumb) {
            if (failed)
                return;
            // The server is notified first, then Picasso's cached copies of all four sizes are
            // dropped, and only then does the caller's callback run.
            ApplicationContext.api().requestAction("me.profileImageUploaded", null, new ResizeImageCB(ApplicationContext.getInstance()));
            Picasso.with(ApplicationContext.getInstance()).invalidate(getImageRemoteUrl(Me.getInstance().current().userId, ImageSize.IMG_120x120));
            Picasso.with(ApplicationContext.getInstance()).invalidate(getImageRemoteUrl(Me.getInstance().current().userId, ImageSize.IMG_300x300));
            Picasso.with(ApplicationContext.getInstance()).invalidate(getImageRemoteUrl(Me.getInstance().current().userId, ImageSize.IMG_600x600));
            Picasso.with(ApplicationContext.getInstance()).invalidate(getImageRemoteUrl(Me.getInstance().current().userId, ImageSize.IMG_60x60));
            if (callback != null)
                callback.execute();

            Log.v(TAG, "AMAZON UPLOAD COMPLETE .....");
        }
    }
    
    private class UploadPostImageAmazonAsync extends AsyncTask<Void, Void, Void> {

        GlanceAction callback;
        Uri uriImage;
        String imgName;
        Exception error;
        public UploadPostImageAmazonAsync(Uri imageToUpload, String imageName, GlanceAction callback) {
            this.callback = callback;
            uriImage = imageToUpload;
            imgName = imageName;
        }

        @Override
        protected Void doInBackground(Void... params) {

            File bitmap600File = null;
            // Post images use JPEG quality 70, and the key mirrors getPostImageRemoteUrl.
            // A failure is kept and handed to the callback.
            try {
                // A null file is raised as an IOException so it follows the same error path as an
                // upload failure.
                bitmap600File = BitmapUtil.resizeBitmap(uriImage, 600, 600, Bitmap.CompressFormat.JPEG, ApplicationContext.getInstance(), 70);
                if (bitmap600File == null)
                    throw new IOException("unreadable image " + uriImage);

                // For example, imgName "p1" is stored as "postimages/p1.jpg", which
                // getPostImageRemoteUrl("p1") points to.
                PutObjectRequest request600 = new PutObjectRequest(BUCKET, POST_IMAGE_URL + "/" + imgName+".jpg", bitmap600File);

                ApplicationContext.amz().s3().putObject(request600);

                Log.d(TAG, "AMAZON UPLOAD COMPLETE .....");
            } catch (Exception e) {
                Log.e(TAG, "error upload post image " + e);
                error = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void thumb) {
            // Unlike the profile upload, this callback must be non-null. After a failure it gets
            // the error as its parameter.
            if (error != null)
                callback.execute(error);
            else
                callback.execute();
        }
    }
}
