package com.rentetia.app.managers;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import com.cg.AboutManager;
import com.cg.utils.IAsyncCallBack;
import com.rentetia.app.dto.LastCheckin;
import com.rentetia.app.ext.cloudmessages.GCMClient;
import com.rentetia.app.models.City;
import com.rentetia.app.models.UserLogged;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.settings.CgSettings;
import com.facebook.AccessToken;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Singleton over the cgpool that gives the logged-in user, city, last check-in, remembered
 * location and GCM device id.
 */
public class Me {
    public final static int sCG_USER_IDENTITY = 0;
    public final static int sCG_USER = 1;
    public final static int sCG_REGISTRATION = 2;

    private final String sProfileImageOnDiskName = "avatar.jpg";

    // keep trace of the name of the current class for later shortcut
    private static final String sTag = "MeManager";

    /**
     * Created when the class loads, so getInstance() never returns null and needs no lazy check.
     */
    private static Me INSTANCE = new Me();

    private Me() {
    }

    public static Me getInstance() {
        return INSTANCE;
    }

    /**
     * The argument is not read; both overloads return the same instance.
     */
    public static Me getInstance(AboutManager.POPULATIONWAY populationway) {
        return INSTANCE;
    }

    /**
     * return the last user logged in from the cgPool
     * 
     * @return the user, or null if none is logged in
     */
    public UserLogged current() {
        // The pool map keeps insertion order, so the first UserLogged entry is returned. The
        // result is null when find returns null or an empty map.
        LinkedHashMap<String, UserLogged> collection = ApplicationContext.cgpool().find(UserLogged.class);// TODO:
                                                                                                          // check
                                                                                                          // exception
        if (collection != null && collection.size() != 0)
            return collection.entrySet().iterator().next().getValue();
        return null;
    }

    /**
     * Returns null until the avatar file exists in the app's private files directory.
     */
    public Uri getImageUri(Context context) {
        File file = new File(context.getFilesDir(), sProfileImageOnDiskName);
        if (file.exists()) {
            Uri uri = Uri.fromFile(file);
            return uri;
        }
        return null;
    }

    public boolean canIWrite() {
        // Writing is allowed only while a check-in exists and has not expired.
        return (Me.getInstance().lastCheckIn() != null && !Me.getInstance().lastCheckIn().isExpire());
    }

    /***
     * 
     * @return a map with the information of the current user such as name
     *         picture...
     */
    public HashMap<String, String> getGlanceUserAsParam(boolean registration) {
        // Registration sends type 2 and anything else sends 1, the same values as sCG_REGISTRATION
        // and sCG_USER.
        double userType = registration ? 2 : 1;// TODO TYPE
        HashMap<String, String> map = new HashMap<String, String>();
        // Needs a logged-in user; throws if current() returns null.
        map.put("user", Me.getInstance().current().getUserAsJsonString(userType));
        return map;
    }

    /**
     * TODO TO DELETE AFTER REFACTORIZE getDeviceId method
     * 
     * @param context
     * @param tag
     */
    public void loadDeviceId(Activity context, String tag) {

        // Both callbacks are empty, so this only starts the registration and drops its result.
        deviceId(new IAsyncCallBack<String>() {

            @Override
            public void success(String response) {
            }

            @Override
            public void failure(Throwable caught) {

            }
        }, context, tag);
    }

    public City city() {
        City city = null;
        try {
            // Any exception, including an empty collection where next() throws, gives null instead
            // of propagating.
            city = ApplicationContext.cgpool().find(City.class).values().iterator().next();
        } catch (Exception e) {
            // return city
        }
        return city;
    }

    /* PURE GOOGLE GCM IMLEMENTATION STUFF */
    /**
     * TODO TO REFACTORIZE - THIS SHOULD CALL GCM MANAGER (name ?) implying that
     * the activit objec (context) is to remove
     * 
     * Manage the google cloud messaging (GCM) retrieving the registration id ->
     * the device id
     * 
     * @param callback used in case the current activity need some information
     *            to display the UI, or to process to a calculation after the
     *            end of the asyncTask
     * @param context Activity context need to check if the device support GCM
     * @param tag used for trace purpose
     */
    public void deviceId(final IAsyncCallBack<String> callback, Activity context, final String tag) {
        final GCMClient gcmClient = new GCMClient(ApplicationContext.getInstance());
        // Without Play Services neither success nor failure is called, so a caller waiting on the
        // callback gets no answer.
        if (checkPlayServices(context, tag)) {
            // An empty string means no stored id; a stored id is returned straight away with no
            // network request.
            if (!gcmClient.getRegistrationId().equals("")) {
                // success on method because register id already exist
                callback.success(gcmClient.getRegistrationId());
            } else {
                // asking to google for new registration id
                gcmClient.askingForRegistrationId(new IAsyncCallBack<String>() {
                    @Override
                    public void success(String googleRegId) {
                        Log.v(tag, "-----------------------------------------");
                        Log.v(tag, "DEVICE ID RETRIEVED AFTER ASYNC REQUEST");
                        Log.v(tag, "-----------------------------------------");
                        callback.success(googleRegId);

                    }

                    @Override
                    public void failure(Throwable throwable) {
                        Log.w(tag, "-----------------------------------------");
                        Log.w(tag, "unsupported device impossible to retrieve device id");
                        Log.w(tag, "-----------------------------------------");
                        callback.failure(throwable);
                    }
                });
            }
        }
    }

    /**
     * TODO TO REFACTORIZE - THIS SHOULD CALL GCM MANAGER
     * 
     * indicate if google play services are available on the current device
     * 
     * @param activity
     * @param tag
     * @return true if google play services are available
     */

    public boolean checkPlayServices(Activity activity, String tag) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // Both recoverable and unsupported cases return false. The caller must try again
                // after the user acts on the dialog.
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 9000).show();
            } else {
                Log.i(tag, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    public Location lastLocation() {
        return CgSettings.getInstance().rememberOptions.me_last_location;
    }

    public void addLocationParameter(HashMap<String, String> param) {
        // Format is longitude first, then latitude: latitude 48.85 and longitude 2.35 give
        // "2.35|48.85". Nothing is added when no location is remembered.
        if (lastLocation() != null)
            param.put("location", lastLocation().getLongitude() + "|" + lastLocation().getLatitude());
    }

    public void addTokenParameter(HashMap<String, String> param) {

        // FACEBOOK TOKEN
        String token = null;
        // A token is added only while a Facebook session exists; otherwise the map is left as it
        // is.
        if (AccessToken.getCurrentAccessToken() != null) {
            token = AccessToken.getCurrentAccessToken().getToken();
        }
        if (token != null) {
            param.put("facebook_token", token);
        }
    }

    public LastCheckin lastCheckIn() {
        LastCheckin checkIn = null;
        // Checked first because iterator().next() throws on an empty map.
        if (ApplicationContext.cgpool().collectionExistNotEmpty(LastCheckin.class)) {
            LinkedHashMap<String, LastCheckin> collection = ApplicationContext.cgpool().find(LastCheckin.class);
            checkIn = collection.get(collection.keySet().iterator().next());

        }
        return checkIn;
    }

    @SuppressWarnings("unused")
    private boolean isCheckInExpired() {
        Long now = System.currentTimeMillis();
        Boolean isExpired = false;
        // Both fields are seconds and are turned into milliseconds. For example, whenHasDone 1000
        // and secondsLeft 60 expire once now passes 1,060,000 ms. Throws if there is no check-in.
        if (now > (getInstance().lastCheckIn().whenHasDone * 1000L) + (getInstance().lastCheckIn().secondsLeft * 1000L))
            isExpired = true;
        return isExpired;
    }

    public Locale getLocale() {
        Locale defaultLocal;
        // Returns null rather than throwing if reading the default locale fails.
        try {
            defaultLocal = Locale.getDefault();
        } catch (Exception e) {
            Log.e(sTag, "problem retrieve Locale:" + e.toString());
            defaultLocal = null;
        }
        return defaultLocal;
    }

    /**
     * Return true if the userLoggedList map contains users (Maybe it's more
     * pertinent to create an new class here that extend the UserLogged
     * class...)
     * 
     * @return boolean
     */
    public boolean collectionIsLoaded() {
        return ApplicationContext.cgpool().collectionExist(UserLogged.class);
    }

    public LinkedHashMap<String, UserLogged> collection() {
        return ApplicationContext.cgpool().find(UserLogged.class);
    }

    // TODO : return userdisplayable name, check it !
    public String username() {

        // Every branch returns current().name, so a logged-in user is required whatever the
        // check-in state.
        if (getInstance().lastCheckIn() == null) {
            return getInstance().current().name;
        } else {
            if (getInstance().lastCheckIn() != null && !getInstance().lastCheckIn().isExpire()) {
                return getInstance().current().name;
            } else {
                return getInstance().current().name;
            }
        }
    }

}
