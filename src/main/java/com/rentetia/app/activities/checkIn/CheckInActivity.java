/*
 * Check-in screen where the user picks a destination and submits a check-in through
 * CheckInManager. Once attached to the window, it locates the user through GeoUtils and
 * reverse-geocodes the position with the platform Geocoder on a worker thread, falling back to
 * GAPIAsyncCall. The results fill mAddresses, and the refresh icon steps through them. Geocoding
 * outcomes, check-in listener events and the DestinationActivity result all go through
 * onActivityResult, usually with the same code passed as both request and result code; that code
 * picks the UI reaction. When Facebook sharing is on and there is no valid token, the check-in is
 * inserted only after a Facebook login attempt ends. mAddresses and mLocalityFilter are written
 * from worker threads and read on the UI thread.
 */
package com.rentetia.app.activities.checkIn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentetia.app.R;
import com.rentetia.app.activities.generic.GlanceActionBarBehaviourAttacher;
import com.rentetia.app.activities.generic.regular.GlanceActionBarFragmentActivity;
import com.rentetia.app.activities.guestbook.GuestbookFragment;
import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.app.managers.CheckInManager;
import com.rentetia.app.managers.Me;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.GUIUtils;
import com.rentetia.app.utils.geo.GeoUtils;
import com.rentetia.app.utils.settings.CgSettings;
import com.solberia.google.apis.G;
import com.solberia.google.apis.commons.models.AddressComponent;
import com.solberia.google.apis.geocoding.models.PlaceReversed;
import com.solberia.google.apis.places.models.PlaceDetails;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;


public class CheckInActivity extends GlanceActionBarFragmentActivity implements OnClickListener,CheckInManager.CheckinListener {
    
    private static final String sTag =  "CheckInACtivity";
    /**
     * Inverse of the privacy checkbox; a check-in starts out public.
     */
    public boolean mCheckinIsPublic = true;
    /**
     * When true, an empty destination only logs a city-not-covered event and shows no toast.
     */
    public boolean mCityNotSupported = false;
    /**
     * mShareOnFacebook and mShareOnFacebookIcon are flipped together by the share button; the
     * first is sent with the check-in, the second picks the button background.
     */
    public boolean mShareOnFacebook = false;
    private boolean mShareOnFacebookIcon = false;
    /**
     * Must receive every onActivityResult call so that a Facebook login result reaches the
     * callback registered in onClick.
     */
    private CallbackManager mCallbackManager;
    /**
     * Registered in onResume and removed in onStop, so check-in events arrive only while the
     * screen is between those calls.
     */
    private CheckinCB mChekinCB =  new CheckinCB();
    public ImageView mRefreshIcon;
    private TextView mLoadingTextView;
    private TextView mHeaderPositionLabel;
    private TextView mCurrentPositionNameTextView;
    private TextView mDestinationView;
    private CheckBox mPrivacyCheckbox;
    public RelativeLayout mDestinationLayout;
    private Button mCheckinButton;
    private Button mFbShareBtn;
    /**
     * Candidate start addresses from geocoding; cleared only when the refresh icon starts a new
     * localization.
     */
    private List<Address> mAddresses = new ArrayList<Address>();
    /**
     * Index of the address the next refresh tap will display. It ranges from 0 to
     * mAddresses.size(), and reaching size triggers a new localization.
     */
    private int mAddressIndexSelected = 0;
    public RotateAnimation mRotation;
    private int mRotationPivot;
    /**
     * First locality found by either geocoding path. It is written only while null, so later
     * results never replace it, and it is copied into the user's city name.
     */
    private String mLocalityFilter;
    /**
     * Set from the DestinationActivity result; its coordinates are sent with the check-in.
     */
    private PlaceDetails mPlaceDestination;
    private final GeoCallBack mGeoCallback = new GeoCallBack();


    /**
     * USER_* codes are passed as both request and result code in internal onActivityResult calls.
     * DESTINATION_REQUEST starts DestinationActivity, which is expected to answer with
     * DESTINATION_CHOSEN.
     */
    public static final int USER_GEO_LOCALIZED = 0;
    public static final int USER_NOT_GEOLOCALIZED = 1;
    public static final int DESTINATION_REQUEST = 73;
    public static final int DESTINATION_CHOSEN=74;

    @Override
    public String TAG() {
        return CheckInActivity.sTag;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ActionBar Settings
        mActionBarDriver = new GlanceActionBarBehaviourAttacher(this);
        this.driver().getLogoImageView().setVisibility(View.GONE);
        this.driver().getTitleTextView().setText(R.string.CHECK_IN_BUTTON_BAR_CHECKIN_DO);

        setContentView(R.layout.activity_checkin);

        // Converts 14 dp to pixels, for example 28 px at density 2.0. The value serves as both
        // pivot coordinates, relative to the icon.
        mRotationPivot = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
        mRotation = new RotateAnimation(0, 360, mRotationPivot, mRotationPivot);
        mRotation.setInterpolator(new AccelerateInterpolator());
        // An endless one-second spin shown while relocalizing; updateStartLocation stops it with
        // setAnimation(null).
        mRotation.setRepeatCount(Animation.INFINITE);
        mRotation.setDuration(1000);

        mDestinationView = (TextView) findViewById(R.id.destination);
        mCheckinButton = (Button) findViewById(R.id.checkinButton);
        mFbShareBtn = (Button) findViewById(R.id.fbShareButton);
        mLoadingTextView = (TextView) findViewById(R.id.currentPosition);
        mHeaderPositionLabel = (TextView) findViewById(R.id.headerPositionLabel);
        mCurrentPositionNameTextView = (TextView) findViewById(R.id.currentPositionName);
        mRefreshIcon = (ImageView) findViewById(R.id.refresh_position_icon);
        mRefreshIcon.setClickable(true);
        mPrivacyCheckbox = (CheckBox) findViewById(R.id.checkinPrivacyCheckbox);
        mDestinationLayout = (RelativeLayout) findViewById(R.id.destinationLayout);

        mFbShareBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View arg0) {
                // Both flags flip on every tap, so they always stay equal.
                mShareOnFacebookIcon = !mShareOnFacebookIcon;
                mShareOnFacebook = !mShareOnFacebook;

                mFbShareBtn.setBackgroundResource(mShareOnFacebookIcon ? R.drawable.fbshare_on_icon : R.drawable.fbshare_off_icon);
            }
        });

        mDestinationLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent goToDestinationActivity = new Intent(CheckInActivity.this, DestinationActivity.class);
                // The choice returns through onActivityResult with resultCode DESTINATION_CHOSEN.
                startActivityForResult(goToDestinationActivity, DESTINATION_REQUEST);
                // Clears any visible toast, such as the destination-required hint.
                GUIUtils.hideToast();
            }
        });

        mPrivacyCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton arg0, final boolean checked) {
                // A checked box means a private check-in.
                mCheckinIsPublic = !checked;
            }
        });

        mCheckinButton.setOnClickListener(this);

        ApplicationContext.api(this);


        // init counter
        mAddressIndexSelected = 0;

        // The Facebook SDK is initialized before the CallbackManager is created.
        FacebookSdk.sdkInitialize(this);


        this.mCallbackManager = CallbackManager.Factory.create();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Localization starts here rather than in onCreate. Success goes to GeoCallBack, and
        // failure reports USER_NOT_GEOLOCALIZED.
        GeoUtils.instance().localizeMe(this, mGeoCallback);

        // cycles through the found addresses, relocalizing after the last one
        mRefreshIcon.setOnClickListener(new OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(final View v) {
                // is last entry
                if (mAddressIndexSelected == mAddresses.size()) {
                    // Every address has been shown. The index is reset, the list is cleared, the
                    // remembered location is dropped, and the icon spins while a new localization
                    // runs. With an empty list this branch runs on the first tap.
                    mAddressIndexSelected = 0;
                    mAddresses.clear();

                    CgSettings.getInstance().rememberOptions.me_last_location = null;

                    mRefreshIcon .startAnimation(mRotation);
                    GeoUtils.instance().localizeMe(CheckInActivity.this, mGeoCallback);
                } else {
                    // temp rotation
                    final int rotationPivot = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
                    final RotateAnimation rotation = new RotateAnimation(0, 360, rotationPivot, rotationPivot);
                    rotation.setInterpolator(new AccelerateInterpolator());
                    rotation.setDuration(500);
                    rotation.setAnimationListener(new AnimationListener() {

                        @Override
                        public void onAnimationStart(final Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(final Animation animation) {
                            updateStartLocation();
                            animation.cancel();
                            // Incremented after displaying, so each tap shows the index as it was
                            // when tapped. With three addresses, taps show 0, 1 and 2, and the
                            // fourth tap relocalizes. The first display after geocoding also shows
                            // 0, so the first tap repeats it.
                            mAddressIndexSelected++;

                        }

                        @Override
                        public void onAnimationRepeat(final Animation animation) {
                        }

                    });
                    mRefreshIcon.startAnimation(rotation);
                }

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // hide keyboard
        final View view = getCurrentFocus();
        if (view != null) {
            final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // Added on every resume and removed in onStop, so resuming after a stop does not register
        // the listener twice.
        CheckInManager.util(this).addListener(mChekinCB);
    }

    @Override
    protected void onStop() {
        super.onStop();
        CheckInManager.util(this).removeListener(mChekinCB);
    }



    private boolean validate() {
        // The destination text is filled only by the DESTINATION_CHOSEN branch of
        // onActivityResult.
        return !mDestinationView.getText().toString().isEmpty();
    }

    @Override
    public void onCheckinSuccess(int code) {
        // Forwards the same way as CheckinCB; the listener actually registered in this class is
        // mChekinCB.
        this.onActivityResult(code,code,null);
    }

    @Override
    public void onCheckinFailure(int code) {
        this.onActivityResult(code,code,null);
    }

    @Override
    public void onCheckinProgress(int elapsedTime, int duration) {

    }

    @Override
    public void onCheckinExpire() {

    }

    @Override
    public void onClick(final View v) {
        if (validate()) {


            // A login is needed only when sharing is requested and there is no token or it has
            // expired. The check-in is inserted whatever the login outcome.
            if ((AccessToken.getCurrentAccessToken() == null || AccessToken.getCurrentAccessToken().isExpired()) && mShareOnFacebook) {

                // Registered before the login starts; the result arrives through mCallbackManager
                // in onActivityResult. Success keeps the user's share choice, while cancel and
                // error insert with sharing off.
                LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        CheckInManager.util(CheckInActivity.this).insert(
                                mPlaceDestination.geometry.location.lng,
                                mPlaceDestination.geometry.location.lat,
                                mCheckinIsPublic,
                                mShareOnFacebook);
                    }

                    @Override
                    public void onCancel() {
                        CheckInManager.util(CheckInActivity.this).insert(
                                mPlaceDestination.geometry.location.lng,
                                mPlaceDestination.geometry.location.lat,
                                mCheckinIsPublic,
                                false);
                           Log.i(TAG(),"facebook login cancelled public checkin without share");
                    }

                    @Override
                    public void onError(FacebookException e) {
                        CheckInManager.util(CheckInActivity.this).insert(
                                mPlaceDestination.geometry.location.lng,
                                mPlaceDestination.geometry.location.lat,
                                mCheckinIsPublic,
                                false);
                        Log.e(TAG(), "facebook login error public checkin without share");
                    }
                });

                LoginManager.getInstance().logInWithReadPermissions(this, ApplicationContext.facebookPermissions);

            }else {
                CheckInManager.util(this).insert(
                        mPlaceDestination.geometry.location.lng,
                        mPlaceDestination.geometry.location.lat,
                        mCheckinIsPublic,
                        mShareOnFacebook);

            }
        } else {
            // An empty destination logs a failure event; the toast appears only when the city is
            // supported.
            if (mCityNotSupported) {
                ApplicationContext.mylogEvent("UX_FAILURE_checkin_citynotcovered");
            } else {
                ApplicationContext.mylogEvent("UX_FAILURE_checkin_destination_required");
                GUIUtils.showGlanceToast(R.string.CHECK_IN_TEXTFIELD_CHOOSE_DESTINATION, this);
            }
        }
    }

    private void updateStartLocation(){

        // Swaps the loading text for the position label and name.
        mLoadingTextView.setVisibility(View.GONE);
        mHeaderPositionLabel.setVisibility(View.VISIBLE);
        mCurrentPositionNameTextView.setVisibility(View.VISIBLE);
        // With no addresses, shows the location-denied title. Otherwise the address at
        // mAddressIndexSelected must exist, which the refresh handler's size check ensures.
        if (mAddresses.isEmpty()) {
            mCurrentPositionNameTextView.setText(getResources().getString(R.string.GENERIC_ALERT_LOCATION_DENIED_TITLE));
        } else {
            //update start coordinates
            Location startLocation = new Location("dummy");
            startLocation.setLatitude(mAddresses.get(mAddressIndexSelected).getLatitude());
            startLocation.setLongitude(mAddresses.get(mAddressIndexSelected).getLongitude());
            // Remembers the selected address's coordinates as the user's last location.
            CgSettings.getInstance().rememberOptions.me_last_location = startLocation;

            mCurrentPositionNameTextView.setText(mAddresses.get(mAddressIndexSelected).getAddressLine(0));
        }
        // Stops whichever spin is running once an address is shown.
        mRefreshIcon.setAnimation(null);

    }
    @SuppressWarnings("ResourceType")
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Runs before the branch checks, so a Facebook login result is processed whatever codes
        // arrive.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);

        // USER_GEO_LOCALIZED and Activity.RESULT_CANCELED are both 0, so a finished geocoding
        // (0,0) takes this branch, as does (1,1) after a failed localization. A cancelled
        // DestinationActivity arrives as (73,0) and does not match.
        if (resultCode == Activity.RESULT_CANCELED && requestCode == Activity.RESULT_CANCELED
                || resultCode == USER_NOT_GEOLOCALIZED && requestCode == USER_NOT_GEOLOCALIZED) {
            updateStartLocation();
        }else if (resultCode == CheckInManager.CHECKIN_EXECUTED) {

            //refresh dei feed
            if (ApplicationContext.mainPagerActivity != null && ApplicationContext.mainPagerActivity.viewPager != null && GuestbookFragment.getInstance()!=null) {
                ApplicationContext.mainPagerActivity.viewPager.setCurrentItem(MainHostActivity.TAB_GUESTBOOK, true);
                GuestbookFragment.getInstance().guestbookListView.setSelection(0);
            }

            // The dialog cannot be cancelled; its button closes the whole check-in screen.
            final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.dialog_checkin_executed);
                Button dialogButton = (Button) dialog.findViewById(R.id.checkinDialogButton);
                dialogButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                        dialog.dismiss();
                    }
                });

                dialog.show();
        }else if(resultCode == CheckInManager.CHECKIN_ROUTES_NOT_AVAILABLE){
            ApplicationContext.mylogEvent("UX_FAILURE_checkin_noroutes");

            // Unlike the executed case, this button only closes the dialog, so the user stays on
            // the screen and can pick again.
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_checkin_no_routes);
            Button dialogButton = (Button) dialog.findViewById(R.id.checkinDialogButton);

            dialogButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                                   dialog.dismiss();
                }
            });

            dialog.show();
        }

        else if (resultCode == DESTINATION_CHOSEN) {
            // Reads the PlaceDetails stored under the input_object string key; this branch needs a
            // non-null Intent.
            mPlaceDestination = (PlaceDetails) data.getExtras().get(getString(R.string.input_object));
            mDestinationView.setText(mPlaceDestination.formattedAddress);
        }
    }

    /* fallback when the platform geocoder fails or finds no address */
    private class GAPIAsyncCall extends AsyncTask<Location, Void, Void> {
        @Override
        protected Void doInBackground(Location... params) {
            try {
                // Reverse-geocodes the location through G.api(...).geocoder() and appends each
                // result to mAddresses.
                ArrayList<PlaceReversed> placesReversed = (ArrayList<PlaceReversed>) G.api(CheckInActivity.this).geocoder().reverseByLocation(params[0]);
                int index=0;
                for (PlaceReversed pl : placesReversed) {
                   
                    // Scans address components for the first type equal to "locality", ignoring
                    // case, and takes its short name. The inner break leaves only the types loop,
                    // and the else break then ends the components loop.
                    if (mLocalityFilter == null) {
                        for (AddressComponent addc : pl.addressComponents) {
                            if (mLocalityFilter == null) {
                                for (String type : addc.types) {
                                    if (type.toLowerCase().equals("locality")) {
                                        mLocalityFilter = addc.shortName;
                                        if (Me.getInstance().city() != null) {
                                            Me.getInstance().city().setName(mLocalityFilter);
                                        }
                                        break;
                                    }
                                }
                            } else {
                                break;
                            }

                        }
                    }
                    Address mAddress = new Address(Me.getInstance().getLocale());
                    mAddress.setAddressLine(0, pl.formattedAddress);
                    mAddress.setLongitude(pl.geometry.location.lng);
                    mAddress.setLatitude(pl.geometry.location.lat);
                    mAddresses.add(mAddress);
                    // Pre-increment stops the loop after 11 results: the 11th add makes index 11,
                    // which is over 10.
                    if(++index>10)break;
                }

            } catch (JSONException e) {
                // On either exception, any addresses already added stay in the list and
                // onPostExecute still reports completion.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            Intent resultLocation = new Intent();

            // Runs on the UI thread and reports (0,0), so updateStartLocation runs even with no
            // results and then shows the location-denied text.
            CheckInActivity.this.onActivityResult(USER_GEO_LOCALIZED, USER_GEO_LOCALIZED, resultLocation);
        }
    }

    @Override
    public void onBackPressed() {
        // Closes the screen directly, whatever is showing.
        finish();
    }


    private class GeoCallBack implements GeoUtils.IGeoComplete {

        @Override
        public void onSuccess(final Location location) {
            // Uses the user's locale so address lines come back in that language.
            final Geocoder geoCoder = new Geocoder(CheckInActivity.this, Me.getInstance().getLocale());

            // the geocoder may ask a server: it runs off the UI thread, and its result is handled back on it
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // get address from location
                        List<Address> listAddresses = geoCoder.getFromLocation(location.getLatitude(), location.getLongitude(),5);

                        if (listAddresses.size() == 0) { //asyncTask dedicato in caso nessun risultato sia torbato con il geocoder classico(che si basa su online service)
                            throw new IOException("try with api");
                        }

                        if (mLocalityFilter == null) {
                            // The locality comes from the first platform result.
                            mLocalityFilter = listAddresses.get(0).getLocality();
                            if (Me.getInstance().city() != null) {
                                Me.getInstance().city().setName(mLocalityFilter);
                            }
                        }

                        for (Address address : listAddresses) {
                            if (address.getMaxAddressLineIndex() >= 0) {
                                mAddresses.add(address);
                            }
                        }
                        final Intent resultLocation = new Intent();
                        // The result is handled back on the UI thread, because onActivityResult
                        // updates views.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CheckInActivity.this.onActivityResult(USER_GEO_LOCALIZED, USER_GEO_LOCALIZED, resultLocation);
                            }
                        });

                    } catch (IOException e) {
                        // Any IOException, including the forced one for an empty list, starts the
                        // fallback task. It is started from the UI thread, since an AsyncTask must
                        // be executed there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new GAPIAsyncCall().execute(location);
                            }
                        });
                    }
                }
            }).start();
        }

        @Override
        public void onFail(int flags) {
            // Reports (1,1), which onActivityResult sends to updateStartLocation.
            CheckInActivity.this.onActivityResult(USER_NOT_GEOLOCALIZED, USER_NOT_GEOLOCALIZED, null);

        }
    }

    private class CheckinCB implements CheckInManager.CheckinListener {

        @Override
        public void onCheckinSuccess(int code) {
            // The check-in code is passed as both request and result code, so CHECKIN_EXECUTED and
            // CHECKIN_ROUTES_NOT_AVAILABLE select their dialogs in onActivityResult.
            CheckInActivity.this.onActivityResult(code, code, null);
        }

        @Override
        public void onCheckinFailure(int code) {
            CheckInActivity.this.onActivityResult(code, code, null);
        }

        @Override
        public void onCheckinProgress(int elapsedTime, int duration) {

        }

        @Override
        public void onCheckinExpire() {

        }
    }

}
