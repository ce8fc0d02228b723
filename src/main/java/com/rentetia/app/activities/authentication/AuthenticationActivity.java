/*
 * Android sign-in screen that decides, on start and after every sign-in step, where the user goes
 * next. rentetiaEngineStarts runs an AsyncStack line-up that checks for a stored Rentetia token
 * and then a Facebook token, and StackResponse reacts to where that line-up stopped. A found token
 * leads to the me.situation request, then the version check, then the city check, and then to city
 * selection or the main activity; a 403 leads to registration instead. onActivityResult is the
 * single dispatcher for all of this: callbacks call it directly, passing the same code as request
 * and result, and child screens reach it through their own result codes.
 */
package com.rentetia.app.activities.authentication;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cg.AboutManager;
import com.cg.AutoMap;
import com.cg.CGClient;
import com.cg.utils.AsyncStack;
import com.cg.utils.AsyncStackResponse;
import com.cg.utils.GlanceAction;
import com.cg.utils.GlanceRequestCallBack;
import com.cg.utils.IAsyncCallBack;
import com.cg.utils.net.GlanceResponse;
import com.rentetia.app.R;
import com.rentetia.app.activities.city.CityNotCoveredSelectionActivity;
import com.rentetia.app.activities.city.CitySelectionActivity;
import com.rentetia.app.activities.generic.GlanceFragmentActivityBehaviourAttacher;
import com.rentetia.app.activities.generic.regular.GlanceFragmentActivity;
import com.rentetia.app.activities.notifications.behaviours.NotificationsBehaviour;
import com.rentetia.app.managers.Me;
import com.rentetia.app.models.City;
import com.rentetia.app.models.GlanceUser;
import com.rentetia.app.models.Post;
import com.rentetia.app.models.PostLike;
import com.rentetia.app.models.Request;
import com.rentetia.app.models.StaticNotification;
import com.rentetia.app.models.UserLogged;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.GUIUtils;
import com.rentetia.app.utils.geo.GeoUtils;
import com.rentetia.app.utils.network.RentetiaCallBack;
import com.rentetia.app.utils.settings.CgSettings;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Activity used for user authentication.
 */
public class AuthenticationActivity extends GlanceFragmentActivity implements View.OnClickListener, FacebookCallback<LoginResult> {
    /**
     * Returned by TAG() and used as the log tag and as the tag handed to the device-id and
     * localization helpers.
     */
    private static final String sTag = "AuthenticationActivity";
    /**
     * These three ids are stored on the views under R.string.onclick_key_tag in onCreate and read
     * back in onClick to choose the branch.
     */
    private static final int sCG_signupId = 1231;
    private static final int sCG_signinID = 1232;
    private static final int sFB_ButtonId = 1230;
    /**
     * One handler is shared by every run of the token checks, while each run builds a new
     * AsyncStack around it.
     */
    private StackResponse mStackResponseHandler = new StackResponse();
    private RelativeLayout mRelativeSignPanel;
    private CallbackManager mCallbackManager;
    private LoginButton mFbLoginButton;
    private TextView mSignUpTextView;
    private Button mSigninButton;
    
    /**
     * Internal callers pass these codes to onActivityResult as both request and result code; only
     * the result code picks the branch.
     */
    public static final int GO_TO_REGISTRATION_RESULT = 1;
    public static final int GO_TO_DASHBOARD_RESULT = 2;
    public static final int GO_TO_TUTORIAL_RESULT = 3;
    public static final int GLANCE_LOGIN_EXECUTED = 5;
    public static final int GLANCE_LOGIN_ERROR = 6;
    public static final int GOTO_LOGIN_FORM = 7;
    
    /**
     * CITY_NOT_COVERED is also compared with raw response statuses, and CITY_SELECTED is used only
     * as the request code when a city screen is opened.
     */
    public static final int REGISTRATION_ERROR = 2004;    
    public static final int CITY_NOT_COVERED = 704;
    public static final int CITY_SELECTED = 5000;

    /**
     * These values match server status codes: AuthenticationMeCB forwards any status other than
     * 200 or 403 unchanged to onActivityResult, so each of these picks its branch there.
     */
    public static final int GLANCE_REGISTRATION_NOT_CONFIRMED = 300;
    public static final int GLANCE_PASSWORD_RESET_PENDING = 301;
    public static final int GLANCE_INVALID_TOKEN = 515;
    public static final int MANAGER_RESET = 526;
    
    public static final int ACCESS_DENIED = 519;
    /**
     * USER_UNKNOWN has no case in the dispatcher switch, so it falls to the default branch and
     * nothing happens.
     */
    public static final int USER_UNKNOWN = 523;
    public static final int VERSION_UPDATE = 524;
    
    
    
    @Override
    public String TAG() {
        return sTag;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the views are looked up, and the callback manager is
        // created after the Facebook SDK is initialised so the login button can register with it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication);
        mRelativeSignPanel = ((RelativeLayout)findViewById(R.id.relativeSignPanel));
        FacebookSdk.sdkInitialize(getApplicationContext());
        mCallbackManager = CallbackManager.Factory.create();
        mFbLoginButton = (LoginButton) findViewById(R.id.fbLoginButton);
        mSignUpTextView = (TextView) findViewById(R.id.signUpTextView);
        mSigninButton = (Button) findViewById(R.id.btnSignin);
        // mDriver is declared in the parent class.
        mDriver = new GlanceFragmentActivityBehaviourAttacher(this);
        mFbLoginButton.setReadPermissions();
        mFbLoginButton.setToolTipMode(LoginButton.ToolTipMode.NEVER_DISPLAY);
        // Starts localization early; apiCallCityAsync later reads Me's last location and only
        // localizes again when none is known.
        GeoUtils.instance().localizeMe(this);
        Me.getInstance().loadDeviceId(this,TAG());
        // add behaviour and clicks
        mFbLoginButton.registerCallback(mCallbackManager, this);
        // Each clickable view gets its own Integer tag so that one onClick can serve all three.
        mFbLoginButton.setTag(R.string.onclick_key_tag, sFB_ButtonId);
        mFbLoginButton.setOnClickListener(this);
        // rentetia login
        mSigninButton.setTag(R.string.onclick_key_tag, sCG_signinID);
        mSigninButton.setOnClickListener(this);
        mSignUpTextView.setTag(R.string.onclick_key_tag, sCG_signupId);
        mSignUpTextView.setOnClickListener(this);
        // Runs last so that every view and listener is ready before the checks can show the panel
        // again.
        rentetiaEngineStarts();
    }

    @Override
    public void onSuccess(LoginResult loginResults) {
        // Routed through the dispatcher as GLANCE_LOGIN_EXECUTED, which reruns the token checks,
        // so the new Facebook token is picked up by CheckFbToken.
        onActivityResult(GLANCE_LOGIN_EXECUTED,GLANCE_LOGIN_EXECUTED,null);
    }

    @Override
    public void onCancel() {
        // The panel was hidden when the Facebook button was clicked, so cancelling must show it
        // again.
        mRelativeSignPanel.setVisibility(View.VISIBLE);
        Log.e(TAG(), "facebook login failed");
    }

    @Override
    public void onError(FacebookException e) {
        // Reruns the checks instead of showing the panel directly; if no token is found the
        // line-up completes and StackResponse shows the panel.
        rentetiaEngineStarts();

        Log.e(TAG(), "facebook login failed error");
    }

    public void rentetiaEngineStarts(){
        // The panel stays hidden while the checks run; each outcome in StackResponse either shows
        // it again or goes on to the API calls.
        mRelativeSignPanel.setVisibility(View.GONE);
        AsyncStack authenticationActionsLineUp = new AsyncStack(mStackResponseHandler);
        // CheckCgToken is added before CheckFbToken so the Rentetia token is checked first.
        // StackResponse tells the two apart by the name of the action the line-up stopped at.
        authenticationActionsLineUp.addAction(new CheckCgToken(this));
        authenticationActionsLineUp.addAction(new CheckFbToken(this));
        // now execute stack object in order to perform action list in a sequence way
        authenticationActionsLineUp.execute();
    }




    @Override
    public void onClick(View v) {
        // the tag tells which control was clicked
        Integer sourceButton = (Integer)v.getTag(R.string.onclick_key_tag);
        // Every view using this listener must carry an Integer tag under onclick_key_tag, as set
        // in onCreate, because the switch unboxes it.
        switch(sourceButton){
            case sCG_signupId:
                // Goes through the dispatcher, which opens SignUpActivity for a result.
                onActivityResult(GO_TO_REGISTRATION_RESULT,GO_TO_REGISTRATION_RESULT,null);
                ApplicationContext.logEvent("UI_GOTO_SignUpClick");
                break;
            case sCG_signinID:
                // Goes through the dispatcher, which opens SignInActivity for a result.
                onActivityResult(GOTO_LOGIN_FORM,GOTO_LOGIN_FORM,null);
                ApplicationContext.logEvent("UI_GOTO_SignInClick");
                break;
            case sFB_ButtonId:
                // the facebook result arrives through the login callback
                mRelativeSignPanel.setVisibility(View.GONE);
                ApplicationContext.logEvent("UI_DO_FbButtonClick");
                break;
            default:
                break;
        }
    }





    public void apiCallMeSituationAsync()
    {
        // True when the pool already holds GlanceUser entries; AuthenticationMeCB then maps the
        // response with ASYNC population instead of SYNC.
        boolean async = ApplicationContext.cgpool().collectionExistNotEmpty(GlanceUser.class);
        // Forces the request when there is no current user yet.
        boolean force_update = Me.getInstance().current()==null;;
        // The device id arrives asynchronously, and me.situation is sent on both paths; on failure
        // it goes with an empty parameter map.
        Me.getInstance().deviceId(new IAsyncCallBack<String>() {
            @Override
            public void success(String deviceId) {
                HashMap<String, String> parameters = new HashMap<String, String>();

                parameters.put("deviceId", deviceId);
                parameters.put("system","1");

                ApplicationContext.api(AuthenticationActivity.this).requestAction("me.situation", parameters, new AuthenticationMeCB(AuthenticationActivity.this,async),force_update);
            }

            @Override
            public void failure(Throwable throwable) {
                HashMap<String, String> parameters = new HashMap<String, String>();
                ApplicationContext.api(AuthenticationActivity.this).requestAction("me.situation", parameters, new AuthenticationMeCB(AuthenticationActivity.this,async), force_update);
            }
        },AuthenticationActivity.this, TAG());

    }

    public void apiCallUnAuthMeSituationAsync()
    {
        // The unauthenticated variant, sent with no parameters when me.situation answers 403; its
        // success goes on to registration.
        ApplicationContext.api().requestAction("registration.me", CGClient.NO_PARAMETERS, new AuthenticationMeUnauthCB(this));
    }

    public void callApiRegistrationAsync()
    {
        // Final because the nested callbacks fill it in later, once the location and then the
        // device id are known.
        final HashMap<String,String> parameters = Me.getInstance().getGlanceUserAsParam(true);

        // Registration waits for a location: location and token parameters are added first, then
        // the device id, then the user JSON.
        GeoUtils.instance().localizeMe(this, new GeoUtils.IGeoComplete() {
            @Override
            public void onSuccess(Location location) {
                Me.getInstance().addLocationParameter(parameters);
                Me.getInstance().addTokenParameter(parameters);

                Me.getInstance().deviceId(new IAsyncCallBack<String>() {
                    @Override
                    public void success(String deviceId) {
                        // Set on the current user before it is serialized on the next line.
                        Me.getInstance().current().deviceId=deviceId;
                        parameters.put("user", Me.getInstance().current().getUserAsJsonString(2.0));
                        // now call the registration api
                        ApplicationContext.api().requestAction("registration", parameters, new AuthenticationRegistrationCB(AuthenticationActivity.this, new AutoMap(UserLogged.class)));

                    }

                    @Override
                    public void failure(Throwable throwable) {
                        // Without a device id, registration is still sent, but without the "user"
                        // entry the success path adds.
                        ApplicationContext.api().requestAction("registration", parameters, new AuthenticationRegistrationCB(AuthenticationActivity.this, new AutoMap(UserLogged.class)));

                    }
                },AuthenticationActivity.this,sTag);



            }

            @Override
            public void onFail(int reason) {
                Log.e(sTag,"fare qualcosa");
                // Retry starts the localization again; Close ends it, so the registration fails as on an error.
                if (reason == DialogInterface.BUTTON_NEGATIVE)
                    onActivityResult(REGISTRATION_ERROR,REGISTRATION_ERROR,null);
            }
        } );

    }

    /**
     * Sends the city check for the current location; its callback sets the user's city and moves
     * on to the dispatcher.
     */
    public void apiCallCityAsync(){
        HashMap<String,String> parameters = new HashMap<String,String>();
        // Clears cached cities first, so that the dispatcher's count of cities does not include
        // those from an earlier check.
        ApplicationContext.cgpool().find(City.class).clear();
        // Without a last location, this starts localization and the Citycheck request is sent once it finds one.
        if(Me.getInstance().lastLocation()==null){
            GeoUtils.instance().localizeMe(this, new GeoUtils.IGeoComplete() {
                @Override
                public void onSuccess(Location location) {
                    // Calls itself again once a location is found, expecting the last location to
                    // be set so the request branch runs.
                    apiCallCityAsync();
                }

                // If localization fails here, the flow stops and the sign panel stays hidden.
                @Override
                public void onFail(int reason) {
                }
            });
        }else{
            Me.getInstance().addLocationParameter(parameters);
            ApplicationContext.api().requestAction("me.Citycheck", parameters, new AuthenticationCityCB(this));
        }

    }



    /**
     * Dispatches navigation and error handling for the given result code.
     *
     * @param requestCode forwarded to the facebook callback manager
     * @param resultCode the next step or an error code
     * @param data forwarded to the facebook callback manager
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {
        // Both the parent and the Facebook callback manager see every call, including the direct
        // internal ones with null data.
        super.onActivityResult(requestCode, resultCode, data);
        mCallbackManager.onActivityResult(requestCode, resultCode, data);

        Intent directionIntent = null;

        // A child screen started for a result can drive this switch through the result code it
        // returns, for example GO_TO_DASHBOARD_RESULT.
        switch (resultCode) {
            case GLANCE_LOGIN_EXECUTED:
                rentetiaEngineStarts();
                break;
            case GO_TO_DASHBOARD_RESULT:
            case GO_TO_TUTORIAL_RESULT:
                // Dashboard and tutorial share this branch: with more than one city the user
                // chooses one first, and that screen's result comes back here.
                LinkedHashMap<String,City> cities =ApplicationContext.cgpool().find(City.class);
                if (cities.size() > 1) {
                    Intent citiesChoice = new Intent(this,CitySelectionActivity.class);
                    startActivityForResult(citiesChoice, CITY_SELECTED);
                } else {
                    // getAge() must return a number string here, since it is parsed as an int.
                    FlurryAgent.setAge(Integer.parseInt(Me.getInstance().current().getAge() ));
                    // "1" is male
                    FlurryAgent.setGender(Me.getInstance().current().sex.equals("1")?(byte) 1:(byte) 0);
                    ApplicationContext.mylogEvent("UX_SUCCESS_SignIn");
                    // Reached with one city or none; AuthenticationCityCB has already set the
                    // user's city to the first one.
                    ApplicationContext.goToMainActivity(AuthenticationActivity.this);
                }
                break;
            case CITY_NOT_COVERED:
                Intent cityNotCoveredSelection = new Intent(this,CityNotCoveredSelectionActivity.class);
                // Opened for a result, so the city chosen there comes back through this
                // dispatcher.
                startActivityForResult(cityNotCoveredSelection, CITY_SELECTED);
                break;
            case GO_TO_REGISTRATION_RESULT:
                directionIntent = new Intent(this, SignUpActivity.class);
                // The result code doubles as the request code for the sign-up screen.
                startActivityForResult(directionIntent, resultCode);
                break;
            case GOTO_LOGIN_FORM:
                directionIntent = new Intent(this, SignInActivity.class);
                startActivityForResult(directionIntent, resultCode);
                break;
            case GLANCE_REGISTRATION_NOT_CONFIRMED:
                directionIntent = new Intent(this, AccountConfirmationActivity.class);
                // For a result: the sign-in form that the confirmation screen opens hands its result on to here.
                startActivityForResult(directionIntent, resultCode);
                break;
            case REGISTRATION_ERROR:
                // There is no break, so a registration error also runs all the reset steps below
                // and restarts the checks. The Facebook session is dropped too, so the checks show
                // the sign panel instead of registering again.
                GUIUtils.showGlanceToast(getResources().getString(R.string.GENERIC_ALERT_REQUEST_ERROR_TEXT),this);
                LoginManager.getInstance().logOut();
            case MANAGER_RESET:
                // Reached from versionControl on a forced update, or through the registration
                // error above: requests stop, cached posts, requests, users and likes are reset,
                // and the resetdone flag is persisted so versionControl does not ask for the same
                // reset again.
                ApplicationContext.api().closeAndClearTokenInformation();
                ApplicationContext.api().stopAllTasks();
                ApplicationContext.api().cancelAllRequests();

                ApplicationContext.cgpool().reset(Post.class);
                ApplicationContext.cgpool().reset(Request.class);
                ApplicationContext.cgpool().reset(GlanceUser.class);
                ApplicationContext.cgpool().reset(PostLike.class);
                CgSettings.getInstance().rememberOptions.resetdone = true;
                CgSettings.getInstance().persist();
                // Restarts the token checks after the reset.
                rentetiaEngineStarts();
                break;
            case GLANCE_PASSWORD_RESET_PENDING:
                directionIntent = new Intent(this, PasswordRenewalActivity.class);
                // Started without a result, so nothing comes back here from the renewal screen.
                startActivity(directionIntent);
                break;
            case GLANCE_INVALID_TOKEN:
                // drop the invalid token and run the token checks again
                ApplicationContext.api().closeAndClearTokenInformation();
                rentetiaEngineStarts();
                break;
            case VERSION_UPDATE:
                // The token is cleared before leaving for the store, so the next start runs the
                // checks from scratch.
                ApplicationContext.api().closeAndClearTokenInformation();
                final String appPackageName = getPackageName();
                try {
                    // Tries the store app's market scheme first; when no activity handles it, the
                    // web store page is opened instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                break;
            case ACCESS_DENIED:
                // A denied sign-in shows the panel and a toast, while GLANCE_LOGIN_ERROR below
                // only shows the toast.
                mRelativeSignPanel.setVisibility(View.VISIBLE);
                GUIUtils.showGlanceToast(R.string.LOGIN_ALERT_DENIED_TITLE, this);
                break;
            case GLANCE_LOGIN_ERROR:
                GUIUtils.showGlanceToast(R.string.LOGIN_ALERT_DENIED_TITLE, this);
                break;
            // Codes without a case, such as USER_UNKNOWN or a cancelled child screen's result, do
            // nothing.
            default:
                break;
        }
    }

    /**
     * Handles the outcome of the token checks: a found Rentetia token loads the user situation,
     * a found facebook token is exchanged first, and no token shows the sign panel.
     */
    private class StackResponse implements IAsyncCallBack<AsyncStackResponse> {
        @Override
        public void success(AsyncStackResponse response) {
            // Evaluates as "not complete", meaning the line-up stopped at an action before
            // reaching its end.
            if(!response.lineUpExecutionComplete()==true)
            {
                // A stop at CheckCgToken with any result other than 2 leads nowhere, and the panel
                // stays hidden.
                if(response.getStopAction().equals("CheckCgToken")){
                    // 2 means the action found a token
                    if(response.getResult() == 2){
                        apiCallMeSituationAsync();
                    }
                }
                else if(response.getStopAction().equals("CheckFbToken") && response.getResult() == 2){
                    // exchange the facebook token for a rentetia one
                    ApplicationContext.api(AuthenticationActivity.this).exchangeFbtokenAsync((String)response.get("fbtoken"),new GlanceRequestCallBack(AuthenticationActivity.this)
                    {

                        @Override
                        public void success(GlanceResponse glanceResponse) {
                            // After a successful exchange the flow is the same as for a stored
                            // Rentetia token.
                            apiCallMeSituationAsync();
                        }

                        @Override
                        public void failure(GlanceResponse glanceResponse) {
                            Log.v(sTag, "error surface facebook token exchange");

                            // Logging out of Facebook keeps the next run of the checks from
                            // finding the same token and exchanging it again.
                            LoginManager.getInstance().logOut();

                            // The flag is persisted at once, before the pool is unloaded and the
                            // token cleared.
                            CgSettings.getInstance().rememberOptions.mNotificationsFirstRequest=true;
                            CgSettings.getInstance().persist();

                            ApplicationContext.api().cancelAllRequests();
                            ApplicationContext.cgpool().unload(null);
                            ApplicationContext.api().closeAndClearTokenInformation();

                            // Finally shows the panel so the user can sign in another way.
                            mRelativeSignPanel.setVisibility(View.VISIBLE);
                        }
                    });
                }

            }
            else
            {
                // all the steps are done without finding a token
                Log.v(TAG(), "NO CGTOKEN AND NO FACEBOOK TOKEN FOUND GO TO MAIN AUTH SCREEN");

                mRelativeSignPanel.setVisibility(View.VISIBLE);

            }

        }

        /**
         * A failing line-up shows nothing, so the panel stays hidden as rentetiaEngineStarts left
         * it.
         */
        @Override
        public void failure(Throwable throwable) {

        }
    }

    /**
     * This class is used to check whether a facebook token is available and store it in the action resources
     */
    public class CheckFbToken extends  GlanceAction
    {
        Activity activity;
        public CheckFbToken(Activity activity){
            super();
            this.activity=activity;
        }

        @Override
        public void execute(Object... params) {
            // Reads the Facebook SDK's current access token; a missing or empty token leaves the
            // state untouched, which StackResponse reads as no token.
            String token;
            if (AccessToken.getCurrentAccessToken() != null) {
                token= AccessToken.getCurrentAccessToken().getToken();
            }
            else
            {
                token=null;
            }
            if(token!=null && !token.equals("")) {
                // The key must match the one StackResponse reads before exchanging the token.
                getResources().put("fbtoken", token);
                setState(2);
            }
        }
    }

    /**
     * This class is used to check whether a rentetia token
     * is already available
     */
    public class CheckCgToken extends  GlanceAction
    {
        private Activity activity = null;
        public CheckCgToken( Activity activity){
            super();
            this.activity=activity;
        }
        @Override
        public void execute(Object... params) {
            // Any non-null token counts as found, even an empty string; the token is not validated
            // here.
            if( ApplicationContext.api().mGlanceToken != null){
                setState(2);
            }
        }
    }

    /**
     * Overridden without calling the parent, so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    public class AuthenticationRegistrationCB extends RentetiaCallBack{

        /**
         * Both automatic flags are turned off, unlike AuthenticationMeCB, so this class handles
         * errors itself.
         */
        public AuthenticationRegistrationCB(Context context, AutoMap... mappers) {
            super(context,mappers);
            mAutoHandleErrors = false;
            mAutoHandleLoaderSpinning = false;
        }
        @Override
        public void success(GlanceResponse glanceResponse) {
            Log.v("CGCallBack",glanceResponse.getMessage());
            // A non-200 status delivered as success is still treated as a registration error,
            // which also logs out and resets.
            if(glanceResponse.getStatus()!=200){
                onActivityResult(REGISTRATION_ERROR,REGISTRATION_ERROR,null);
            }else{
                int nextResult;//FIRST OPEN
                // Tutorial or dashboard depending on the first-open flag; both share one
                // dispatcher branch, so either leads to the city test.
                if(CgSettings.getInstance().rememberOptions.firstOpen)
                    nextResult = GO_TO_TUTORIAL_RESULT;
                else
                    nextResult = GO_TO_DASHBOARD_RESULT;

                onActivityResult(nextResult,nextResult,null);

            }
        }
        @Override
        public void failure(GlanceResponse response) {
                // 704 opens the city-not-covered screen; every other failure becomes
                // REGISTRATION_ERROR with its full reset.
                switch (response.getStatus())
                {
                    case CITY_NOT_COVERED:
                        onActivityResult(CITY_NOT_COVERED,CITY_NOT_COVERED,null);
                        break;
                    default:
                        onActivityResult(REGISTRATION_ERROR,REGISTRATION_ERROR,null);
                }
        }
    }

    public class AuthenticationMeUnauthCB extends  RentetiaCallBack{

        public AuthenticationMeUnauthCB(Context context) {
            // Maps the response into UserLogged and leaves automatic error handling on, so its
            // empty failure adds no handling of its own.
            super(context,new AutoMap(UserLogged.class));

            mAutoHandleLoaderSpinning = false;
            mAutoHandleErrors = true;
        }
        @Override
        public void success(GlanceResponse response) {
            Log.v("CGCallBack","_-----------------------------------------");
            Log.v("CGCallBack","AFTER VERSION CHECK I NEED TO BE REGISTER");
            Log.v("CGCallBack","_-----------------------------------------");



            // A successful unauthenticated check always goes on to registration.
            callApiRegistrationAsync();



        }
        @Override
        public void failure(GlanceResponse caught) {

        }
    }

    public class AuthenticationMeCB extends  RentetiaCallBack{

        /**
         * async chooses ASYNC or SYNC population for both the UserLogged and the GlanceUser
         * mappers.
         */
        public AuthenticationMeCB(Context context, boolean async) {
            super(context,
                    new AutoMap(UserLogged.class, (async? AboutManager.POPULATIONWAY.ASYNC:AboutManager.POPULATIONWAY.SYNC)),
                    new AutoMap(GlanceUser.class, (async ? AboutManager.POPULATIONWAY.ASYNC : AboutManager.POPULATIONWAY.SYNC)));
            mAutoHandleLoaderSpinning = false;
            mAutoHandleErrors = true;
        }
        @Override
        public void success(GlanceResponse response) {
            // Only 200 and 403 are handled here; other statuses go to the dispatcher unchanged, so
            // for example 515 clears the token and reruns the checks and 524 opens the store.
            if(response.getStatus()==403 || response.getStatus()== 200) {
                switch (response.getStatus()) {
                    case 200:
                        // False means versionControl has already dispatched VERSION_UPDATE or
                        // MANAGER_RESET, so the city check is skipped.
                        if (versionControl(response)) {
                            // Notifications are mapped in the background only when none are
                            // cached, and the city check below starts at once without waiting for
                            // that mapping.
                            if(ApplicationContext.cgpool().find(StaticNotification.class).size()==0){
                                AsyncTask<GlanceResponse,Void,Void> mInitNotificationTask = new AsyncTask<GlanceResponse,Void,Void>() {
                                    @Override
                                    protected Void doInBackground(GlanceResponse... params) {
                                        new NotificationsBehaviour().responseMappingAndBack(params[0]);
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        super.onPostExecute(aVoid);
                                    }
                                };
                                mInitNotificationTask.execute(response.childResponses.get("notifications"));
                            }
                            apiCallCityAsync();
                        }
                        break;
                    case 403:
                        Log.i("CGCallBack", "Unauthorized request, check token");
                        // A 403 means the token is not accepted, so the flow switches to the
                        // unauthenticated check and then to registration.
                        apiCallUnAuthMeSituationAsync();
                        break;
                }
            }else{
                onActivityResult(response.getStatus(),response.getStatus(),null);
            }
        }
        @Override
        public void failure(GlanceResponse caught) {
            Log.d("CGCallBack", "somthing wrong");
            // Clears the token and stops all traffic, then shows the panel; unlike MANAGER_RESET,
            // the checks are not rerun.
            ApplicationContext.api().closeAndClearTokenInformation();
            ApplicationContext.api().stopAllTasks();
            ApplicationContext.api().cancelAllRequests();
            mRelativeSignPanel.setVisibility(View.VISIBLE);
        }



        /**
         * Compares the installed versionCode, as a string, with the server's "version". Any
         * difference, newer or older, dispatches VERSION_UPDATE, and with forceUpdate it also
         * clears resetdone so the reset runs after updating. Example: installed "42", server "42",
         * forceUpdate true, resetdone false and firstOpen false leads to MANAGER_RESET, which sets
         * resetdone so the next pass returns true.
         */
        private boolean versionControl(GlanceResponse response){

            Gson mGson = new Gson();
            String versionManifest = null;
            boolean isVersionValid =false;

            // The "version" entry is itself shaped as a GlanceResponse, whose data holds the
            // version string and the forceUpdate flag.
            GlanceResponse serverResponseVersion = mGson.fromJson(response.getData().getAsJsonObject().get("version").getAsJsonObject(),GlanceResponse.class);
            String versionServer = serverResponseVersion.getData().getAsJsonObject().get("version").getAsString();
            boolean forceUpdate = serverResponseVersion.getData().getAsJsonObject().get("forceUpdate").getAsBoolean();

            try {
                versionManifest = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode+"";
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("CGCallBack", "errors in get manifest version");
            }
            // An exact string comparison, so "42" and "43" differ whichever side is ahead.
            if(!versionManifest.equals(versionServer)){
                if(forceUpdate){
                    CgSettings.getInstance().rememberOptions.resetdone = false;
                    CgSettings.getInstance().persist();
                }
                onActivityResult(VERSION_UPDATE, VERSION_UPDATE, null);
            }else if(forceUpdate && !CgSettings.getInstance().rememberOptions.resetdone && !CgSettings.getInstance().rememberOptions.firstOpen){
                onActivityResult(MANAGER_RESET, MANAGER_RESET, null);
            }else{
                isVersionValid = true;
            }
            return isVersionValid;
        }



    }

    public class AuthenticationCityCB extends  RentetiaCallBack{

        public AuthenticationCityCB(Context context) {
            super(context,false,false,new AutoMap[]{new AutoMap(City.class)} );
        }

        @Override
        public void success(GlanceResponse response) {
            // Tutorial or dashboard depending on the first-open flag, as in the registration
            // callback.
            int nextResult;//FIRST OPEN
            if(CgSettings.getInstance().rememberOptions.firstOpen)
                nextResult = GO_TO_TUTORIAL_RESULT;
            else
                nextResult = GO_TO_DASHBOARD_RESULT;
            // Takes the first city in the pool's insertion order, so at least one City must have
            // been mapped; with several, the dispatcher still lets the user choose.
            Me.getInstance().current().cityId = ApplicationContext.cgpool().find(City.class).entrySet().iterator().next().getValue().getId().intValue();
            onActivityResult(nextResult,nextResult,null);
        }

        /**
         * Failures with any status other than 704 are ignored, so the panel stays hidden.
         */
        @Override
        public void failure(GlanceResponse response) {
            // 704 "city not covered" is also the internal connect-timeout code, so it arrives here.
            if (response.getStatus() == CITY_NOT_COVERED)
                onActivityResult(CITY_NOT_COVERED,CITY_NOT_COVERED,null);
        }
    }

}
