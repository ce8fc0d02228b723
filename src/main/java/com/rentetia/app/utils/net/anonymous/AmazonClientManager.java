package com.rentetia.app.utils.net.anonymous;

import android.content.SharedPreferences;

import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.rentetia.app.R;
import com.rentetia.app.utils.ApplicationContext;

/**
 * Gives the S3 client used for the image uploads. The client makes anonymous requests to the
 * S3 endpoint named by R.string.s3_endpoint, with the bucket in the path
 * (endpoint/bucket/key).
 */
public class AmazonClientManager {

    private AmazonS3Client s3Client;

    /**
     * The requests are anonymous, so no credentials are kept in the given preferences.
     */
    public AmazonClientManager(SharedPreferences settings) {
        s3Client = new AmazonS3Client(new AnonymousAWSCredentials());
        s3Client.setEndpoint(ApplicationContext.getInstance().getString(R.string.s3_endpoint));
        S3ClientOptions options = new S3ClientOptions();
        options.setPathStyleAccess(true);
        s3Client.setS3ClientOptions(options);
    }

    public AmazonS3Client s3() {
        return s3Client;
    }
}
