/*
 * Composes and sends a guestbook post made of text, an optional photo, a channel bubble from the
 * user's last check-in, an alert flag and an optional Facebook share. onCreate binds the views;
 * onAttachedToWindow then creates the Post, builds the channel panel and wires the toggles, so it
 * must run before any send. Taps are routed through onClick by a view tag: to the photo chooser,
 * to destination picking for a check-in, or to apiCallInsertPost, which sends a "post.insert"
 * request that PostAddCB completes. onActivityResult is the single entry for camera, gallery,
 * destination, check-in and Facebook login results, and the photo upload callback fills the post's
 * photoId that the send later reads.
 */
package com.rentetia.app.activities.guestbook;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cg.AutoMap;
import com.cg.utils.GlanceAction;
import com.cg.utils.net.GlanceResponse;
import com.rentetia.app.R;
import com.rentetia.app.activities.checkIn.CheckInActivity;
import com.rentetia.app.activities.checkIn.DestinationActivity;
import com.rentetia.app.activities.generic.GlanceActionBarBehaviourAttacher;
import com.rentetia.app.activities.generic.regular.GlanceActionBarFragmentActivity;
import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.app.dto.CheckinChannel;
import com.rentetia.app.gui.components.DeletableImageView;
import com.rentetia.app.gui.utils.IOUtil;
import com.rentetia.app.managers.CheckInManager;
import com.rentetia.app.managers.Me;
import com.rentetia.app.models.Post;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.GUIUtils;
import com.rentetia.app.utils.net.GlanceImagesManager;
import com.rentetia.app.utils.network.RentetiaCallBack;
import com.solberia.google.apis.places.models.PlaceDetails;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Acts as its own click listener for the attach, check-in and action-bar views; the two toggles
 * and the channel bubbles use their own listeners.
 */
public class NewPostActivity extends GlanceActionBarFragmentActivity implements View.OnClickListener {
    private static final String sTag = "NewPostActivity";
    /**
     * Not started anywhere here, but isImagePickerRequestCode counts it among the image request
     * codes.
     */
    public static final int CROP_ACTION = 222;
    public static int POST_INSERTED = 10;
    /**
     * Zero is a valid request code, and isImagePickerRequestCode matches it like the others.
     */
    private static final int REQUEST_CAMERA = 0;
    private static final int SELECT_FILE = 111;
    private FrameLayout mAttachImageWrapper;
    private FrameLayout mCheckinWrapperFrameLayout;
    private FrameLayout mSharePostOnFbSwitchWrapper;
    private FrameLayout mAlertPostSwitchWrapper;
    private ImageButton mIconFacebookShareImageButton;
    private ImageButton mAlertIconImageButton;
    private ImageButton mIconAttachImage;
    public ImageView mPostUserImage;
    private ProgressBar mCheckinProgress;
    private TextView mCheckinTextView;
    private ImageView mCheckinConfirmImageView;
    public EditText mPostTextView;
    private LinearLayout mPostLinesLayout;
    private RelativeLayout mLinesRelativeLayout;
    private CallbackManager mFbCallbacksManager;
    private ImageView mAttachedImageLoader;
    private DeletableImageView mAttachedImageView;
    /**
     * Downscaled preview decoded when an image comes back; it is only shown once the upload
     * succeeds.
     */
    public Bitmap mBitmapWanted;
    private AlertDialog mImageDialogBox = null;
    /**
     * Name the image is uploaded under; it becomes the post's photoId only on upload success.
     */
    private String mImageName = "";
    private ArrayList<CheckinChannel> mChannels;
    /**
     * Created in onAttachedToWindow; the upload callback writes photoId into it before
     * apiCallInsertPost fills the rest.
     */
    private Post mPostToInsert;
    /**
     * Channel name sent as "channel"; preset to the first bubble in manageBottomLinesPanel and
     * replaced by bubble taps.
     */
    private String mSelectedPostLine = "";
    /**
     * Color of the last tapped bubble, read from that bubble's tag.
     */
    private String mSelectedPostLineColor = "";
    private boolean mShareOnFacebook = false;
    private boolean mIsAlertPost = false;
    private GradientDrawable bgShape;
    /**
     * Set when a destination is chosen and read by toggleCheckinProgressbar for the address text;
     * cleared when no routes are available.
     */
    private PlaceDetails mPlaceDestination;
    @Override
    public String TAG() {
        return sTag;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opens the keyboard with the screen, so the user can type the post at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        this.setContentView(R.layout.activity_new_post);
        ApplicationContext.api(this);
        mActionBarDriver = new GlanceActionBarBehaviourAttacher(this);
        mActionBarDriver.getLogoImageView().setVisibility(View.GONE);
        mActionBarDriver.getTitleTextView().setText(R.string.NEW_POST_LABEL_TITLE);
        mActionBarDriver.getActionButton(R.drawable.custom_accept_icon).setVisibility(View.VISIBLE);
        mCheckinWrapperFrameLayout = (FrameLayout) findViewById(R.id.checkinWrapperFrameLayout);
        mCheckinTextView = (TextView) findViewById(R.id.checkinTextView);
        mCheckinProgress = (ProgressBar) findViewById(R.id.progressBar);
        mCheckinConfirmImageView = (ImageView) findViewById(R.id.checkinConfirmImageView);
        mCheckinProgress.setVisibility(View.GONE);
        // onClick dispatches on this tag holding the view's own id; a view without the tag
        // resolves to -1 and falls through to sending the post.
        mCheckinWrapperFrameLayout.setTag(R.string.onclick_key_tag, mCheckinWrapperFrameLayout.getId());
        mCheckinWrapperFrameLayout.setOnClickListener(this);
        mIconFacebookShareImageButton = (ImageButton) findViewById(R.id.iconFacebookShareImageButton);
        mAlertIconImageButton = (ImageButton) findViewById(R.id.iconAlertImageButton);
        mIconAttachImage = (ImageButton) findViewById(R.id.iconAttachImageButton);
        mPostTextView = (EditText) findViewById(R.id.newPostText);
        mPostUserImage = (ImageView) findViewById(R.id.newPostUserImg);
        mPostTextView.setText("");
        mSharePostOnFbSwitchWrapper = (FrameLayout) findViewById(R.id.sharePostOnFbSwitch);
        mAlertPostSwitchWrapper = (FrameLayout) findViewById(R.id.alertPostSwitch);
        mPostLinesLayout = (LinearLayout) findViewById(R.id.postLines);
        mLinesRelativeLayout = (RelativeLayout) findViewById(R.id.linesRelativeLayout);
        mAttachedImageLoader = (ImageView) findViewById(R.id.attachedImageViewLoader);
        mAttachedImageView = (DeletableImageView) findViewById(R.id.attachedImageView);
        mAttachImageWrapper = (FrameLayout) findViewById(R.id.attachImageButton);
        mAttachImageWrapper.setTag(R.string.onclick_key_tag, mAttachImageWrapper.getId());
        mIconAttachImage.setTag(R.string.onclick_key_tag, mIconAttachImage.getId());
        mAttachImageWrapper.setOnClickListener(this);
        mIconAttachImage.setOnClickListener(this);
        // The SDK is initialized before the CallbackManager is created; onActivityResult feeds
        // that manager so the login callbacks in apiCallInsertPost fire.
        FacebookSdk.sdkInitialize(getApplicationContext());
        mFbCallbacksManager = CallbackManager.Factory.create();

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A fresh Post each time the window attaches; the photo upload callback and
        // apiCallInsertPost both write into this instance.
        mPostToInsert = new Post();
        mChannels= new ArrayList<>();
        manageBottomLinesPanel();
        ApplicationContext.imagesManager().injectProfilePicInImage(Me.getInstance().current().userId, GlanceImagesManager.ImageSize.IMG_120x120, mPostUserImage);
        mActionBarDriver.getActionButton().setOnClickListener(this);
        // One listener shared by the icon and its wrapper, so a tap on either flips the same flag
        // and swaps the icon between its on and off drawables.
        View.OnClickListener facebookSwitch = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mShareOnFacebook = !mShareOnFacebook;
                mIconFacebookShareImageButton.setBackgroundResource(mShareOnFacebook ? R.drawable.fbshare_on_icon : R.drawable.icon_nuovopost_sharefb);
                mIconFacebookShareImageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
        };
        mSharePostOnFbSwitchWrapper.setOnClickListener(facebookSwitch);
        mIconFacebookShareImageButton.setOnClickListener(facebookSwitch);
        // Same pattern as the Facebook switch; the flag is sent as "warning" "1" or "0".
        View.OnClickListener alertSwitch = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mIsAlertPost=!mIsAlertPost;
                mAlertIconImageButton.setBackgroundResource(mIsAlertPost ? R.drawable.icon_nuovopost_segnalazione_active : R.drawable.icon_nuovopost_segnalazione);
                mAlertIconImageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
        };
        mAlertIconImageButton.setOnClickListener(alertSwitch);
        mAlertPostSwitchWrapper.setOnClickListener(alertSwitch);

    }
    /**
     * Item order matters: index 0 is the camera and index 1 the gallery, matching the cases in
     * DialogListener.
     */
    private void showDialogPhotoChooser(){
        String[] dialogChooserElements = {getResources().getString(R.string.GENERIC_MENU_IMAGE_FROM_CAMERA), getResources().getString(R.string.GENERIC_MENU_IMAGE_FROM_GALLERY)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getApplicationContext(),  R.layout.dialog_layout, dialogChooserElements);
        builder.setAdapter(adapter, new DialogListener());
        mImageDialogBox = builder.create();
        builder.show();
    }

    /**
     * When the user may write, builds one orange 30dp bubble, followed by a 7dp spacer, for each
     * channel of the last check-in's active route except WALK; otherwise it shows the check-in
     * prompt instead of the panel. It also runs after a check-in completes, through the confirm
     * animation's end.
     */
    private void manageBottomLinesPanel() {
        if (Me.getInstance().canIWrite()) {
            int activeRoute = Me.getInstance().lastCheckIn().activeSequence;
            mChannels = Me.getInstance().lastCheckIn().routes.get(activeRoute).channels;
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            // Converted to pixels despite the name: at a density of 2.0, 30dp gives 60px and 7dp
            // gives 14px, truncated to int.
            int widthInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            int widthInDpForSpacer = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
            // Preselects the first channel that gets a bubble (WALK gets none), to match the bubble
            // drawn fully opaque. An empty channel list throws here.
            int first = 0;
            while (first < mChannels.size() - 1 && mChannels.get(first).name.equals("WALK")) first++;
            // When every channel is WALK the loop stops at the last index, so that WALK name is
            // selected although no bubble is drawn for it.
            mSelectedPostLine=mChannels.get(first).name;
            for (int i = 0; i < mChannels.size(); i++) {
                if (!mChannels.get(i).name.equals(("WALK"))) {
                    // The bubble shows the channel name, and the click handler reads the selected
                    // name back from this text.
                    final TextView linePlaceHolder = new TextView(this);
                    linePlaceHolder.setText(mChannels.get(i).name);
                    linePlaceHolder.setTypeface(null, Typeface.BOLD);
                    linePlaceHolder.setGravity(Gravity.CENTER);
                    LinearLayout placeHolderContainer = new LinearLayout(this);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(widthInDp, widthInDp));
                    placeHolderContainer.setLayoutParams(lp);
                    placeHolderContainer.setGravity(Gravity.CENTER);
                    placeHolderContainer.addView(linePlaceHolder);
                    linePlaceHolder.setTextColor(Color.WHITE);

                    placeHolderContainer.setBackgroundResource(R.drawable.oval_shape_orange);
                    // Selected bubble fully opaque, the others at 64 of 255, about a quarter
                    // opacity.
                    placeHolderContainer.getBackground().setAlpha((i == first) ? 255: 64);
                    //Spacer element to arrange in an elegant way the rounded lines
                    RelativeLayout spacer = new RelativeLayout(this);
                    RelativeLayout.LayoutParams spacerLp = new RelativeLayout.LayoutParams(widthInDpForSpacer, widthInDpForSpacer);
                    spacer.setLayoutParams(spacerLp);

                    placeHolderContainer.setClickable(true);
                    // Marks the tapped bubble as selected and dims the rest; spacers are
                    // RelativeLayouts, so the instanceof check skips them, and only bubbles whose
                    // id differs from the tapped one get dimmed.
                    placeHolderContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mSelectedPostLine = linePlaceHolder.getText().toString();
                            mSelectedPostLineColor = (String) v.getTag();
                            v.getBackground().setAlpha(255);
                            for (int idx=0; idx<mPostLinesLayout.getChildCount(); idx++) {
                                View viewChild = mPostLinesLayout.getChildAt(idx);
                                if (viewChild instanceof LinearLayout && viewChild.getId() >= 0 && viewChild.getId() != v.getId()) {
                                    viewChild.getBackground().setAlpha(64);
                                }
                            }
                        }
                    });
                    // The channel index doubles as the view id, so ids start at 0 and pass the >=
                    // 0 check, letting the click handler tell bubbles apart; the tag carries the
                    // channel color.
                    placeHolderContainer.setId(i);
                    placeHolderContainer.setTag(mChannels.get(i).color);
                    mPostLinesLayout.addView(placeHolderContainer);
                    mPostLinesLayout.addView(spacer);
                    // Runs for each bubble added; with only WALK channels neither visibility is
                    // changed here.
                    mLinesRelativeLayout.setVisibility(View.VISIBLE);
                    mLinesRelativeLayout.animate().setDuration(1000).alpha(1).start();
                    mCheckinWrapperFrameLayout.setVisibility(View.GONE);
                }
            }
        } else {
            mLinesRelativeLayout.setVisibility(View.GONE);
            mCheckinWrapperFrameLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs a writable check-in and non-empty text, and shows a toast for each missing one.
     * Otherwise it starts the spinner, copies the form into mPostToInsert, flattens it into a map
     * of strings, serializes that map to JSON with HTML escaping off so characters like < and &
     * stay literal, wraps it under "post", and sends "post.insert" with PostAddCB handling the
     * reply.
     */
    public void apiCallInsertPost() {
        if (Me.getInstance().canIWrite() ) {
            if (!mPostTextView.getText().toString().isEmpty()) {
                driver().startSpinnigProgress();
                mPostToInsert.text = mPostTextView.getText().toString();
                mPostToInsert.ext.channel = mSelectedPostLine;
                // The channel color is a fixed value, whatever bubble was tapped.
                mPostToInsert.ext.channelColor = "#FF5A00";
                // Built from route 0 of the last check-in, e.g. start "A" and end "B" give "A -
                // B".
                mPostToInsert.ext.checkinRoute = Me.getInstance().lastCheckIn().routes.get(0).start.name + " - " + Me.getInstance().lastCheckIn().routes.get(0).end.name;
                mPostToInsert.ext.warning = mIsAlertPost;
                mPostToInsert.username = Me.getInstance().current().name;
                final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                final HashMap<String, String> paramsRoot = new HashMap<>();
                final HashMap<String, String> params = new HashMap<>();
                params.put("channel", mPostToInsert.ext.channel);
                params.put("route", mPostToInsert.ext.checkinRoute);
                params.put("text", mPostToInsert.text);
                params.put("warning", mPostToInsert.ext.warning ? "1" : "0");
                // photoId is set only by the upload callback, so a post sent before the upload
                // finishes carries no photo; nor does one whose preview the user removed.
                if (mAttachedImageView.getVisibility() != View.VISIBLE)
                    mPostToInsert.photoId = "none";
                params.put("photo_id", mPostToInsert.photoId);
                params.put("channelColor", mPostToInsert.ext.channelColor);
                params.put("public", "1");
                // In this branch a Facebook login is started and the post is sent from its
                // callbacks. Success, cancel and error all send it, and only a success while
                // sharing adds fbtoken. Otherwise the post is sent at once.
                if(AccessToken.getCurrentAccessToken() == null || ( AccessToken.getCurrentAccessToken().isExpired() && mShareOnFacebook))
                {
                    LoginManager.getInstance().registerCallback(mFbCallbacksManager,new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            if (mShareOnFacebook) {
                                params.put("fbtoken", AccessToken.getCurrentAccessToken().getToken());
                            }
                            paramsRoot.put("post", gson.toJson(params));
                            com.rentetia.app.utils.ApplicationContext.api().requestAction("post.insert", paramsRoot, new PostAddCB(NewPostActivity.this));
                        }
                        @Override
                        public void onCancel()
                        {
                            paramsRoot.put("post", gson.toJson(params));
                            com.rentetia.app.utils.ApplicationContext.api().requestAction("post.insert", paramsRoot, new PostAddCB(NewPostActivity.this));
                        }
                        @Override
                        public void onError(FacebookException error) {
                            paramsRoot.put("post", gson.toJson(params));
                            com.rentetia.app.utils.ApplicationContext.api().requestAction("post.insert", paramsRoot, new PostAddCB(NewPostActivity.this));
                        }
                    });
                    // The login result arrives in onActivityResult, which passes it to
                    // mFbCallbacksManager, and that manager invokes one of the callbacks
                    // registered above.
                    LoginManager.getInstance().logInWithReadPermissions(this, ApplicationContext.facebookPermissions);
                }
                else
                {
                    if (mShareOnFacebook) {
                        // A token is always present here, and when sharing it is also unexpired;
                        // without sharing an expired token is not re-requested and no fbtoken is
                        // sent.
                        params.put("fbtoken", AccessToken.getCurrentAccessToken().getToken());
                    }
                    paramsRoot.put("post", gson.toJson(params));
                    com.rentetia.app.utils.ApplicationContext.api().requestAction("post.insert", paramsRoot, new PostAddCB(NewPostActivity.this));

                }
            } else {
                GUIUtils.showGlanceToast (R.string.NEW_POST_ALERT_NO_TEXT_IN_POST_TEXT, this);
            }
        } else {
            GUIUtils.showGlanceToast (R.string.DESTINATION_INSERT_TEXTFIELD_INSERT_DESTINATION, this);;
        }

    }

    /**
     * True for the camera, gallery and crop codes; the check-in codes come back as result codes
     * and are handled separately.
     */
    private boolean isImagePickerRequestCode(int requestCode){
        return (requestCode == CROP_ACTION || requestCode == SELECT_FILE || requestCode == REQUEST_CAMERA);
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, the second decodes with the
     * sample size computed from them. The width argument becomes reqHeight and height becomes
     * reqWidth, which makes no difference for the 600 by 600 used here.
     */
    public static Bitmap lessResolution(String filePath, int width, int height) {
        int reqHeight = width;
        int reqWidth = height;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath,options);
    }
    /**
     * Picks the smaller of the rounded side ratios, so neither side drops far below the request.
     * For a 3264x2448 image and 600x600: heightRatio is round(4.08) = 4 and widthRatio is
     * round(5.44) = 5, so 4 is chosen, about 816x612. An image within the limits keeps 1.
     */
    private static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }


    /**
     * Set to a temporary file before the camera starts, so the camera writes its image there; a
     * gallery result replaces it with the picked URI.
     */
    Uri supportBitmapUri;
    @Override
    public void onClick(View v) {
        Integer _me;
        // Untagged views, such as the action button, yield -1 and end up in the final else.
        _me = v.getTag(R.string.onclick_key_tag) != null ? (Integer)v.getTag(R.string.onclick_key_tag) : -1;
        if (_me.intValue() == mAttachImageWrapper.getId() ||  _me.intValue() == mIconAttachImage.getId()) {
            showDialogPhotoChooser();
        } else if (_me.intValue() == mCheckinWrapperFrameLayout.getId()){
            Intent goToDestinationActivity= new Intent(this, DestinationActivity.class);
            // The chosen place comes back as result code DESTINATION_CHOSEN, which
            // onActivityResult matches regardless of this request code.
            startActivityForResult(goToDestinationActivity, CheckInActivity.DESTINATION_REQUEST);
        } else {
            apiCallInsertPost();
        }
    }

    /**
     * Maps the chooser's item index to the camera or the gallery intent.
     */
    private class DialogListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int item) {
            switch (item) {
                case 0:
                    try {
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        takePictureIntent.putExtra("scale", true);
                        // The camera often returns no data URI, so onActivityResult falls back to
                        // this stored URI.
                        supportBitmapUri = IOUtil.getTmpFileUri(getApplicationContext());
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, supportBitmapUri);
                        startActivityForResult(takePictureIntent, REQUEST_CAMERA);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, SELECT_FILE);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Three states. With any argument it resets to the "check in to publish" prompt. Without one
     * and with the spinner visible it finishes: shows the address, hides the spinner and bounces
     * the confirm icon, then rebuilds the channel panel when the animation ends. Otherwise it
     * shows the progress text and spinner. So the call before the check-in insert starts progress,
     * and the call on CHECKIN_EXECUTED completes it.
     */
    private void toggleCheckinProgressbar(boolean ... reset) {
        if (reset.length > 0) {
            mCheckinTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_button_right_arrow, 0);
            mCheckinTextView.setText(R.string.NEW_POST_LABEL_DO_CHECKIN_TO_PUBLISH_POST);
            mCheckinTextView.setTextAppearance(this, R.style.textViewDarkRegular);
            mCheckinTextView.setTextColor(getResources().getColor(R.color.orange_light));
            mCheckinProgress.setVisibility(View.GONE);
        } else if  (mCheckinProgress.getVisibility() == View.VISIBLE ){
            mCheckinTextView.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            // mPlaceDestination must be set here; it is assigned when the destination is chosen,
            // before the check-in starts.
            mCheckinTextView.setText(mPlaceDestination.formattedAddress);
            mCheckinTextView.setTextAppearance(this,R.style.textViewDarkRegular);
            mCheckinProgress.setVisibility(View.GONE);
            mCheckinConfirmImageView.animate().setDuration(2000).setInterpolator(new BounceInterpolator()).scaleX(7.3f).scaleY(7.3f).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    manageBottomLinesPanel();
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).start();
        } else  {
            mCheckinTextView.setText(getString(R.string.NEW_POST_LABEL_DO_CHECKIN_TO_PUBLISH_POST_PROGRESS));
            mCheckinProgress.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Check-in outcomes are matched on resultCode, not requestCode. The listener registered below
     * calls this method again with the check-in code as both codes and null data, so check-in
     * results reuse this path. Each call first forwards the result to the Facebook callback
     * manager.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mFbCallbacksManager.onActivityResult(requestCode, resultCode, data);
        // A finished check-in also moves the main pager to the guestbook tab and scrolls its list
        // to the top.
        if (resultCode == CheckInManager.CHECKIN_EXECUTED)  {
            toggleCheckinProgressbar();
            ApplicationContext.mainPagerActivity.viewPager.setCurrentItem(MainHostActivity.TAB_GUESTBOOK, true);
            GuestbookFragment.getInstance().guestbookListView.setSelection(0);
        } else if (resultCode == CheckInManager.CHECKIN_ROUTES_NOT_AVAILABLE) {
            mPlaceDestination = null;
            GUIUtils.showGlanceToast(R.string.CHECK_IN_LABEL_NO_ROUTES_TITLE, this);
            toggleCheckinProgressbar(true);
        }
        // A separate if, not else-if, so it is tested after the check-in branches above as well.
        if (resultCode == CheckInActivity.DESTINATION_CHOSEN) {
            mPlaceDestination = (PlaceDetails) data.getExtras().get(getString(R.string.input_object));
            CheckInManager.util(this).addListener(
                new CheckInManager.CheckinListener() {
                    @Override
                    public void onCheckinSuccess(int code) {
                        onActivityResult(code, code, null);
                    }
                    @Override
                    public void onCheckinFailure(int code) {
                        onActivityResult(code, code, null);
                    }
                    @Override
                    public void onCheckinProgress(int mElapsedTime, int mMaxCounter) {
                    }
                    @Override
                    public void onCheckinExpire() {
                    }
                }
            );
            toggleCheckinProgressbar();
            // Longitude is passed before latitude; the outcome comes back through the listener as
            // a result code.
            CheckInManager.util(this).insert(mPlaceDestination.geometry.location.lng, mPlaceDestination.geometry.location.lat, false, false);
        }
        else if(resultCode == Activity.RESULT_OK) {
            if ((resultCode == Activity.RESULT_OK) && this.isImagePickerRequestCode(requestCode)) {
                Log.d(sTag, "onActivityResult requestCode:" + requestCode);
                // Gallery results carry the picked URI in data; camera results usually don't, so
                // the temp URI stays.
                if (data != null && data.getData() != null){
                    supportBitmapUri = data.getData();
                }
                // The preview is decoded from the file path at up to about 600px, while the upload
                // below uses the URI itself.
                mBitmapWanted = NewPostActivity.lessResolution(IOUtil.getRealPathFromURI(supportBitmapUri, getApplicationContext()), 600, 600);
                mAttachedImageLoader.setVisibility(View.VISIBLE);
                // userId, a dash and epoch seconds, e.g. user "42" at 1000500 ms gives "42-1000".
                mImageName = Me.getInstance().current().userId + "-" + System.currentTimeMillis()/1000;
                ApplicationContext.imagesManager().uploadPostImagesOnAmazonAsync(supportBitmapUri, mImageName, new GlanceAction() {
                    @Override
                    public void execute(Object...params) {
                        // A failed upload hands its error: the post goes without the photo.
                        if (params.length > 0) {
                            mAttachedImageLoader.setVisibility(View.GONE);
                            return;
                        }
                        mPostToInsert.photoId = mImageName;
                        // photoId is set even if no preview bitmap could be decoded; the preview
                        // only appears when one was.
                        if(mBitmapWanted !=null) {
                            mAttachedImageView.setImageBitmap(mBitmapWanted);
                            mAttachedImageLoader.setVisibility(View.GONE);
                            mAttachedImageView.setVisibility(View.VISIBLE);

                        }
                    }
                });
            }
        }
    }
    /**
     * On success it updates the local post store and the guestbook list and closes the screen;
     * failure only logs.
     */
    private class PostAddCB extends RentetiaCallBack {


        public PostAddCB(Context ctx) {
            super(ctx, false,false, new AutoMap[0]);
        }

        @Override
        public void success(GlanceResponse result) {

            try {
                // Stops the spinner started by apiCallInsertPost and hides the keyboard before the
                // screen closes.
                mActionBarDriver.stopSpinningProgress();
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mPostTextView.getApplicationWindowToken(), 0);
                JsonElement internalData = result.getData().getAsJsonObject().get("data");
                mPostToInsert.timestamp = internalData.getAsJsonObject().get("timestamp").getAsLong();
                mPostToInsert.userId = Me.getInstance().current().userId;
                // String.valueOf on a JsonElement gives its JSON text, so a number 123 becomes
                // "123" and a JSON string keeps its quotes.
                mPostToInsert.postId = String.valueOf(result.getData().getAsJsonObject().get("data").getAsJsonObject().get("postId"));
                // Rebuilds the LinkedHashMap so the new post comes first in insertion order: copy,
                // clear, put the new post, then append the old entries. If the key already
                // existed, putAll puts the old value back while the entry stays in first place.
                LinkedHashMap<String, Post> postsStored = com.rentetia.app.utils.ApplicationContext.cgpool().find(Post.class);
                LinkedHashMap<String, Post> tmp = new LinkedHashMap<>(postsStored);
                postsStored.clear();
                postsStored.put(mPostToInsert.getPKOLD(), mPostToInsert);
                postsStored.putAll(tmp);
                // Inserted at the adapter's first free position, then the list is refreshed,
                // scrolled to the top, and the screen closed.
                GuestbookFragment.getInstance().guestbookAdpt.mObjectList.add(GuestbookFragment.getInstance().guestbookAdpt.firstFreePosition(), mPostToInsert);
                GuestbookFragment.getInstance().guestbookAdpt.notifyDataSetChanged();
                GuestbookFragment.getInstance().guestbookListView.setSelection(0);
                NewPostActivity.this.onBackPressed();
            } catch (Exception e) {
                Log.e(sTag, "Post not inserted");
            }
        }
        @Override
        public void failure(GlanceResponse caught) {
            Log.e(sTag, "error in insert new post");
        }
    }


}
