/*
 * Turns the extras of a push Intent into an Android system notification and chooses the screen
 * that tapping it opens. The constructor parses the extras once. It picks a text template by
 * numeric type from ApplicationContext.NOTIFICATIONS, fills in placeholders and format arguments,
 * and reads the JSON "content" extra into a StaticNotificationMsg. send() must run after
 * construction and works from that parsed state. When the API holds a token, it builds a target
 * activity and back stack for the type. It stores non-message notifications in the pool. It then
 * posts the notification only while the app is in the background, and otherwise refreshes the open
 * conversation or the notifications badge.
 */
package com.rentetia.app.dto;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import com.cg.GlanceModel;
import com.rentetia.app.R;
import com.rentetia.app.activities.authentication.AuthenticationActivity;
import com.rentetia.app.activities.conversations.ConversationDetailActivity;
import com.rentetia.app.activities.conversations.ConversationsFragment;
import com.rentetia.app.activities.friends.ProfileActivity;
import com.rentetia.app.activities.guestbook.PostDetailActivity;
import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.app.activities.requests.RequestReceiverActivity;
import com.rentetia.app.models.GlanceUser;
import com.rentetia.app.models.Message;
import com.rentetia.app.models.Request;
import com.rentetia.app.models.StaticNotification;
import com.rentetia.app.models.StaticNotificationMsg;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.NotificationsTypes;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds one push's parsed fields, filled by the constructor and read by send(); ctx is the Context
 * used for intents, resources and the notification service.
 */
public class PushNotification extends GlanceModel {
    private int type;
    private String title;
    private String message;
    private String userFired;
    private Intent data;
    private Context ctx;
    /**
     * Set by send(): true only for NOTIFICATION_SENT_MESSAGE, and it picks between the
     * conversation refresh and the badge update when the app is in the foreground.
     */
    private Boolean isMessageNotification = false;
    /**
     * Set by send() from the API token and also copied to ApplicationContext.isUserLoggedIn.
     */
    private Boolean isUserLoggedIn;
    /**
     * Parsed record shared by routing, storage and tagging: its content drives the target screen,
     * its id keys the stored list and the intent action, and its post key can become the
     * notification tag.
     */
    private StaticNotificationMsg mStaticNotification;
    /**
     * -1 when the push has no timestamp extra.
     */
    private Long timestamp;
    private static final String sTag = "pushNotification";

    /**
     * Extras must be present, and the "content" extra must parse to an object, because its sender
     * and owner are read unconditionally. A non-numeric type or timestamp throws
     * NumberFormatException out of the constructor.
     */
    public PushNotification(Intent i, Context ctx) throws Exception {
        Bundle in = i.getExtras();
        LinkedHashMap<Integer,String> notifications = ApplicationContext.NOTIFICATIONS;
        // A missing type becomes -1, and only then is the raw "message" extra used as the text,
        // its percent signs escaped for the format below.
        type = in.getString("type") != null ? Integer.parseInt(in.getString("type")) : -1;
        timestamp = in.getString("timestamp") != null ? Long.parseLong(in.getString("timestamp")) : new Long(-1);
        String m = in.getString("message") != null ? in.getString("message") : "no message";
        title = in.getString("title") != null ? in.getString("title") : "Rentetia";
        // For a known type the template comes from the map, so every type the server sends needs
        // an entry there, or the placeholder loop below has no string to work on.
        this.message = type != -1 ? notifications.get(type) : m.replace("%", "%%");
        // Every extra is also a placeholder, e.g. extra userFired=42 turns "{userFired}" in the
        // template into "42". A percent sign in a value is escaped for the format below.
        for(final String key : in.keySet()) {
            this.message = this.message.replace("{" + key + "}", in.get(key).toString().replace("%", "%%"));
        }
        mStaticNotification = new StaticNotificationMsg();
        // Gson maps the JSON in the "content" extra onto StaticNotification.Content; the request,
        // post, newfriend and mex parts read later come from here.
        mStaticNotification.content = new Gson().fromJson(in.getString("content"), StaticNotification.Content.class);
        mStaticNotification.userFired = in.getString("userFired");
        mStaticNotification.id = in.getString("id");
        // The template's first %s gets the sender and its second gets the owner. For example, "%s
        // commented on %s's post" with Anna and Marco becomes "Anna commented on Marco's post". A
        // "50%%" escaped earlier comes back as "50%".
        this.message = String.format(message, mStaticNotification.content.sender, mStaticNotification.content.owner);

        // The title's first %s gets the sender, e.g. "%s wrote" becomes "Anna wrote". Any other
        // percent sign is escaped, so "100% Rentetia" stays as it is.
        this.title = String.format(title.replaceAll("%(?!(1\\$)?s)", "%%"), mStaticNotification.content.sender);
        // Defaults to "-1"; send() uses it as the notification tag for non-post types.
        this.userFired = in.getString("userFired") != null ? in.getString("userFired") : "-1";
        this.data = i;
        this.ctx = ctx;
        try {
            // Copies the parsed type and timestamp onto the stored record and marks it unread with
            // read = 0.
            mStaticNotification.type = this.type;
            mStaticNotification.read = 0;
            mStaticNotification.timestamp = timestamp;
        } catch (Exception e) {
            Log.e(sTag, "errore nella riproduzione di una notifica statica dalla push");
        }
    }

    /**
     * Login is judged only by whether the API object currently holds a token.
     */
    private Boolean checkIfUserIsLoggedIn() {
        Log.i(sTag, "Checking if user is logged in...");
        Boolean isLoggedIn = false;
        if (ApplicationContext.api().mGlanceToken != null) isLoggedIn = true;
        return isLoggedIn;
    }

    /**
     * Builds the tap intent first, then records or forwards the notification, and finally either
     * posts it or updates the UI in place, depending on whether the app is in the background.
     */
    public void send() {
        Intent intent = new Intent();
        JsonObject directionJson = new JsonObject();
        int icon = R.drawable.notifications_icon;
        // Parent stacks added to this builder decide where Back leads from the opened screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
        isUserLoggedIn = checkIfUserIsLoggedIn();
        ApplicationContext.isUserLoggedIn = isUserLoggedIn;
        if (isUserLoggedIn) { // l'utente ha fatto il login
            // A type with no case keeps the empty Intent created above, which names no target
            // activity.
            switch (type) {
                // The four request cases share one pattern. They copy the request data into a
                // Request. If no cached GlanceUser matches picId(), they open
                // RequestReceiverActivity with the request and a request_key ordinal naming its
                // kind. If one does match, they open that user's profile instead.
                case NotificationsTypes.NOTIFICATION_FB_ADD_FRIEND:
                    intent = new Intent(ctx, RequestReceiverActivity.class);
                    stackBuilder.addParentStack(RequestReceiverActivity.class);
                    Request req = new Request();
                    // The name is the request's name and surname joined directly.
                    req.name = mStaticNotification.content.request.data.name + mStaticNotification.content.request.data.surname;
                    req.type = mStaticNotification.content.request.data.type;
                    req.searchId = mStaticNotification.content.request.data.searchId;
                    req.userResearching = mStaticNotification.content.request.data.userResearching;
                    req.searchType = mStaticNotification.content.request.data.searchType;
                    req.userWanted = mStaticNotification.content.request.data.userWanted;
                    if (!ApplicationContext.cgpool().find(GlanceUser.class).containsKey(req.picId())) {
                        intent.putExtra("request_key", RequestReceiverActivity.REQUEST_TYPES.IS_FB_FRIEND_REQUEST.ordinal());
                        intent.putExtra("request_data", req);
                    } else {
                        stackBuilder.addParentStack(ProfileActivity.class);
                        intent = new Intent(ctx, ProfileActivity.class);
                        // The cached user is fetched by the string form of picId() and passed as
                        // the profile's input object.
                        intent.putExtra(ApplicationContext.getInstance().getString(R.string.input_object), (Serializable)ApplicationContext.cgpool().find(GlanceUser.class).get(""+req.picId()));
                    }
                    break;
                case NotificationsTypes.NOTIFICATION_GLANCE:
                    stackBuilder.addParentStack(RequestReceiverActivity.class);
                    intent = new Intent(ctx, RequestReceiverActivity.class);
                    Request req1 = new Request();
                    req1.type = mStaticNotification.content.request.data.type;
                    req1.searchId = mStaticNotification.content.request.data.searchId;
                    req1.userResearching = mStaticNotification.content.request.data.userResearching;
                    req1.searchType = mStaticNotification.content.request.data.searchType;
                    req1.userWanted = mStaticNotification.content.request.data.userWanted;
                    // Unlike the other request cases, this one shows the push sender's name rather
                    // than the request's name and surname.
                    req1.name = mStaticNotification.content.sender;
                    if (!ApplicationContext.cgpool().find(GlanceUser.class).containsKey(req1.picId())) {
                        intent.putExtra("request_data", req1);
                        intent.putExtra("request_key", RequestReceiverActivity.REQUEST_TYPES.IS_GLANCE_REQUEST.ordinal());
                    } else {
                        stackBuilder.addParentStack(ProfileActivity.class);
                        intent = new Intent(ctx, ProfileActivity.class);
                        intent.putExtra(ApplicationContext.getInstance().getString(R.string.input_object), (Serializable)ApplicationContext.cgpool().find(GlanceUser.class).get(""+req1.picId()));
                    }
                    break;
                case NotificationsTypes.NOTIFICATION_SEARCH_U:
                    stackBuilder.addParentStack(RequestReceiverActivity.class);
                    intent = new Intent(ctx, RequestReceiverActivity.class);
                    Request req2 = new Request();
                    req2.type = mStaticNotification.content.request.data.type;
                    req2.searchId = mStaticNotification.content.request.data.searchId;
                    req2.userResearching = mStaticNotification.content.request.data.userResearching;
                    req2.searchType = mStaticNotification.content.request.data.searchType;
                    req2.userWanted = mStaticNotification.content.request.data.userWanted;
                    req2.name = mStaticNotification.content.request.data.name + mStaticNotification.content.request.data.surname;
                    if (!ApplicationContext.cgpool().find(GlanceUser.class).containsKey(req2.picId())) {
                        intent.putExtra("request_data", req2);
                        intent.putExtra("request_key", RequestReceiverActivity.REQUEST_TYPES.IS_SEARCH_REQUEST.ordinal());
                    } else {
                        stackBuilder.addParentStack(ProfileActivity.class);
                        intent = new Intent(ctx, ProfileActivity.class);
                        intent.putExtra(ApplicationContext.getInstance().getString(R.string.input_object), (Serializable)ApplicationContext.cgpool().find(GlanceUser.class).get(""+req2.picId()));
                    }
                    break;
                case NotificationsTypes.NOTIFICATION_ANSWER_UR_SEARCH:
                    stackBuilder.addParentStack(RequestReceiverActivity.class);
                    intent = new Intent(ctx, RequestReceiverActivity.class);
                    Request req3 = new Request();
                    req3.type = mStaticNotification.content.request.data.type;
                    req3.searchId = mStaticNotification.content.request.data.searchId;
                    req3.userResearching = mStaticNotification.content.request.data.userResearching;
                    req3.searchType = mStaticNotification.content.request.data.searchType;
                    req3.userWanted = mStaticNotification.content.request.data.userWanted;
                    req3.name = mStaticNotification.content.request.data.name + mStaticNotification.content.request.data.surname;
                    if (!ApplicationContext.cgpool().find(GlanceUser.class).containsKey(req3.picId())) {
                        intent.putExtra("request_data", req3);
                        intent.putExtra("request_key", RequestReceiverActivity.REQUEST_TYPES.IS_ANSWER_SEARCH_REQUEST.ordinal());
                    } else {
                        stackBuilder.addParentStack(ProfileActivity.class);
                        intent = new Intent(ctx, ProfileActivity.class);
                        intent.putExtra(ApplicationContext.getInstance().getString(R.string.input_object), (Serializable)ApplicationContext.cgpool().find(GlanceUser.class).get(""+req3.picId()));
                    }
                    break;
                // Builds a minimal user from the new friend's id and the sender name, with an
                // empty surname, and opens its profile. The user is also put into the GlanceUser
                // pool under its id and the pool is persisted.
                case NotificationsTypes.NOTIFICATION_IS_UR_FRIENDS:
                    stackBuilder.addParentStack(ProfileActivity.class);
                    intent = new Intent(ctx, ProfileActivity.class);
                    GlanceUser u = new GlanceUser();
                    u.userId = String.valueOf(mStaticNotification.content.newfriend.data.userId);
                    u.name = mStaticNotification.content.sender;
                    u.surname = "";
                    intent.putExtra(ApplicationContext.getInstance().getString(R.string.input_object), u);
                    ApplicationContext.cgpool().find(GlanceUser.class).put(u.userId, u);
                    ApplicationContext.cgpool().persist(GlanceUser.class);
                    break;
                // The five post cases open the post detail with the post data. The tag choice near
                // the end treats every type from COMMENT_POST_OF through WROTE_REPORT_POST as a
                // post, so these constants must stay in that numeric range.
                case NotificationsTypes.NOTIFICATION_COMMENT_POST_OF:
                    stackBuilder.addParentStack(PostDetailActivity.class);
                    intent = new Intent(ctx, PostDetailActivity.class);
                    intent.putExtra(ctx.getResources().getString(R.string.input_object), mStaticNotification.content.post.data);
                    break;
                case NotificationsTypes.NOTIFICATION_COMMENTS_HIS_POST:
                    stackBuilder.addParentStack(PostDetailActivity.class);
                    intent = new Intent(ctx, PostDetailActivity.class);
                    intent.putExtra(ctx.getResources().getString(R.string.input_object), mStaticNotification.content.post.data);
                    break;
                case NotificationsTypes.NOTIFICATION_COMMENTS_YOUR_POST:
                    stackBuilder.addParentStack(PostDetailActivity.class);
                    intent = new Intent(ctx, PostDetailActivity.class);
                    intent.putExtra(ctx.getResources().getString(R.string.input_object), mStaticNotification.content.post.data);
                    break;
                case NotificationsTypes.NOTIFICATION_LIKES_YOUR_POST:
                    stackBuilder.addParentStack(PostDetailActivity.class);
                    intent = new Intent(ctx, PostDetailActivity.class);
                    intent.putExtra(ctx.getResources().getString(R.string.input_object), mStaticNotification.content.post.data);
                    break;
                case NotificationsTypes.NOTIFICATION_WROTE_REPORT_POST:
                    stackBuilder.addParentStack(PostDetailActivity.class);
                    intent = new Intent(ctx, PostDetailActivity.class);
                    intent.putExtra(ctx.getResources().getString(R.string.input_object), mStaticNotification.content.post.data);
                    break;
                case NotificationsTypes.NOTIFICATION_SENT_MESSAGE:
                    stackBuilder.addParentStack(ConversationDetailActivity.class);
                    intent = new Intent(ctx, ConversationDetailActivity.class);
                    // Opens the conversation with the message sender. When there is no message
                    // payload, it opens the conversation with the user who made the request.
                    intent.putExtra(ctx.getString(R.string.input_object), mStaticNotification.content.mex != null ? mStaticNotification.content.mex.data.sender : mStaticNotification.content.request.data.userResearching);
                    // Marks the conversation screen as opened from a notification; the
                    // friend-glance case below does not set this flag.
                    intent.putExtra(ConversationsFragment.OPENED_FROM_NOTIFICATION, true);
                    break;
                case NotificationsTypes.NOTIFICATION_SENT_FRIEND_GLANCE:
                    stackBuilder.addParentStack(ConversationDetailActivity.class);
                    intent = new Intent(ctx, ConversationDetailActivity.class);
                    intent.putExtra(ctx.getString(R.string.input_object), mStaticNotification.content.mex != null ? mStaticNotification.content.mex.data.sender : mStaticNotification.content.request.data.userResearching);
                    break;
                case NotificationsTypes.NOTIFICATION_USER_CHECKED_IN_YOUR_ROUTE:
                    intent = new Intent(ctx, MainHostActivity.class);
                    // SINGLE_TOP reuses the main activity if it is already on top, and no parent
                    // stack is added for it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
        } else { // le notifiche portano all'apertura dell'activity di logIn
            // Without a token, every type opens authentication, and no parent stack is added.
            intent = new Intent(ctx, AuthenticationActivity.class);
        }

        Message msg = null;
        // The action becomes JSON such as {"type":7,"notificationkey":"abc"}. Because
        // PendingIntents are matched by action and component but not by extras, distinct actions
        // keep FLAG_UPDATE_CURRENT from overwriting another notification's extras.
        directionJson.addProperty("type", this.type);
        directionJson.addProperty("notificationkey", mStaticNotification.id);
        intent.setAction(directionJson.toString());
        // An extra named after StaticNotification and set to true tells the opened screen it came
        // from a notification.
        intent.putExtra(StaticNotification.class.getSimpleName(),true);
        if (type != NotificationsTypes.NOTIFICATION_SENT_MESSAGE) {
            isMessageNotification = false;
            // la nuova notifica va in testa, seguita da quelle già salvate
            Map<String, StaticNotification> notificationMap = new LinkedHashMap<>();
            Map<String, StaticNotification> storedNotifications = ApplicationContext.cgpool().find(StaticNotification.class);
            notificationMap.put(mStaticNotification.id, mStaticNotification);
            // The map keeps insertion order, so the new entry stays first. If its id is already
            // stored, putAll replaces the new value with the stored one, but the entry keeps the
            // head position.
            notificationMap.putAll(storedNotifications);
            ApplicationContext.cgpool().put(notificationMap, StaticNotification.class);
            // The reordered map replaces the pool's StaticNotification map and is then persisted.
            ApplicationContext.cgpool().persist(StaticNotification.class);

        } else {
            // Message pushes are not added to the stored notification list; they only feed the
            // open conversation.
            isMessageNotification = true;
            // Without a message payload (the routing above falls back to the request) no message
            // feeds the conversation.
            if (mStaticNotification.content.mex != null) {
                msg = new Message();
                msg.timestamp = mStaticNotification.content.mex.data.timestamp;
                msg.sender = mStaticNotification.content.mex.data.sender;
                msg.receiver = mStaticNotification.content.mex.data.receiver;
                msg.text = mStaticNotification.content.mex.data.text.toString();
            }
        }

        stackBuilder.addNextIntent(intent);
        // Request code 0 with FLAG_UPDATE_CURRENT refreshes the extras of any PendingIntent that
        // matches the same intent, which here means the same target and the same JSON action.
        PendingIntent pIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        // Html.fromHtml renders any markup in the title and text; a null title falls back to
        // "Rentetia".
        Notification notif = new NotificationCompat.Builder(ctx)
                .setContentTitle(title != null ? Html.fromHtml(title) : "Rentetia")
                .setContentText(Html.fromHtml(message))
                .setSmallIcon(icon)
                .setAutoCancel(true)
                .setContentIntent(pIntent).build();
        // The sound is a raw app resource addressed through an android.resource URI.
        notif.sound = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.cf_internalnotification);
        // Lights and vibration are added with bitwise OR, so the existing defaults bits are kept.
        // DEFAULT_SOUND is not set, so the custom sound above still plays.
        notif.defaults |= Notification.DEFAULT_LIGHTS;
        notif.defaults |= Notification.DEFAULT_VIBRATE;

        NotificationManager manager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        String tag;
        // notify() replaces a shown notification that has the same tag and id. For example, two
        // pushes of one type from userFired "42" collapse into one, while pushes from different
        // users appear separately. Post types use the post key instead.
        if (type >= NotificationsTypes.NOTIFICATION_COMMENT_POST_OF && type<=NotificationsTypes.NOTIFICATION_WROTE_REPORT_POST) {
            tag = mStaticNotification.content.post.data.getPKOLD();
        } else {
            tag = userFired;
        }
        // A system notification is shown only when no lifecycle handler exists or the app is in
        // the background. In the foreground, the same push updates the UI in place.
        if (ApplicationContext.lifeCycleHandler == null || ApplicationContext.lifeCycleHandler.appInbackground) { // l'app è nel background
            manager.notify(tag, type, notif);
        } else {
            if (isMessageNotification) { // notifica del tipo messaggio
                if (msg != null)
                    ApplicationContext.conversationSRV().notifyDatasAreChangedOnConversationContext(msg);
            } else { // altra notifica: si aggiorna il badge
                // In the foreground, a non-message push only refreshes the badge count on the main
                // pager.
                ApplicationContext.mainPagerActivity.background().updateNotificationsBadge();
            }
        }
    }
}
