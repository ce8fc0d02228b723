/*
 * Shows one incoming request and lets the user accept or decline it. onCreate reads the Request
 * and its type from the intent extras, sizes the profile image and loads it with Picasso. When the
 * load ends, whether it succeeds or fails, the label and overlay bars slide down and the request
 * list is fetched from the API. The list callback then decides whether the ask panel or the
 * confirm panel is shown. The button listeners set in onAttachedToWindow pick an API action from
 * the request's searchType, and their callbacks update the local pools; the accept callback also
 * closes the screen after a second.
 */
package com.rentetia.app.activities.requests;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cg.AutoMap;
import com.cg.CGClient;
import com.cg.utils.net.GlanceResponse;
import com.rentetia.app.R;
import com.rentetia.app.activities.generic.GlanceActionBarBehaviourAttacher;
import com.rentetia.app.activities.generic.regular.GlanceActionBarFragmentActivity;
import com.rentetia.app.models.GlanceUser;
import com.rentetia.app.models.Request;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.net.GlanceImagesManager;
import com.rentetia.app.utils.network.RentetiaCallBack;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * mRequest is shared by every listener and callback, so it has to be set in onCreate before any
 * button press or API answer reads it.
 */
public class RequestReceiverActivity extends GlanceActionBarFragmentActivity {

    // keys used to know which kind of requests we have to handle
    private static final int sREQUEST_GLANCE = -2;
    /**
     * These values are compared against Request.searchType in every switch below. A searchType
     * matching none of -2, -1 or 0 falls through each switch with no action.
     */
    private static final int sREQUEST_INVITE = -1;
    private static final int sREQUEST_SEARCH = 0;


    /**
     * These are the intent extra names. REQUEST_KEY holds an int used as an ordinal into
     * REQUEST_TYPES, and REQUEST_DATA holds the Request itself.
     */
    public static final String REQUEST_DATA = "request_data" , REQUEST_KEY = "request_key" , REQUEST_USER_KEY = "request_user_key";
    private static final String sTag = "FriendDetailActivity";

    /**
     * sAnimationDuration, in milliseconds, is used for the panel that fades out, while the panel
     * that fades in takes 900 ms. spanelTopHeight is in dp and is converted to pixels in onCreate.
     */
    private static final int sAnimationDuration = 300, spanelTopHeight = 280 ,
                             spanelTopLabelHeightBar = 60;
    private static final Long GLANCE_THRESHOLD = 5 * 60 * 1000L; // 5 minutes

    private  ImageView mImgProfile;
    private  RelativeLayout mAskRelativePanel , mConfirmRelativePanel;
    private FrameLayout mOverlayFramePanel  ,mBottomFramePanel , mToplabelFramePanel;

    private Button mAcceptRequestBtn , mDenyRequestBtn;
    private TextView mTvName , mTvTitle , mTvSubtitle , mTvConfirm;

    // kind of request being shown
    private REQUEST_TYPES mRequestType = null;

    /**
     * The order of these constants matters because onCreate picks one by ordinal. For example, 0
     * gives IS_FB_FRIEND_REQUEST, and a value outside 0..3 throws ArrayIndexOutOfBoundsException.
     */
    public enum REQUEST_TYPES {
        IS_FB_FRIEND_REQUEST , IS_GLANCE_REQUEST , IS_SEARCH_REQUEST,IS_ANSWER_SEARCH_REQUEST
    }

    /**
     * The request shown by this screen, taken from the REQUEST_DATA extra. Its searchType,
     * incurred() and pk() drive every listener and callback.
     */
    private Request mRequest;


    @Override
    public String TAG() {
        return sTag;
    }


    /**
     * Returning false keeps the options menu from being shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        ApplicationContext.api(this);
        setContentView(R.layout.activity_request);

        //Building references
        mAskRelativePanel   =(RelativeLayout)findViewById(R.id.askRelativePanel);
        mToplabelFramePanel =(FrameLayout)findViewById(R.id.topLabelsBar);
        mOverlayFramePanel  =(FrameLayout)findViewById(R.id.overlayFramePanel);
        mBottomFramePanel   = (FrameLayout) findViewById(R.id.bottomFramePanel);
        mConfirmRelativePanel = (RelativeLayout) findViewById(R.id.confirmRelativePanel);
        mAcceptRequestBtn   = (Button) findViewById(R.id.acceptRequestBtn);
        mDenyRequestBtn     = (Button) findViewById(R.id.denyRequestBtn);

        mImgProfile         = (ImageView) findViewById(R.id.imgProfile);
        mTvName             = (TextView) findViewById(R.id.tvName);
        mTvTitle            = (TextView) findViewById(R.id.tvRequestTitle);
        mTvSubtitle         = (TextView) findViewById(R.id.tvRequestSubtitle);
        mTvConfirm          = (TextView) findViewById(R.id.tvConfirm);


        // The type and request are read only when REQUEST_KEY is present. mRequest is dereferenced
        // unconditionally below, so callers are expected to pass both extras.
        if( getIntent().getExtras().containsKey(REQUEST_KEY)) {
            int reqValue      = getIntent().getExtras().getInt(REQUEST_KEY);
            mRequestType     = REQUEST_TYPES.values()[reqValue];
            //Getting the associated request
             mRequest = (Request) getIntent().getExtras().get(REQUEST_DATA);
        }

        //Setting up the action bar, hiding the default action button and logo
        mActionBarDriver = new GlanceActionBarBehaviourAttacher(this);
        // mActionBarDriver is assigned on the line above. It is used below to start the spinner
        // and later by the list callback to stop it.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        driver().getActionButton().setVisibility(View.GONE);
        driver().getLogoImageView().setVisibility(View.GONE);


        //Starting to retrieve base items and set the base View
        mTvName.setText(mRequest.name);

        // applyDimension scales dp by the screen density and the cast truncates. For example, 280
        // dp gives 560 px at density 2.0 and 420 px at density 1.5.
        int top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                spanelTopHeight, getResources().getDisplayMetrics());

        // This is the distance the label and overlay bars slide down once the image is ready; 220
        // dp is 440 px at density 2.0. The anonymous Picasso callback reads it, so it must stay
        // effectively final.
        int thirdTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                220, getResources().getDisplayMetrics());


        // Position handed to the spinner started below; 355 dp is 710 px at density 2.0.
        int progressPos = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                355, getResources().getDisplayMetrics());

        // sizing the profile image and pushing the bottom panel below it
        mImgProfile.getLayoutParams().height = top;
        ((FrameLayout.LayoutParams) mBottomFramePanel.getLayoutParams())
                .topMargin = top;

        // The spinner keeps running until RequestsListRetrieverCallback.success stops it.
        mActionBarDriver.startSpinnigProgress(progressPos);

        // Loads the 600x600 picture for mRequest.picId(), bypassing Picasso's memory cache and
        // falling back to a placeholder drawable on error. Both callbacks continue the same way,
        // so the request list is fetched whether or not the picture loads.
        Picasso.with(getBaseContext())
                .load(new GlanceImagesManager()
                        .getImageRemoteUrl(mRequest.picId(), GlanceImagesManager.ImageSize.IMG_600x600))
                .error(R.drawable.no_pic_profile_place_holder).skipMemoryCache()
                .into(mImgProfile, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        animateAndShowProfilePic( thirdTop);
                    }

                    @Override
                    public void onError() {
                        animateAndShowProfilePic(thirdTop);

                    }
                });


    }



    /**
     * Starts 1.5 s downward slides of the label bar and the overlay by top pixels.
     * ViewPropertyAnimator starts them by itself, and the API call goes out right away rather than
     * after the slide ends.
     */
    private void animateAndShowProfilePic(int top)
    {
        mToplabelFramePanel.animate().translationY(top).setDuration(1500);
        mOverlayFramePanel.animate().translationY(top).setDuration(1500);

        askRequestsToAPI();

    }

    //Button listeners to fire accept/decline actions
    @Override
    public void onAttachedToWindow() {
        // Both listeners read mRequest, which onCreate has already set by the time the window is
        // attached.
        super.onAttachedToWindow();
        mDenyRequestBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                //A single callback for managing all the cases
                final HashMap<String, String> params = new HashMap<>();
                // search_id is sent for every decline. Each branch below adds user_researching and
                // picks the ignore action matching the request kind.
                params.put("search_id", String.valueOf(mRequest.searchId));
                final RequestUpdateCB requestUpdateCallback = new RequestUpdateCB(RequestReceiverActivity.this);

                // The confirm panel is shown at click time, before the server answers.
                // RequestUpdateCB touches the UI only on failure.
                mTvConfirm.setText(R.string.confirmSearchRequest);
                toggleAskConfirmPanel();

                // For example, a searchType of -2 sends request.ignoreglancerequest with search_id
                // and user_researching. Any other unmatched value sends nothing, although the
                // panels have already switched.
                switch (mRequest.searchType) {

                    case sREQUEST_SEARCH:
                        params.put("user_researching", mRequest.userResearching);
                        ApplicationContext.api().requestAction("request.ignorereceivedrequest", params,
                                requestUpdateCallback);
                        break;
                    case sREQUEST_GLANCE:
                        params.put("user_researching", mRequest.userResearching);
                        ApplicationContext.api().requestAction("request.ignoreglancerequest", params,
                                requestUpdateCallback);
                        break;
                    case sREQUEST_INVITE:
                        params.put("user_researching", mRequest.userResearching);
                        ApplicationContext.api().requestAction("request.ignorefacebookrequest", params,
                                requestUpdateCallback);
                        break;
                }
            }
        });

        mAcceptRequestBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                //TODO move logic into somewhere else
                HashMap<String, String> params = new HashMap<>();
                // Unlike decline, accept leaves the panels alone until RequestAcceptedCB answers.
                final RequestAcceptedCB requestCallback = new RequestAcceptedCB(RequestReceiverActivity.this);
                params.put("search_id", String.valueOf(mRequest.searchId));


                switch (mRequest.searchType) {
                    case sREQUEST_SEARCH:

                        // incurred() splits the search case. When it is true, this user is
                        // answering someone who searched for them, so acceptreceivedrequest is
                        // sent with user_researching. When it is false, acceptsendrequest is sent
                        // with user_wanted.
                        if(mRequest.incurred()) { // answering the researching guy
                            // The friend is stored in the GlanceUser pool under picId(), and the
                            // pool is persisted before the request is even issued. The local copy
                            // is therefore written whatever the call's outcome.
                            ApplicationContext.cgpool().find(GlanceUser.class).put(mRequest.picId(), mRequest.friend());
                            ApplicationContext.cgpool().persist(GlanceUser.class);

                            params.put("user_researching", mRequest.userResearching);
                            ApplicationContext.api().requestAction("request.acceptreceivedrequest", params,
                                                                     requestCallback);


                        } else { // the user is the researched one
                            mTvConfirm.setText(R.string.confirmSearchRequest);

                            params.put("user_wanted", mRequest.userWanted);
                            ApplicationContext.api().requestAction("request.acceptsendrequest", params,
                                                                     requestCallback);
                        }
                        break;
                    case sREQUEST_GLANCE:
                        params.put("user_researching", mRequest.userResearching);

                        ApplicationContext.api().requestAction("request.acceptglancerequest", params,
                                requestCallback);

                        // Same GlanceUser pool update as the incurred search case, done right
                        // after the call is issued.
                        ApplicationContext.cgpool().find(GlanceUser.class).put(mRequest.picId(), mRequest.friend());
                        ApplicationContext.cgpool().persist(GlanceUser.class);

                        break;
                    case sREQUEST_INVITE:
                        params.put("user_researching", mRequest.userResearching);

                        ApplicationContext.api().requestAction("request.acceptfacebookrequest", params,
                                requestCallback);

                        ApplicationContext.cgpool().find(GlanceUser.class).put(mRequest.picId(), mRequest.friend());
                        ApplicationContext.cgpool().persist(GlanceUser.class);
                        break;
                }
            }
        });
    }



    //Handling different title request view text according to type request
    private void setTitleRequestByType() {

        // Only the search case relabels the buttons; the glance and invite cases keep the layout's
        // own button texts. incurred() chooses between the two search titles.
        switch (mRequest.searchType) {
            case sREQUEST_SEARCH:
                mTvTitle.setText(mRequest.incurred() ? R.string.REQUESTS_LABEL_REQUEST_SEARCH_YOU_TITLE :R.string.REQUESTS_LABEL_REQUEST_SEARCH_ANSWER_TITLE);
                mAcceptRequestBtn.setText(R.string.REQUESTS_BUTTON_ACCEPT);
                mDenyRequestBtn.setText(R.string.decline);
                break;
            case sREQUEST_GLANCE:
                mTvTitle.setText(R.string.REQUESTS_LABEL_REQUEST_GLANCE_TITLE);
                break;
            case sREQUEST_INVITE:
                mTvTitle.setText(R.string.inviteFriendRequest);
                break;
        }
    }

    // toggle between panel ask and panel confirm
    // passing any value forces the confirm panel to be shown
    private void toggleAskConfirmPanel(boolean... forceHideAskPanel) {
        // Alpha is read as it is at this moment, so during a running fade it is not exactly 0 and
        // the else branch runs. With no argument the call flips the panels: an ask panel at alpha
        // 0 becomes visible, and anything else shows the confirm panel. Passing any value, even
        // false, always shows the confirm panel.
        if (mAskRelativePanel.getAlpha() == 0 && forceHideAskPanel.length == 0) {
            mAskRelativePanel.animate().alpha(1).setDuration(900);
            mConfirmRelativePanel.animate().alpha(0).setDuration(sAnimationDuration);
        } else {
            mAskRelativePanel.animate().alpha(0).setDuration(sAnimationDuration);
            mConfirmRelativePanel.animate().alpha(1).setDuration(900);
        }
    }

    /**
     * Fetches the request list with no parameters. The callback compares the result with mRequest,
     * so mRequest must already be set.
     */
    public void askRequestsToAPI() {
        ApplicationContext.api()
                .requestAction("request.index", CGClient.NO_PARAMETERS, new RequestsListRetrieverCallback(this));
    }

    /**
     * Built with an AutoMap for Request, the same type whose pool the success path looks up.
     */
    private class RequestsListRetrieverCallback extends RentetiaCallBack {

        public RequestsListRetrieverCallback(Context context)
        {
            super(context , false , false , new AutoMap(Request.class));
        }


        @Override
        public void success(GlanceResponse response) {
            mActionBarDriver.stopSpinningProgress();
            // If the Request pool still holds mRequest.pk(), the request is treated as open: the
            // no-argument toggle flips the panels, and the title and buttons are filled in.
            // Otherwise pendingApproval is shown on the forced confirm panel.
            if(ApplicationContext.cgpool().find(Request.class).containsKey(mRequest.pk())){
                toggleAskConfirmPanel();
                setTitleRequestByType();
            } else {
                mTvConfirm.setText(R.string.pendingApproval);
                // displaying the confirm panel
                toggleAskConfirmPanel(false);
            }

        }

        @Override
        public void failure(GlanceResponse caught) {
            // Failure only logs, leaving the spinner and the panels as they are.
            Log.e(sTag, "pobblema recupero richieste ci fu");
        }
    }

    /**
     * Used for every accept action. Both outcomes show the confirm panel and leave the screen
     * after 1 s.
     */
    private class RequestAcceptedCB extends RentetiaCallBack {

        public RequestAcceptedCB(Context context) {
            super(context, true, false);
        }

        @Override
        public void success(GlanceResponse response) {
            toggleAskConfirmPanel();

            // Timer runs its task on a background thread, so onBackPressed is posted to the UI
            // thread through runOnUiThread. A new Timer is created for each call.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onBackPressed();
                        }
                    });
                }
            }, 1000);

        }

        @Override
        public void failure(GlanceResponse caught) {
            // The error text is put into the confirm view before the toggle reveals it, and the
            // screen then closes after 1 s, as on success.
            mTvConfirm.setText(R.string.GENERIC_ALERT_REQUEST_ERROR_TEXT);
            toggleAskConfirmPanel();
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onBackPressed();
                        }
                    });
                }
            }, 1000);
        }
    }

    /**
     * Used for every decline action; the click listener has already switched to the confirm panel.
     */
    private class RequestUpdateCB extends RentetiaCallBack {

        public RequestUpdateCB(Context context) {
            super(context, true, false);
        }

        @Override
        public void success(GlanceResponse response) {

                try {
                    // On success the request is dropped from the Request pool by pk() and the pool
                    // is persisted. Any exception is only printed, and the UI stays on the confirm
                    // panel.
                    ApplicationContext.cgpool().find(Request.class).remove(mRequest.pk());
                    ApplicationContext.cgpool().persist(Request.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }

        @Override
        public void failure(GlanceResponse caught) {
            // Sets the error text and then flips the panels again from their current state.
            mTvConfirm.setText(R.string.GENERIC_ALERT_REQUEST_ERROR_TEXT);
            toggleAskConfirmPanel();
        }


    }
}
