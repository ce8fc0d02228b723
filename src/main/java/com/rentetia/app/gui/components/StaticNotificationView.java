/*
 * Renders one StaticNotification as a list row and sends taps on it to a screen chosen by the
 * notification type. mapNotificationOnGUI fills in the text, time, profile picture and icon,
 * stores a tracking name in a field, and installs one of the inner click listeners. Each listener
 * starts its own activity and then calls the shared base onClick, which logs the tracking name and
 * marks the notification as read once. The listeners read mNotification and
 * mNotificationTypeNameForTrack when tapped, so they act on whatever notification was last mapped
 * onto this view.
 */
package com.rentetia.app.gui.components;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentetia.app.R;
import com.rentetia.app.activities.conversations.ConversationDetailActivity;
import com.rentetia.app.activities.friends.ProfileActivity;
import com.rentetia.app.activities.guestbook.PeopleAroundListActivity;
import com.rentetia.app.activities.guestbook.PostDetailActivity;
import com.rentetia.app.activities.notifications.NotificationsFragment;
import com.rentetia.app.activities.notifications.behaviours.NotificationsBehaviour;
import com.rentetia.app.activities.requests.RequestReceiverActivity;
import com.rentetia.app.models.GlanceUser;
import com.rentetia.app.models.Request;
import com.rentetia.app.models.StaticNotification;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.NotificationsTypes;
import com.rentetia.app.utils.net.GlanceImagesManager;
import com.rentetia.app.utils.time.GlanceTimeUtil;

public class StaticNotificationView extends RelativeLayout {
    /**
     * Set by mapNotificationOnGUI and read by the click listeners when tapped; it stays null until
     * the first mapping, and the listeners are only installed by that mapping.
     */
    public StaticNotification mNotification;
    public TextView mTxtNotificationText;
    public TextView mTxtNotificationTime;
    public ImageView mImgNotificationView;
    public ImageView mImgNotificationIcon;

    /**
     * Suffix for the click event name. It starts empty and is only overwritten by a matching
     * switch case, so a later mapping that reaches the default case or throws before the switch
     * keeps the previous value.
     */
    private String mNotificationTypeNameForTrack = "";

    public StaticNotificationView(Context context) {
        super(context);
        // Inflating with this as the root attaches the row layout's views as children, so the
        // findViewById calls below can find them.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.row_static_notification, this);

        mImgNotificationView = (ImageView) findViewById(R.id.notificationImage);
        mImgNotificationIcon = (ImageView) findViewById(R.id.notificationIcon);
        mTxtNotificationText = (TextView) findViewById(R.id.txtNotification);
        mTxtNotificationTime = (TextView) findViewById(R.id.txtNotificationTime);
    }

    /**
     * The row may be bound to different notifications in turn, so the click listener and
     * background are cleared first and a previous binding's listener does not survive.
     */
    public void mapNotificationOnGUI(StaticNotification notification) {
        mNotification = notification;
        setOnClickListener(null);
        setBackgroundDrawable(null);

        String name = notification.content.sender;
        String receiver = "";
        // A missing owner is left as an empty string, so String.format inserts nothing instead of
        // the text null.
        if (notification.content.owner != null) {
            receiver = notification.content.owner;
        }
        // A non-zero read flag gives the light background and zero (unread) gives the dark one;
        // BaseNotificationClickListener switches the row to light when it marks the notification
        // read.
        setBackgroundResource(notification.read != 0 ? R.drawable.cg_row_light_selector_no_arrow : R.drawable.cg_row_dark_selector_no_arrow);
        mTxtNotificationTime.setText(GlanceTimeUtil.getInstance(notification.timestamp).timeAgo());

        ApplicationContext.imagesManager().injectProfilePicInImage(notification.userFired, GlanceImagesManager.ImageSize.IMG_60x60, mImgNotificationView);

        // If the template lookup, the formatting or a listener setup throws, the error is only
        // logged. The row keeps what was set up to that point, and it has no click listener if the
        // failure came before the switch.
        try {
            String notificationText = ApplicationContext.NOTIFICATIONS.get(notification.type);
            // The sender fills the first placeholder and the receiver the second: a template "%s
            // commented on %s's post" with sender A and owner B becomes "A commented on B's post".
            // The result is then parsed as HTML, so templates may contain markup.
            notificationText = String.format(notificationText, name, receiver);
            mTxtNotificationText.setText(Html.fromHtml(notificationText));
            // Each listed type sets a tracking name, an icon background and a click listener; the
            // icon is not reset beforehand, so an unlisted type keeps the icon from an earlier
            // binding.
            switch (notification.type) {
                case (NotificationsTypes.NOTIFICATION_USER_CHECKED_IN_YOUR_ROUTE):// User checked in on your route
                    mNotificationTypeNameForTrack = "user_checked_in_ur_route";
                    mImgNotificationIcon.setBackgroundResource(R.drawable.icon_notification_checkin);
                    setOnClickListener(new GotoUserProfileClickListener(false));
                    break;
                case (NotificationsTypes.NOTIFICATION_COMMENTS_YOUR_POST):// User commented your Post
                    mNotificationTypeNameForTrack = "comment_your_post";
                    mImgNotificationIcon.setBackgroundResource(R.drawable.icon_notification_comment);
                    setOnClickListener(new GoToPostClickListener());
                    break;
                case (NotificationsTypes.NOTIFICATION_GLANCE):// User glanced you
                    mNotificationTypeNameForTrack = "glance";
                    mImgNotificationIcon.setBackgroundResource(R.drawable.icon_notification_glance);
                    // A glance from someone already in the local GlanceUser pool opens a
                    // conversation; otherwise it opens the request screen.
                    boolean isAlreadyFriend = ApplicationContext.cgpool().find(GlanceUser.class).containsKey(notification.userFired);
                    setOnClickListener(isAlreadyFriend ? new GoToMessageClickListener() : new GoToRequestClickListener());
                    break;
                case (NotificationsTypes.NOTIFICATION_LIKES_YOUR_POST):// User likes your post
                    mNotificationTypeNameForTrack = "like_your_post";
                    mImgNotificationIcon.setBackgroundResource(R.drawable.icon_notification_like);
                    setOnClickListener(new GoToPostClickListener());
                    break;
                case (NotificationsTypes.NOTIFICATION_COMMENT_POST_OF):// User commented a post
                    mNotificationTypeNameForTrack = "comment_post_of";
                    mImgNotificationIcon.setBackgroundResource(R.drawable.icon_notification_comment);
                    setOnClickListener(new GoToPostClickListener());
                    break;
                case (NotificationsTypes.NOTIFICATION_COMMENTS_HIS_POST):// User commented his own post
                    mNotificationTypeNameForTrack = "comment_his_post";
                    mImgNotificationIcon.setBackgroundResource(R.drawable.icon_notification_comment);
                    setOnClickListener(new GoToPostClickListener());
                    break;
                case (NotificationsTypes.NOTIFICATION_SENT_FRIEND_GLANCE):// User sent glance to friend
                    mNotificationTypeNameForTrack = "sent_glance_to_friend";
                    mImgNotificationIcon.setBackgroundResource(R.drawable.icon_notification_glance);
                    setOnClickListener(new GoToMessageClickListener());
                    break;
                case (NotificationsTypes.NOTIFICATION_SUBSCRIBE_TO_RENTETIA):// Subscribe to RenteTia
                    mImgNotificationIcon.setBackgroundResource(R.drawable.icon_notification_newuser);
                    mNotificationTypeNameForTrack = "subscribe_to_rentetia";
                    setOnClickListener(new GoToInviteClickListener());
                    break;
                case (NotificationsTypes.NOTIFICATION_IS_UR_FRIENDS):// User is your friend
                    mImgNotificationIcon.setBackgroundResource(R.drawable.icon_notification_newuser);
                    mNotificationTypeNameForTrack = "is_your_friend";
                    setOnClickListener(new GotoUserProfileClickListener(true));//true for add user to friend on local
                    break;
                case (NotificationsTypes.NOTIFICATION_FB_ADD_FRIEND):// Facebook friend wants to add you
                    mNotificationTypeNameForTrack = "fb_friend_wants_add_you";
                    mImgNotificationIcon.setBackgroundResource(R.drawable.icon_notification_newuser);
                    setOnClickListener(new GoToRequestClickListener());
                    break;
                case (NotificationsTypes.NOTIFICATION_WROTE_REPORT_POST):// User wrote on a post
                    mNotificationTypeNameForTrack = "wrote_post_record";
                    mImgNotificationIcon.setBackgroundResource(R.drawable.icon_notification_comment);
                    setOnClickListener(new GoToPostClickListener());
                    break;
                case (NotificationsTypes.NOTIFICATION_ANSWER_UR_SEARCH):// User answered your search
                    mNotificationTypeNameForTrack = "answer_your_search";
                    mImgNotificationIcon.setBackgroundResource(R.drawable.icon_notification_newsearch);
                    setOnClickListener(new GoToRequestClickListener());
                    break;
                case (NotificationsTypes.NOTIFICATION_SEARCH_U):// User searched you
                    mNotificationTypeNameForTrack = "search_you";
                    mImgNotificationIcon.setBackgroundResource(R.drawable.icon_notification_newsearch);
                    setOnClickListener(new GoToRequestClickListener());
                    break;
                // Unlisted types keep the null listener set above, so tapping the row runs no
                // handler.
                default:
            }
        } catch (Exception e) {
            Log.e("StaticNotificationView", "error in notification rendering" + notification.content);
            Log.e("Printing error: ", e.toString());
        }
    }

    /**
     * Shared tail of the listeners: each subclass starts its target activity first and then calls
     * this, so logging and marking as read happen after navigation has been requested.
     */
    private class BaseNotificationClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ApplicationContext.logEvent("UI_GOTO_" + mNotificationTypeNameForTrack + "_click");
            // Only an unread notification is changed, so repeated taps log the event every time
            // but send the mark-as-read request only once for this notification object.
            if (mNotification.read == 0) {
                mNotification.read = 1;
                // ApplicationContext.mainPagerActivity must be set when a row is tapped; the
                // runnable turns this row light and redraws the list through the static adapter in
                // NotificationsFragment.
                ApplicationContext.mainPagerActivity.runOnUiThread(new Runnable() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void run() {
                        setBackgroundDrawable(getResources().getDrawable(R.drawable.cg_row_light_selector_no_arrow));
                        NotificationsFragment.mNotificationsAdapter.notifyDataSetChanged();
                    }
                });

                // The local flag is already 1 at this point, so the row shows as read whatever
                // this request returns.
                new NotificationsBehaviour().requestNotificationMarkAsRead(mNotification.id);
            }
        }
    }

    /**
     * Opens no screen; a tap only logs the event and marks the notification as read.
     */
    private class GoToInviteClickListener extends BaseNotificationClickListener {
        @Override
        public void onClick(View v) {
            super.onClick(v);
        }
    }

    @SuppressWarnings("unused")
    private class GoToPeopleAroundClickListener extends BaseNotificationClickListener {
        @Override
        public void onClick(View v) {
            Intent gotoIntent = new Intent(getContext(), PeopleAroundListActivity.class);
            getContext().startActivity(gotoIntent);

            super.onClick(v);
        }
    }

    private class GoToPostClickListener extends BaseNotificationClickListener {
        @Override
        public void onClick(View v) {
            Intent gotoPostDetail = new Intent(getContext(), PostDetailActivity.class);
            // The post built from the notification's embedded post data is passed under the
            // input_object key, so content.post and its data must be non-null for the post-related
            // types that use this listener.
            gotoPostDetail.putExtra(getContext().getResources().getString(R.string.input_object), mNotification.content.post.data.toPost());
            getContext().startActivity(gotoPostDetail);

            super.onClick(v);
        }
    }

    private class GoToMessageClickListener extends BaseNotificationClickListener {
        @Override
        public void onClick(View v) {
            Intent gotoIntent = new Intent(getContext(), ConversationDetailActivity.class);
            // The conversation partner is the message sender when a message is attached, and
            // otherwise the request's researching user; for example, a glance that carries only
            // request data opens a chat with userResearching.
            gotoIntent.putExtra(getContext().getString(R.string.input_object), mNotification.content.mex != null ? mNotification.content.mex.data.sender : mNotification.content.request.data.userResearching);
            getContext().startActivity(gotoIntent);

            super.onClick(v);
        }
    }

    private class GoToRequestClickListener extends BaseNotificationClickListener {
        @Override
        public void onClick(View v) {
            Intent gotoIntent = new Intent(getContext(), RequestReceiverActivity.class);
            // The request fields are copied from the notification's request data into a new
            // Request, so they can be sent to the request screen as a single extra.
            Request request = new Request();
            request.type = mNotification.content.request.data.type;
            request.searchId = mNotification.content.request.data.searchId;
            request.userResearching = mNotification.content.request.data.userResearching;

            request.searchType = mNotification.content.request.data.searchType;
            request.userWanted = mNotification.content.request.data.userWanted;
            request.name = mNotification.content.request.data.name;
            // picId() is the key for the friend check. If that user is already in the local pool,
            // the request screen is replaced by their profile, looked up with the key turned into
            // a string.
            boolean alreadyfriend = (ApplicationContext.cgpool().find(GlanceUser.class).containsKey(request.picId()));
            if (!alreadyfriend) {
                gotoIntent.putExtra("request_data", request);
                // The notification type is sent as a plain int beside the copied request.
                gotoIntent.putExtra("request_key", mNotification.type.intValue());
            } else {

                gotoIntent = new Intent(getContext(), ProfileActivity.class);
                gotoIntent.putExtra(getResources().getString(R.string.input_object), ApplicationContext.cgpool().find(GlanceUser.class).get("" + request.picId()));

            }
            getContext().startActivity(gotoIntent);

            super.onClick(v);
        }
    }

    private class GotoUserProfileClickListener extends BaseNotificationClickListener {
        /**
         * Filled in the constructor from the notification mapped at the time the listener is
         * created.
         */
        private GlanceUser mGu = new GlanceUser();
        private boolean mAddFriend = false;

        public GotoUserProfileClickListener(boolean addFriend) {
            // With a newfriend payload, the id comes from that payload and the name from the
            // sender; without one, the id is the firing user and the name stays null.
            mGu.name = (mNotification.content.newfriend != null) ? mNotification.content.sender : null;
            mGu.userId = String.valueOf((mNotification.content.newfriend != null) ? mNotification.content.newfriend.data.userId : mNotification.userFired);
            mGu.surname = "";
            mAddFriend = addFriend;
        }

        @Override
        public void onClick(View v) {
            if (mAddFriend) {
                // When mAddFriend is set, the user is stored under their id string and the
                // GlanceUser pool is persisted before the profile screen opens.
                ApplicationContext.cgpool().find(GlanceUser.class).put(mGu.userId, mGu); //add friend on local persistance
                ApplicationContext.cgpool().persist(GlanceUser.class);
            }
            Intent gotoIntent = new Intent(getContext(), ProfileActivity.class);
            gotoIntent.putExtra(getResources().getString(R.string.input_object), mGu);
            getContext().startActivity(gotoIntent);

            super.onClick(v);
        }
    }
}
