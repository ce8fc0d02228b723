// Stand-in for the Facebook SDK (a sign-in service that can't run here): nobody can sign in, so every
// login answers the registered callback with onCancel(), posted to the main looper.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

    private static LoginManager sInstance;

    private FacebookCallback<LoginResult> mCallback;

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        cancelLogin();
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        cancelLogin();
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void cancelLogin() {
        final FacebookCallback<LoginResult> callback = mCallback;
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCancel();
            }
        });
    }
}
