/*
 * Builds the header of a profile screen and handles its buttons. inflateComponents does all the
 * setup (init is empty): it binds the views, fills in the name and city, and loads a 600x600
 * picture. It then wires the buttons according to WHOSE, tagging each one so that the single
 * onClick can tell them apart. A glance click is throttled by the last glance time, which comes
 * from the pooled GlancedUser map and is updated by SendGlanceCB. Blocking a friend goes through a
 * dialog, the blockeduser.insert request and BlockUserCallback, which drops the conversation and
 * closes the activity.
 */
package com.rentetia.app.activities.friends.adapterHolders;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cg.AutoMap;
import com.cg.utils.net.GlanceResponse;
import com.rentetia.app.R;
import com.rentetia.app.activities.conversations.ConversationDetailActivity;
import com.rentetia.app.activities.friends.ProfileActivity;
import com.rentetia.app.activities.guestbook.adapterHolders.builders.HolderBuilder;
import com.rentetia.app.activities.settings.ProfileSettingsActivity;
import com.rentetia.app.gui.components.ProfileImagePicker;
import com.rentetia.app.managers.ConversationManager;
import com.rentetia.app.models.BlockedUser;
import com.rentetia.app.models.City;
import com.rentetia.app.models.GlanceUser;
import com.rentetia.app.models.GlancedUser;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.net.GlanceImagesManager;
import com.rentetia.app.utils.network.RentetiaCallBack;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class ProfileHolderBuilder extends HolderBuilder<ProfileHolderBuilder.ProfileHolderView,GlanceUser> implements View.OnClickListener{

    private Context mCtx;
    private ProfileActivity.WHOSE mWhose;
    /**
     * Click-source ids are stored as view tags under R.string.onclick_key_tag, and onClick
     * switches on them.
     */
    private static final int sGLanceButtonId = 111;
    private static final int sMessageButtonId = 112;
    private static final int sSettingId = 113;
    /**
     * Time of the last successful glance in milliseconds from System.currentTimeMillis, or -1 when
     * none is recorded.
     */
    private long mLastGlanceTimestamp=-1;
    public static class ProfileHolderView {
        public ProfileImagePicker mProfileImagePicker;
        public TextView mTvName;
        public Button mMessageBtn;
        public Button mGlanceBtn;
        public LinearLayout mTopButtonsBar;
        public ImageView mImgProfile;
        public TextView mTvCity;
        public RelativeLayout mTopPanel;
    }
    private ProfileHolderBuilder(){}

    /**
     * A builder of its own for each header, so that the buttons of a profile act on that profile's
     * user, context and last glance. The context must be a ProfileActivity, because
     * inflateComponents casts it.
     */
    public static ProfileHolderBuilder instance(Context ctx, ProfileActivity.WHOSE whose){
        ProfileHolderBuilder builder = new ProfileHolderBuilder();
        builder.mCtx = ctx;
        builder.mWhose = whose;

        return builder;
    }

    @Override
    protected void inflateComponents(ProfileHolderView holder, View v) {


        // Views are stored through holder but later read through mHolder, so both must refer to
        // the same holder object. mModel must also already be set when this runs.
        holder.mMessageBtn = (Button)v.findViewById(R.id.msgButton);
        holder.mGlanceBtn = (Button)v.findViewById(R.id.glanceButton);
        holder.mImgProfile = (ImageView)v.findViewById(R.id.imgProfile);
        holder.mProfileImagePicker = (ProfileImagePicker)v.findViewById(R.id.profileImagePicker);
        holder.mTvName = (TextView)v.findViewById(R.id.tvUserName);
        holder.mTvCity = (TextView)v.findViewById(R.id.cityNameTV);
        holder.mTopPanel = (RelativeLayout)v.findViewById(R.id.topRelativePanel);
        holder.mTopButtonsBar = (LinearLayout)v.findViewById(R.id.topButtonsBar);
        // The name is written only when it is non-empty; otherwise the layout's own text stays.
        if(mModel.name != null && mModel.name.length()>0)
            mHolder.mTvName.setText(mModel.getCompleteName());
        // Cities are keyed by string, so cityId is turned into a string key. When the pool has no
        // city map or lacks this id, the city line is hidden instead of left blank.
        LinkedHashMap<String,City> cities = ApplicationContext.cgpool().find(City.class);
        if(cities != null && cities.containsKey(""+mModel.cityId)){
            mHolder.mTvCity.setText(cities.get(""+mModel.cityId).getName());
        }else {
            mHolder.mTvCity.setVisibility(View.GONE);
        }

        holder.mProfileImagePicker.mConfig.wantsTransform =false;
        // For the user's own profile the picture goes into the picker's chosen-image view; for
        // anyone else it goes into the plain image view. The same placeholder drawable is passed
        // for both drawable arguments.
        ApplicationContext.imagesManager()
                .injectPicInImage(mModel.userId
                             , GlanceImagesManager.ImageSize.IMG_600x600
                        ,(mWhose== ProfileActivity.WHOSE.MINE)?holder.mProfileImagePicker.getImageChosenView():holder.mImgProfile
                        , R.drawable.no_pic_profile_place_holder
                        , R.drawable.no_pic_profile_place_holder).into(mWhose== ProfileActivity.WHOSE.MINE?holder.mProfileImagePicker.getImageChosenView():holder.mImgProfile);
        // UKNOWN hides the message button but still registers it. MINE hides the whole button bar
        // and shows the picker instead. FRIEND wires both buttons. Both UKNOWN and FRIEND load the
        // last glance time for this user, or -1 if none is recorded.
        switch (mWhose){
            case UKNOWN:
                mLastGlanceTimestamp = ApplicationContext.cgpool().find(GlancedUser.class).containsKey(mModel.userId)?ApplicationContext.cgpool().find(GlancedUser.class).get(mModel.userId).timestamp:-1;
                holder.mMessageBtn.setVisibility(View.GONE);
                mHolder.mGlanceBtn.setOnClickListener(this);
                mHolder.mGlanceBtn.setTag(R.string.onclick_key_tag,sGLanceButtonId);
                mHolder.mMessageBtn.setOnClickListener(this);
                mHolder.mMessageBtn.setTag(R.string.onclick_key_tag,sMessageButtonId);
                break;
            case MINE:
                mHolder.mTopButtonsBar.setVisibility(View.GONE);
                mHolder.mProfileImagePicker.setVisibility(View.VISIBLE);
                break;
            case FRIEND:
                mLastGlanceTimestamp = ApplicationContext.cgpool().find(GlancedUser.class).containsKey(mModel.userId)?ApplicationContext.cgpool().find(GlancedUser.class).get(mModel.userId).timestamp:-1;
                mHolder.mGlanceBtn.setOnClickListener(this);
                mHolder.mGlanceBtn.setTag(R.string.onclick_key_tag,sGLanceButtonId);
                mHolder.mMessageBtn.setOnClickListener(this);
                mHolder.mMessageBtn.setTag(R.string.onclick_key_tag,sMessageButtonId);
                break;
        }
        // For MINE and FRIEND the action bar button gets the settings icon, is made visible and is
        // routed to onClick as sSettingId. onClick then decides by mWhose whether it opens
        // settings or the block dialog.
        if(mWhose != ProfileActivity.WHOSE.UKNOWN) {
            ((ProfileActivity)mCtx).mActionBarDriver.getActionButton(R.drawable.icon_profile_setting);
            ((ProfileActivity)mCtx).mActionBarDriver.getActionButton().setVisibility(View.VISIBLE);
            ((ProfileActivity) mCtx).mActionBarDriver.getActionButton().setOnClickListener(this);
            ((ProfileActivity) mCtx).mActionBarDriver.getActionButton().setTag(R.string.onclick_key_tag,sSettingId);
        }
        // The listener is installed for every WHOSE value. The activity keeps a reference to the
        // picker through profilePicker.
        mHolder.mProfileImagePicker.mImageChangeListener = new ProfileImagePicker.ImageChangeListener() {
            @Override
            public void doAfterImageChange(Uri uri){
                //the uri is not used: this only signals the change, the images manager uploads the new image itself
                ApplicationContext.imagesManager().uploadImagesOnAmazonAsync(null);

            }
        };
        ((ProfileActivity)mCtx).profilePicker = mHolder.mProfileImagePicker;
    }

    @Override
    protected void reset() {

    }

    @Override
    protected void init(GlanceUser model) {

    }

    @Override
    public void onClick(View v) {
        // The tag identifies which of the three registered views was clicked.
        Integer source_id = (Integer)v.getTag(R.string.onclick_key_tag);
        HashMap<String,String> params = new HashMap<String, String>();
        params.put("WHOSE",""+mWhose.ordinal());
        switch (source_id){
            case sGLanceButtonId:
                // A glance is sent when none is recorded or when more than the threshold has
                // passed. With threshold T and a last glance at 1000, a click at 1000+T is skipped
                // and a click at 1000+T+1 is sent. The timestamp changes only in
                // SendGlanceCB.success, so clicks made before a response arrives all pass this
                // check.
                if (mLastGlanceTimestamp == -1 || System.currentTimeMillis() - mLastGlanceTimestamp > ApplicationContext.SETTING_GLANCE_THRESHOLD) {
                    apiGlanceRequest();
                    params.put("WHOSE",""+mWhose.ordinal());
                    ApplicationContext.mylogEvent("UI_DO_ProfileGlanceClick",params);
                } else {
                    ApplicationContext.mylogEvent("UI_NOT_DO_ProfileGlanceAlreadySended",params);
                }
                break;
            case sMessageButtonId:
                // Opens the conversation with this user, passing the userId under the key held in
                // R.string.input_object.
                Intent intent = new Intent(mCtx, ConversationDetailActivity.class);
                intent.putExtra(mCtx.getString(R.string.input_object), mModel.userId);
                mCtx.startActivity(intent);
                ApplicationContext.mylogEvent("UI_GOTO_Messages",params);
                break;
            case sSettingId:
                // Only MINE and FRIEND have cases here, matching the views that receive sSettingId
                // in inflateComponents.
                switch (mWhose){
                case MINE: Intent intentProfile = new Intent(mCtx, ProfileSettingsActivity.class);
                            mCtx.startActivity(intentProfile);
                            ApplicationContext.mylogEvent("UI_GOTO_ProfileSetting");
                            break;
                // The order of the items fixes the indexes that BlockUserDialogListener handles: 0
                // blocks and 1 declines.
                case FRIEND:String[] blockUserItems = { mCtx.getString(R.string.FRIENDS_MENU_BLOCK_USER)
                                                   ,mCtx.getString(R.string.decline)};
                            ArrayAdapter<String> blockUserAdapter = new ArrayAdapter<String>(mCtx,R.layout.dialog_layout, blockUserItems);
                            AlertDialog.Builder blockUserBuilder = new AlertDialog.Builder(mCtx);
                            blockUserBuilder.setAdapter(blockUserAdapter, new BlockUserDialogListener());
                            AlertDialog blockUserDialog = blockUserBuilder.create();
                            blockUserDialog.show();
                            ApplicationContext.mylogEvent("UI_SHOW_BlockUnblock");
                    break;
                }
        }
    }

    /**
     * Sends request.sendglance for the profile's user. The result only reaches SendGlanceCB.
     */
    private void apiGlanceRequest(){
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", mModel.userId);
        ApplicationContext.api().requestAction("request.sendglance", params, new SendGlanceCB(mCtx));
    }

    private class SendGlanceCB extends RentetiaCallBack{

        public SendGlanceCB(Context context) {
            super(context);
        }

        @Override
        public void success(GlanceResponse response) {
            // The glance is recorded in the pooled GlancedUser map, keyed by userId, and
            // persisted, so later headers load it as the last glance time. The stored timestamp
            // and mLastGlanceTimestamp come from separate clock reads and can differ slightly.
            GlancedUser g = new GlancedUser();
            g.userId = mModel.userId;
            g.timestamp = System.currentTimeMillis();
            mLastGlanceTimestamp = System.currentTimeMillis();
            g.name = mModel.name;

            ApplicationContext.cgpool().find(GlancedUser.class).put(g.userId, g);
            ApplicationContext.cgpool().persist(GlancedUser.class);
        }

        @Override
        public void failure(GlanceResponse caught) {
            // Only logs; mLastGlanceTimestamp is left unchanged, so the next click tries again.
            Log.e("CGCallBack", "problema invio glance");


        }
    }

    private class BlockUserDialogListener implements DialogInterface.OnClickListener{

        @Override
        public void onClick(DialogInterface dialog, int item) {
            // item is the index of the tapped entry in blockUserItems.
            switch (item) {
            case 0: //send block request

                ApplicationContext.mylogEvent("UI_DO_BlockUser");
                ProfileHolderBuilder.this.apiCallBlockUser();
                dialog.dismiss();
                break;
            case 1: dialog.dismiss(); //decline
            break;
            }
        }

    }

    /**
     * Sends blockeduser.insert for the profile's user and hands the result to BlockUserCallback
     * with handleSpinning set to true.
     */
    public void apiCallBlockUser() {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("user_id", mModel.userId);
        ApplicationContext.api().requestAction("blockeduser.insert", parameters, new BlockUserCallback(mCtx, true));

    }

    public class BlockUserCallback extends RentetiaCallBack {

        /**
         * The second argument to the parent constructor is always true, and handleSpinning is
         * forwarded as given.
         */
        public BlockUserCallback(Context context, boolean handleSpinning) {
            super(context, true, handleSpinning, new AutoMap<?>[] { new AutoMap<BlockedUser>(BlockedUser.class) });
        }
        @SuppressWarnings("unchecked")
        @Override
        public void success(GlanceResponse response) {

            // Only status 200 removes the conversation with this user, saves the collection to
            // disk and leaves the blocked user's profile.
            if (response.getStatus() == 200) {

                ApplicationContext.mylogEvent("UX_SUCCESS_BlockUser");
                // The conversation, keyed by the blocked user's id, is removed before the
                // collection is saved, so the saved copy no longer has it. finish() casts mCtx,
                // which again requires a ProfileActivity.
                ConversationManager.getInstance().collection().remove(mModel.userId);
                ConversationManager.getInstance().saveMyCollectionToDisk();
                ((ProfileActivity) mCtx).finish();
            }
        }

        @Override
        public void failure(GlanceResponse caught) {

            // On failure only the event and a debug line are logged; the profile stays open and
            // nothing is removed.
            ApplicationContext.mylogEvent("UX_FAILURE_BlockUser");
            Log.d("ProfileHOlder", "user blocking error");

        }

    }

}
