/*
 * Finds the device location for callers, taking it from a location forced in settings, from the
 * cached value held by Me, or from live network and GPS updates. One shared instance keeps the
 * context, callback and listener of the latest localizeMe call, so a new call replaces the
 * callback that a pending request will report to. The inner listener stops all updates on the
 * first fix it gets, saves that fix in CgSettings as the remembered last location, and passes it
 * to the stored callback. When autoHandlerErrors is set, a null fix instead shows a retry/close
 * dialog, and retry runs localizeMe again with the same context and callback.
 */
package com.rentetia.app.utils.geo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.toolbox.Volley;
import com.rentetia.app.R;
import com.rentetia.app.managers.Me;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.CgDialogFactory;
import com.rentetia.app.utils.settings.CgSettings;

import java.util.List;
import java.util.StringTokenizer;

public class GeoUtils  {
    private static final String TAG = "GeoUtils";
    /**
     * Created on the first call to instance() and reused after that.
     */
    private static GeoUtils sInstance;
    private Context mCtx;
    public LocationManager mLocationManager;
    public VeggsterLocationListener mVeggsterLocationListener;
    private Location mLocation;
    /**
     * When true, a null fix given to the listener opens a retry/close dialog; left false, a null
     * fix is dropped silently.
     */
    public boolean autoHandlerErrors = false;
    /**
     * Overwritten by every localizeMe call, so the listener always reports to the most recent
     * caller.
     */
    private IGeoComplete mCallback;
    private AlertDialog mNoLocationFound;

    /**
     * The onFail code is a DialogInterface button constant: BUTTON_NEGATIVE when giving up, and
     * BUTTON_POSITIVE just before a retry.
     */
    public interface IGeoComplete {
        void onSuccess(Location loc);
        void onFail(int code);
    }

    private GeoUtils() {
    }

    public static GeoUtils instance() {
        sInstance = (sInstance == null) ? new GeoUtils() : sInstance;
        return sInstance;
    }


    /**
     * Sources are tried in order: the forced setting, then the cached last location, then live
     * providers. Only the first callback is kept. On the live path the return value is a
     * last-known location that may be null, and the callback fires later from the listener, or
     * at once when no provider is enabled.
     */
    public Location localizeMe(Context ctx, IGeoComplete... callback) {
        this.mCtx = ctx;
        mCallback = (callback.length > 0) ? callback[0] : null;

        // location forced in settings as "longitude|latitude"
        if (ApplicationContext.SETTING_LOCATION!=null && ApplicationContext.SETTING_LOCATION.length()>0) {
            // Longitude comes first, then latitude: for example "12.5|41.9" gives longitude 12.5
            // and latitude 41.9. A value with fewer than two tokens makes nextElement throw, and a
            // non-numeric token throws NumberFormatException.
            StringTokenizer stk = new StringTokenizer(ApplicationContext.SETTING_LOCATION,"|");
            Location mLoc = new Location("dummyprovider");
            mLoc.setLongitude(Double.parseDouble((String) stk.nextElement()));
            mLoc.setLatitude(Double.parseDouble((String) stk.nextElement()));

            // A forced location is persisted as the remembered last location, the same way a live
            // fix is.
            CgSettings.getInstance().rememberOptions.me_last_location=mLoc;
            CgSettings.getInstance().persist();

            if (mCallback!=null) mCallback.onSuccess(mLoc);

            return mLoc;
        } else if (Me.getInstance().lastLocation()!=null) {
            //first check if lastlocation is already calculated
            Log.i(TAG,"return previous location empty location in setting for request new location");
            if (mCallback!=null) mCallback.onSuccess(Me.getInstance().lastLocation());
            return Me.getInstance().lastLocation();
        } else {
            Log.i(TAG,"Getting location in background....");
            // The same listener is reused across calls, so the single removeUpdates call in
            // onLocationChanged unregisters it from both providers.
            mVeggsterLocationListener = (mVeggsterLocationListener == null) ? new VeggsterLocationListener() : mVeggsterLocationListener;
            mLocationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            boolean hasGps = false;

            // Each enabled provider is registered with minTime 0 and minDistance 0, so the first
            // update arrives as soon as the provider has one.
            if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    Log.i(TAG,"network provider start....");
                    mLocationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER, 0, 0,
                            mVeggsterLocationListener);
                }

                if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    hasGps = true;
                    Log.i(TAG,"gps provider start....");
                    mLocationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER, 0, 0,
                            mVeggsterLocationListener);
                }
            } else {
                Log.i(TAG,"No active location provider found....");
                //gps and network providers are both disabled
                List<String> matchingProviders = mLocationManager.getAllProviders();
                // Reset here so a value left by an earlier call is not reported. The loop keeps
                // the last non-null fix in provider-list order, not the newest one by time.
                mLocation = null;
                for (String provider : matchingProviders) {
                    Location last = mLocationManager.getLastKnownLocation(provider); //this could be NULL
                    mLocation = (last != null) ? last : mLocation;
                }
                // no listener will answer: the caller hears now, with the last known fix or a failure
                if (mLocation != null) {
                    CgSettings.getInstance().rememberOptions.me_last_location = mLocation;
                    CgSettings.getInstance().persist();
                }
                if (mCallback != null) {
                    if (mLocation != null) mCallback.onSuccess(mLocation); else mCallback.onFail(DialogInterface.BUTTON_NEGATIVE);
                }
                return mLocation;
            }

            // Uses the GPS last-known fix only when GPS was started and no location is held from
            // an earlier call, and the network one otherwise. The result may be null and serves
            // only as a hint, because the listener delivers the real fix.
            mLocation = (hasGps && mLocation == null) ? mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            return mLocation;
        }
    }


    public class VeggsterLocationListener implements
            LocationListener {

        @Override
        public void onLocationChanged(final Location location) {
            // Unregistering first means each request delivers a single fix, even when both
            // providers were registered.
            mLocationManager.removeUpdates(mVeggsterLocationListener);
            if (location != null) {
                Log.i(TAG, "location found: " + location.getLatitude() + "-" + location.getLongitude());
                CgSettings.getInstance().rememberOptions.me_last_location = location;
                CgSettings.getInstance().persist();
                if (mCallback!=null) mCallback.onSuccess(location);
            } else if (autoHandlerErrors) { //error handler
                Resources res = mCtx.getResources();
                // The click handler uses mCtx and mCallback as they stand at click time, meaning
                // those of the latest localizeMe call.
                mNoLocationFound = CgDialogFactory.getInstance().askDialog(res.getString(R.string.GENERIC_ALERT_LOCATION_DENIED_TITLE), res.getString(R.string.GENERIC_ALERT_LOCATION_DENIED_TITLE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The callback gets onFail(BUTTON_POSITIVE) first and may then get
                            // onSuccess from the new attempt. A forced setting or a cached
                            // location answers it at once.
                            case DialogInterface.BUTTON_POSITIVE: //retry
                                if (mCallback!=null) mCallback.onFail(DialogInterface.BUTTON_POSITIVE);
                                localizeMe(mCtx,mCallback);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE: //close
                                Volley.newRequestQueue(mCtx).cancelAll(this);

                                if (mCallback!=null) mCallback.onFail(DialogInterface.BUTTON_NEGATIVE);
                                break;
                        }
                        // Runs after either button, so the dialog always closes.
                        dialog.dismiss();
                    }
                }, R.string.GENERIC_ALERT_RETRY_BUTTON, R.string.GENERIC_MENU_CLOSE, mCtx);
                CgDialogFactory.getInstance().show(mNoLocationFound, R.drawable.cg_button_white_selector,mCtx);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.i(TAG,"Provider disabled: "+provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.i(TAG,"Provider enabled: "+provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

    }
}
