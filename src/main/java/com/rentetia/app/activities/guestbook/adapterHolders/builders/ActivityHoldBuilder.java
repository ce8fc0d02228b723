/*
 * Builds the rows of a user's activity feed on a profile screen. inflateComponents finds the row
 * views and fills a map from activity type to an HTML template whose first argument is bold and
 * whose second is colored. init picks the template, sets the icons for that type, formats the
 * template with the profile owner's name and the subject's name, and renders it. For types other
 * than the two check-ins, setEventsHandlersVolatile stores the subject id, type and name as view
 * tags, which onClick reads to open a post or a profile. The context must be a ProfileActivity,
 * because init casts it to read mUserTarget.
 */
package com.rentetia.app.activities.guestbook.adapterHolders.builders;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentetia.app.R;
import com.rentetia.app.activities.friends.ProfileActivity;
import com.rentetia.app.activities.guestbook.PostDetailActivity;
import com.rentetia.app.gui.components.ProfileImageView;
import com.rentetia.app.gui.utils.IOUtil;
import com.rentetia.app.models.GlanceUser;
import com.rentetia.app.models.Post;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.net.GlanceImagesManager;

import java.util.LinkedHashMap;

/**
 * Holder Builder
 */
public class ActivityHoldBuilder extends HolderBuilder<ActivityHoldBuilder.ActivityHolder, Post> implements View.OnClickListener {
	/**
	 * One shared builder; every instance call also replaces the static context used for casts and
	 * activity launches.
	 */
	private static ActivityHoldBuilder sINSTANCE;

	private static Context mCtx;

    /**
     * Templates keyed by activity type, rebuilt on every inflateComponents call and read by init.
     */
    private LinkedHashMap<Integer,String> mMessageActivities;

    public static class ActivityHolder{
        public RelativeLayout rowRelativeLayout;
        public ProfileImageView profileImage;
        public TextView activityText;
        public ImageView activityIcon;
        public ImageView activityLeftIcon;
    }

    /**
     * Color applied to the second format argument in most templates.
     */
    private static final String sColorHex = "#ff8737";

    /**
     * Activity type codes as carried in post.ext.activityType; the same codes key the template map
     * and the click tag.
     */
    private static final int sactivityPostLike = 0;
    private static final int sactivityPostComment=1;
    private static final int sactivityFriendship=2;
    private static final int sActivityCheckin = 3;
    private static final int sactivityEventCheckin=4;

	private ActivityHoldBuilder()
	{
	}

	public static ActivityHoldBuilder instance(Context ctx)
	{
		mCtx = ctx;
		return sINSTANCE = sINSTANCE == null ? new ActivityHoldBuilder() : sINSTANCE;
	}

    @Override
    protected void inflateComponents(ActivityHolder holder, View v){

        //find the component elements on the layout
        holder.rowRelativeLayout = (RelativeLayout) v.findViewById(R.id.activityRelativeLayout);
        holder.profileImage = (ProfileImageView)v.findViewById(R.id.profile);
        holder.activityText = (TextView)v.findViewById(R.id.activityText);
        holder.activityIcon = (ImageView)v.findViewById(R.id.activityIcon);
        holder.activityLeftIcon = (ImageView)v.findViewById(R.id.activityLeftIcon);

        //init activities collections
        mMessageActivities = new LinkedHashMap<>();
        // Each template is built in two steps: bold markup around %1$s, then color markup around
        // %2$s, leaving both placeholders for String.format in init.
        String activity = String.valueOf(IOUtil.injectBoldParams(v.getContext(), R.string.PROFILE_ACTIVITY_LABEL_LIKE, "%1$s"));

        mMessageActivities.put(sactivityPostLike, String.valueOf(IOUtil.injectColorizeParams(v.getContext(), activity, sColorHex, "%2$s")));

        activity = String.valueOf(IOUtil.injectBoldParams(v.getContext(), R.string.PROFILE_ACTIVITY_LABEL_COMMENT, "%1$s"));
        // This step uses the overload that takes no explicit color.
        activity = String.valueOf(IOUtil.injectColorizeParams(v.getContext(), activity, "%2$s"));
        mMessageActivities.put(sactivityPostComment,activity);

        activity = String.valueOf(IOUtil.injectBoldParams(v.getContext(), R.string.PROFILE_ACTIVITY_LABEL_FRIENDSHIP, "%1$s"));
        activity = String.valueOf(IOUtil.injectColorizeParams(v.getContext(), activity, sColorHex, "%2$s"));
        mMessageActivities.put(sactivityFriendship,activity);

        activity = String.valueOf(IOUtil.injectBoldParams(v.getContext(), R.string.PROFILE_ACTIVITY_LABEL_CHECKIN, "%1$s"));
        activity = String.valueOf(IOUtil.injectColorizeParams(v.getContext(), activity, sColorHex, "%2$s"));
        mMessageActivities.put(sActivityCheckin,activity);

        // The event check-in text is taken from resources as is, with no bold or color markup
        // added.
        activity = v.getContext().getString(R.string.PROFILE_ACTIVITY_LABEL_CHECKIN_AT_EVENT_WP);

        mMessageActivities.put(sactivityEventCheckin,activity);

        // Key 5 reuses the like template; init picks it when the profile owner is the subject.
        mMessageActivities.put(5,mMessageActivities.get(sactivityPostLike));

        activity = String.valueOf(IOUtil.injectBoldParams(v.getContext(), R.string.PROFILE_ACTIVITY_LABEL_COMMENT, "%1$s"));
        // Key 6 is the comment text with %1$s bold and %2$s left plain.
        mMessageActivities.put(6,activity);
    }


    @Override
    protected void reset(){

        // Clears the images so a reused row shows nothing stale before the new pictures load. It
        // also drops the click listener and subject id, so check-in rows, which set neither, are
        // not clickable.
        mHolder.profileImage.setImageDrawable(null);
        mHolder.activityIcon.setImageDrawable(null);
        mHolder.activityLeftIcon.setImageDrawable(null);

        //remove tag from rowRelativeLayout
        mHolder.rowRelativeLayout.setTag(R.string.pk_tag, null);

        //remove Onclick listener from rowRelativeLayout
        mHolder.rowRelativeLayout.setOnClickListener(null);
    }

    @Override
    protected void init(Post postSelected){

        //get profile picture of the user
        ApplicationContext.imagesManager().injectProfilePicInImage(postSelected.userId,GlanceImagesManager.ImageSize.IMG_60x60,mHolder.profileImage);
        // Looks up the template by type; a type with no map entry yields null, and the format
        // below needs a template.
        String text =  mMessageActivities.get(postSelected.ext.activityType);

        // set text and icon depending on activity type
        switch (postSelected.ext.activityType){
            case sactivityPostLike:
                // When the profile owner and the subject share a name, like and comment rows
                // switch to keys 5 and 6; the check compares names, not ids.
                if(((ProfileActivity)mCtx).mUserTarget.name.equals(postSelected.ext.subjectName)){
                    text = mMessageActivities.get(5);
                }

                mHolder.activityLeftIcon.setImageResource(R.drawable.activity_like_icon);

                break;

            case sactivityPostComment:
                if(((ProfileActivity)mCtx).mUserTarget.name.equals(postSelected.ext.subjectName)){
                    text = mMessageActivities.get(6);
                }

                mHolder.activityLeftIcon.setImageResource(R.drawable.activity_comment_icon);

                break;

            case sactivityFriendship:
                // Friendship rows load the friend's picture into the right-hand icon; check-in
                // rows use fixed drawables instead.
                ApplicationContext.imagesManager().injectProfilePicInImage(postSelected.ext.subjectId,GlanceImagesManager.ImageSize.IMG_60x60,mHolder.activityIcon);
                mHolder.activityLeftIcon.setImageResource(R.drawable.activity_friendship_icon);
                break;

            case sActivityCheckin:
                mHolder.activityLeftIcon.setImageResource(R.drawable.activity_checkin_icon);
                mHolder.activityIcon.setImageResource(R.drawable.activity_checkin_transport_icon);
                break;

            case sactivityEventCheckin:
                mHolder.activityLeftIcon.setImageResource(R.drawable.activity_checkin_icon);
                mHolder.activityIcon.setImageResource(R.drawable.activity_checkin_event_icon);
                break;
        }

        //format the text label
        text = String.format(text, ((ProfileActivity)mCtx).mUserTarget.name, postSelected.ext.subjectName);

        mHolder.activityText.setText(Html.fromHtml(text));
    }

    @Override
    protected void setEventsHandlersVolatile()
    {
        // Check-in and event check-in rows get no listener or tags; rows of every other type
        // become clickable.
        if(mModel.ext.activityType != sactivityEventCheckin && mModel.ext.activityType != sActivityCheckin) {
            // bind Onclick listener
            mHolder.rowRelativeLayout.setOnClickListener(this);

            //keep the id of the activity subject on the row
            mHolder.rowRelativeLayout.setTag(R.string.pk_tag, mModel.ext.subjectId);

            //keep the activity type to pick the click behavior
            mHolder.rowRelativeLayout.setTag(R.string.onclick_key_tag, mModel.ext.activityType);

            //additional data
            mHolder.rowRelativeLayout.setTag(R.string.name_tag, mModel.ext.subjectName);

        }
    }

    @Override
    public void onClick(View v)
    {
        // The type tag must be present, because the switch unboxes it; setEventsHandlersVolatile
        // sets it together with the listener.
        Integer whoClicked = (Integer) v.getTag(R.string.onclick_key_tag);
        String pk = (String) v.getTag(R.string.pk_tag);
        Intent i;

        switch (whoClicked) {
            // Like and comment rows both open the post detail, passing the subject id as the post
            // key.
            case sactivityPostLike:
                i = new Intent(mCtx, PostDetailActivity.class);
                i.putExtra(mCtx.getResources().getString(R.string.pk_tag), pk);
                mCtx.startActivity(i);
                break;

            case sactivityPostComment:
                i = new Intent(mCtx, PostDetailActivity.class);
                i.putExtra(mCtx.getResources().getString(R.string.pk_tag), pk);
                mCtx.startActivity(i);
                break;

            // A friendship row opens the subject's profile, passing a GlanceUser as the input
            // object extra.
            case sactivityFriendship:
                i = new Intent(mCtx, ProfileActivity.class);
                // If the friend is not in the pool, a minimal user is built from the subject id
                // and the subject's name stored on the row.
                GlanceUser friend=ApplicationContext.cgpool().find(GlanceUser.class).get(pk);
                if(friend==null) {
                    friend=new GlanceUser();
                    friend.userId=pk;
                    friend.name=(String)v.getTag(R.string.name_tag);

                }
                i.putExtra(ApplicationContext.getInstance().getString(R.string.input_object), friend);
                mCtx.startActivity(i);
                break;
        }

    }

}
