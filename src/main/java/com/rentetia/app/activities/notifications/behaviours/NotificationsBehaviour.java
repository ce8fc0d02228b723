/*
 * Handles the server side of notifications: storing a fetched list, dropping near-duplicates and
 * telling the server which notifications are read. responseMappingAndBack turns a successful
 * response's JSON array into notification objects, splits message notifications from the rest,
 * writes both groups to the pool and persists them. It then clears the first-request setting and
 * reports NOTIFICATIONS_RETRIEVED when a behaviour context exists. mapWithoutDuplicate keeps the
 * newest notification of each matching group and passes the dropped ids to
 * requestNotificationMarkAsRead, whose callback persists the StaticNotification pool when the
 * server confirms.
 */
package com.rentetia.app.activities.notifications.behaviours;

import android.content.Context;
import android.util.Log;

import com.cg.AutoMap;
import com.cg.utils.net.GlanceResponse;
import com.rentetia.app.activities.generic.GlanceBehaviour;
import com.rentetia.app.activities.generic.regular.GlanceActionBarFragmentActivity;
import com.rentetia.app.models.StaticNotification;
import com.rentetia.app.models.StaticNotificationMsg;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.NotificationsTypes;
import com.rentetia.app.utils.network.RentetiaCallBack;
import com.rentetia.app.utils.settings.CgSettings;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class NotificationsBehaviour extends GlanceBehaviour<GlanceActionBarFragmentActivity>
{

    private static String sTag = "NotificationsBehaviour";

    public NotificationsBehaviour(GlanceActionBarFragmentActivity glanceFragmentActivityContext)
    {
        super(glanceFragmentActivityContext);
    }

    /**
     * Passes a null context to the base class; the code below checks getBehaviourContext against
     * null to skip setResult and to turn off automatic error handling in the mark-read callback.
     */
    public NotificationsBehaviour()
    {
        super(null);
    }

    /**
     * Does nothing; this behaviour works only through its public methods.
     */
    @Override
    public void run()
    {

    }


    /**
     * Sends at most one request whatever the number of ids: one id goes to pushnotification.read
     * as the id parameter, two or more go together to pushnotification.readmany, and a call with
     * no ids sends nothing.
     */
    public void requestNotificationMarkAsRead(String... notificationID)
    {
        Log.v(sTag,"setting notification as read");
        // single nofitication mark as read
        if (notificationID.length == 1)
        {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("id", notificationID[0].toString());
            ApplicationContext.api(getBehaviourContext()).requestAction("pushnotification.read", params, new NotificationsMarkedRead(getBehaviourContext()));
        }
        // list of notifications mark asread
        else if (notificationID.length != 0)
        {
            HashMap<String, String> params = new HashMap<String, String>();
            JsonObject jsonIdsList = new JsonObject();
            JsonArray jsonArray = new JsonArray();
            JsonParser jsonParser = new JsonParser();

            for (String timestampRow : notificationID)
            {
                // Each id string is parsed as JSON instead of being added as a string, so a
                // numeric id stays a number; the ids 17 and 42 give the list parameter
                // {"ids":[17,42]}.
                jsonArray.add(jsonParser.parse(timestampRow));
            }

            jsonIdsList.add("ids", jsonArray);


            params.put("list", jsonIdsList.toString());
            ApplicationContext.api(getBehaviourContext()).requestAction("pushnotification.readmany", params, new NotificationsMarkedRead(getBehaviourContext()));
        }
    }


    /**
     * Result code that responseMappingAndBack passes to setResult once fetched notifications are
     * stored.
     */
    public static int NOTIFICATIONS_RETRIEVED= 1102934;
    public static int NOTIFICATIONS_MARKED_READ= 1102935;
    public static int NOTIFICATIONS_DELETED= 1102936;

    /**
     * Does nothing unless the status is 200. With status 200 but no array in the data, storage is
     * skipped, yet the first-request setting is still cleared and the result still reported.
     */
    public void responseMappingAndBack(GlanceResponse response)
    {
        // LinkedHashMaps keep the server's order; a repeated id replaces the earlier value but
        // keeps the earlier position.
        LinkedHashMap<String, StaticNotification> staticNotificationsList = new LinkedHashMap<>();
        LinkedHashMap<String, StaticNotificationMsg> staticNotificationsListMsg = new LinkedHashMap<>();

        Log.v(sTag,"responseMappingAndBack start");
        if (response.status == 200)
        {
            if (response.getData() != null && response.getData().isJsonArray())
            {
                JsonArray jsonObjectsArray = response.getData().getAsJsonArray();


                for (int index = 0; index < jsonObjectsArray.size(); index++)
                {

                    // Each array element is read as a JSON object and mapped by Gson; an element
                    // that fails mapping is sent to the analytics logger and skipped, so the
                    // remaining elements still load.
                    JsonElement internalData = jsonObjectsArray.get(index).getAsJsonObject();
                    StaticNotificationMsg notification;
                    try
                    {
                        notification = new Gson().fromJson(internalData, StaticNotificationMsg.class);
                    } catch (Exception mappingExc)
                    {
                        GoogleAnalytics.getInstance(ApplicationContext.getInstance()).getLogger().error(mappingExc);
                        continue;
                    }

                    // type 20 (message) notifications are stored apart from the others
                    if (notification.type.intValue() != NotificationsTypes.NOTIFICATION_SENT_MESSAGE)
                    {
                        // Putting a StaticNotificationMsg into this StaticNotification map
                        // compiles because it is a subtype, so entries of every type are stored as
                        // StaticNotificationMsg objects.
                        staticNotificationsList.put(notification.id, notification);

                    }
                    else
                    {
                        staticNotificationsListMsg.put(notification.id, notification);

                    }
                }

                Log.i(sTag, "Persisting notification list of size: " + staticNotificationsList.size());
                // Both maps are written even when empty, and both are persisted only after both
                // puts.
                ApplicationContext.cgpool().put(staticNotificationsList, StaticNotification.class);

                Log.i(sTag, "Persisting MSG notification list of size: " +staticNotificationsListMsg.size()  );
                ApplicationContext.cgpool().put(staticNotificationsListMsg, StaticNotificationMsg.class);


                ApplicationContext.cgpool().persist(StaticNotification.class);
                ApplicationContext.cgpool().persist(StaticNotificationMsg.class);
            }



            // Cleared after the first 200 response and saved through persist straight away.
            if (CgSettings.getInstance().rememberOptions.mNotificationsFirstRequest)
            {

                Log.v(sTag,"store notification first request at true");
                CgSettings.getInstance().rememberOptions.mNotificationsFirstRequest = false;
                CgSettings.getInstance().persist();
                Log.v(sTag,"----------------------------------");

            }

            // Only a behaviour built with an activity reports back; the no-argument form stores
            // the data without calling setResult.
            if (getBehaviourContext()!=null)
            {
                setResult(NOTIFICATIONS_RETRIEVED);
            }
        }


    }


    /**
     * Callback for both mark-as-read requests. On success it persists the StaticNotification pool
     * as it stands in memory without changing any entry; failure is only logged.
     */
    private class NotificationsMarkedRead extends RentetiaCallBack
    {

        public NotificationsMarkedRead(Context context, AutoMap... mappers)
        {
            super(context, mappers);
            // These requests never drive the loader spinner, and automatic error handling is on
            // only when a behaviour context exists.
            mAutoHandleLoaderSpinning=false;
            mAutoHandleErrors= getBehaviourContext()!=null ? true : false;
        }

        @Override
        public void success(GlanceResponse response)
        {
            Log.v(sTag,"salvataggio effettivo notifica letta");
            ApplicationContext.cgpool().persist(StaticNotification.class);

        }


        @Override
        public void failure(GlanceResponse response)
        {
            Log.v(sTag,"mark notification as read failed");

        }

    }

    /**
     * Returns a new map of the notifications that survive deduplication, in input order, and sends
     * the ids of the dropped ones to the server as read. Two entries clash only when their types
     * are equal and that type's key matches: userResearching for NOTIFICATION_GLANCE, the post's
     * getPKOLD() for comments and likes, the sender for messages; for
     * NOTIFICATION_SENT_FRIEND_GLANCE any two clash. The older timestamp loses, and on a tie the
     * entry met first in iteration loses. Types outside the switch are never dropped. Empty input
     * returns an empty map and sends no request.
     */
    public LinkedHashMap<String, StaticNotification> mapWithoutDuplicate(LinkedHashMap<String, StaticNotification> staticNotificationsListWithDuplicate)
    {
        Log.v(sTag,"mapWithoutDuplicate ");

        LinkedHashMap<String, StaticNotification> resultNotificationList = new LinkedHashMap<>();
        ArrayList<String> excludedNotificationsIds = new ArrayList<>();
        // The clone lets each outer step remove its own key, so the inner loop sees only later
        // entries and each pair is compared once, without modifying the map being iterated, which
        // would throw ConcurrentModificationException.
        LinkedHashMap<String, StaticNotification> staticNotificationsListWithDuplicateClone = (LinkedHashMap<String, StaticNotification>) staticNotificationsListWithDuplicate.clone();

        Log.v(sTag,"start iteration ");


        for (Map.Entry<String, StaticNotification> rowMapNotification : staticNotificationsListWithDuplicate.entrySet())
        {
            staticNotificationsListWithDuplicateClone.remove(rowMapNotification.getKey());
            for (Map.Entry<String, StaticNotification> rowMapNotificationInside : staticNotificationsListWithDuplicateClone.entrySet())
            {
                // current notification already excluded: stop comparing it
                if (excludedNotificationsIds.contains(rowMapNotification.getKey()))
                {
                    break;
                }
                // non distinct notification types
                if (rowMapNotification.getValue().type.intValue() == rowMapNotificationInside.getValue().type.intValue())
                {
                    switch (rowMapNotification.getValue().type.intValue())
                    {
                        case NotificationsTypes.NOTIFICATION_GLANCE:
                            // same UserResearching
                            if(rowMapNotification.getValue().content.request.data.userResearching.equals(rowMapNotificationInside.getValue().content.request.data.userResearching))
                            {
                                // the older notification is excluded
                                if (rowMapNotification.getValue().timestamp > rowMapNotificationInside.getValue().timestamp)
                                {
                                    excludedNotificationsIds.add(rowMapNotificationInside.getKey());
                                }
                                else
                                {
                                    excludedNotificationsIds.add(rowMapNotification.getKey());

                                }
                            }
                            break;
                        case NotificationsTypes.NOTIFICATION_COMMENTS_YOUR_POST:
                            if (rowMapNotification.getValue().content.post.data.getPKOLD().equals(rowMapNotificationInside.getValue().content.post.data.getPKOLD()))
                            {
                                if (rowMapNotification.getValue().timestamp > rowMapNotificationInside.getValue().timestamp)
                                {
                                    excludedNotificationsIds.add(rowMapNotificationInside.getKey());
                                }
                                else
                                {
                                    excludedNotificationsIds.add(rowMapNotification.getKey());
                                }
                            }
                            break;
                        case NotificationsTypes.NOTIFICATION_LIKES_YOUR_POST:
                            if (rowMapNotification.getValue().content.post.data.getPKOLD().equals(rowMapNotificationInside.getValue().content.post.data.getPKOLD()))
                            {
                                if (rowMapNotification.getValue().timestamp > rowMapNotificationInside.getValue().timestamp)
                                {
                                    excludedNotificationsIds.add(rowMapNotificationInside.getKey());
                                }
                                else
                                {
                                    excludedNotificationsIds.add(rowMapNotification.getKey());
                                }
                            }
                            break;

                        case NotificationsTypes.NOTIFICATION_SENT_MESSAGE:
                            try
                            {
                                if (rowMapNotification.getValue().content.mex.data.sender.equals(rowMapNotificationInside.getValue().content.mex.data.sender))
                                {
                                    if (rowMapNotification.getValue().timestamp > rowMapNotificationInside.getValue().timestamp)
                                    {
                                        excludedNotificationsIds.add(rowMapNotificationInside.getKey());
                                    }
                                    else
                                    {
                                        excludedNotificationsIds.add(rowMapNotification.getKey());
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                // Reached when content, mex, data or sender is null on either
                                // side; if the current entry's chain is complete the null lies in
                                // the inner entry, which is dropped, otherwise the current entry
                                // is dropped.
                                Log.e(sTag,"problem retrieve Locale:"+e.toString());

                                Log.w(sTag, "notifications message inconsistent:" + e.toString());

                                if(rowMapNotification.getValue().content != null &&
                                        rowMapNotification.getValue().content.mex != null &&
                                        rowMapNotification.getValue().content.mex.data != null &&
                                        rowMapNotification.getValue().content.mex.data.sender != null)
                                {
                                    excludedNotificationsIds.add(rowMapNotificationInside.getKey());
                                }
                                else
                                {
                                    excludedNotificationsIds.add(rowMapNotification.getKey());
                                }
                            }
                            break;
                        case NotificationsTypes.NOTIFICATION_SENT_FRIEND_GLANCE:
                            // No key is compared for this type, so of every two such entries the
                            // older goes and at most one survives.
                            if (rowMapNotification.getValue().timestamp > rowMapNotificationInside.getValue().timestamp)
                            {
                                excludedNotificationsIds.add(rowMapNotificationInside.getKey());
                            }
                            else
                            {
                                excludedNotificationsIds.add(rowMapNotification.getKey());
                            }
                            break;

                    }
                }


            }

            // An entry is kept only if no comparison, from an earlier outer step or its own, has
            // excluded it.
            if (!excludedNotificationsIds.contains(rowMapNotification.getKey()))
            {
                resultNotificationList.put(rowMapNotification.getKey(), rowMapNotification.getValue());
            }
        }


        // The array holds the keys of the dropped entries, so one key sends a single read request
        // and several send one readmany request.
        String[] excludedTimestamps = excludedNotificationsIds.toArray(new String[0]);

        requestNotificationMarkAsRead(excludedTimestamps);

        return resultNotificationList;
    }


}
