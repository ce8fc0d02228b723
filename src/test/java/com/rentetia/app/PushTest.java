/*
 * Drives one signed-in user through push deliveries in three app states and checks what each one
 * produces: a system notification whose tap starts a screen, or an in-app counter and chat row
 * with no system notification. Each push comes from a record held by the backend Store, or from
 * one built by hand for messages. deliver turns that record into the broadcast the device would
 * receive, then runs the service it starts. The ShadowNotificationManager captured at the start is
 * read after every step, so its size counts all system notifications posted so far in the test.
 */
package com.rentetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.rentetia.app.activities.conversations.ConversationDetailActivity;
import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.app.activities.requests.RequestReceiverActivity;
import com.rentetia.app.services.GCMService;
import com.rentetia.backend.Backend;
import com.rentetia.backend.Store;
import com.rentetia.backend.Store.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** A push (GCM) as the device delivers it: shown in the background and tapped, counted in the foreground. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void pushIsShownInTheBackgroundOpensItsScreenAndIsCountedInTheForeground() throws Exception {
        Store store = Backend.start().store();
        User anna = store.addUser("anna.p@example.com", "pw", "Anna", "Alba", "f", "1990-01-01", 1);
        User bruno = store.addUser("bruno.p@example.com", "pw", "Bruno", "Bassi", "m", "1990-01-01", 1);
        User carla = store.addUser("carla.p@example.com", "pw", "Carla", "Conti", "f", "1990-01-01", 1);
        User dario = store.addUser("dario.p@example.com", "pw", "Dario", "Dini", "m", "1990-01-01", 1);
        // dario is the signed-in user's only friend, and every message push below is sent as
        // coming from him.
        store.makeFriends(anna, dario);
        MainHostActivity main = Host.signedIn(anna);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));

        // in the background (the user went home): a system notification, whose tap opens the request
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
        Host.act(bruno, "request.sendglance?user_id=" + anna.id);
        // The test relies on index 0 being the record that the preceding act call just created for
        // the recipient.
        deliver(store.notificationsOf(anna).get(0));
        assertTrue(Host.settle(() -> notifications.size() == 1));
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Bruno Bassi sent you a glance", shadowOf(shown).getContentText().toString());
        assertEquals("Rentetia", shadowOf(shown).getContentTitle().toString());
        // Sending the PendingIntent stands in for the user's tap, and Host.nextStarted then picks
        // up the activity intent it launched.
        shown.contentIntent.send();
        Intent tapped = Host.nextStarted(main, RequestReceiverActivity.class);
        // setup runs create, start and resume with the tapped intent, so this screen is the app's
        // foreground activity for the next section.
        RequestReceiverActivity request = Robolectric.buildActivity(RequestReceiverActivity.class, tapped).setup().get();
        assertEquals("Bruno Bassi", ((TextView) request.findViewById(R.id.tvName)).getText().toString());

        // in the foreground: no system notification, the activities badge counts it
        Host.act(carla, "request.sendglance?user_id=" + anna.id);
        deliver(store.notificationsOf(anna).get(0));
        TextView badge = main.tvActivityNotificationsCounter;
        // The badge reads "2" because it counts the background glance already tapped plus this
        // one.
        assertTrue(Host.settle(() -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("2")));
        // The count stays at 1, so the foreground delivery posted no system notification.
        assertEquals(1, notifications.size());

        // a message (type 20) in the foreground reaches the chat
        Store.Notification message = new Store.Notification();
        message.id = 900;
        message.type = 20;
        // The push carries its timestamp in seconds, while the message data inside content carries
        // milliseconds.
        message.timestamp = System.currentTimeMillis() / 1000;
        message.userFired = dario.id;
        // The content has a display name under sender and, under mex, a keyed data object holding
        // the sender id, receiver id, text and timestamp.
        message.content = com.google.gson.JsonParser.parseString("{\"sender\":\"Dario Dini\",\"mex\":{\"key\":\"77\",\"data\":{"
                + "\"sender\":\"" + dario.id + "\",\"receiver\":\"" + anna.id + "\",\"text\":\"hi Anna\",\"timestamp\":"
                + System.currentTimeMillis() + "}}}").getAsJsonObject();
        deliver(message);
        // Pausing the request screen and starting and resuming main puts main back in front, so
        // its Messages counter can be seen.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(request);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        // the Messages tab, not shown yet, counts it until it is shown
        TextView messages = main.tvMessageNotificationsCounter;
        // The counter shows "1" while the Messages tab is not selected; selecting the tab hides
        // it.
        assertTrue(Host.settle(() -> messages.isShown() && messages.getText().toString().equals("1")));
        main.getActionBar().getTabAt(MainHostActivity.TAB_MESSAGE).select();
        assertFalse(messages.isShown());
        assertTrue(Host.settle(() -> main.findViewById(R.id.friendLastMessage) != null
                && ((TextView) main.findViewById(R.id.friendLastMessage)).getText().toString().equals("hi Anna")));
        assertEquals("Dario Dini", ((TextView) main.findViewById(R.id.friendName)).getText().toString());
        // Still one system notification: the foreground message reached the chat row only.
        assertEquals(1, notifications.size());

        // in the background again: a message is shown, its tap opens the conversation
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        // The same object is reused for each remaining push, with a new id each time.
        message.id = 901;
        deliver(message);
        assertTrue(Host.settle(() -> notifications.size() == 2));
        // ShadowNotificationManager.getNotification takes a tag and an id, so message
        // notifications are posted with the sender's id as tag and 20 as id.
        shown = notifications.getNotification(dario.id, 20);
        assertEquals("Dario Dini sent you a message", shadowOf(shown).getContentText().toString());
        shown.contentIntent.send();
        Intent chat = Host.nextStarted(main, ConversationDetailActivity.class);
        // The conversation screen receives the other user's id in input_object and a true
        // opened_from_notification flag.
        assertEquals(dario.id, chat.getStringExtra("input_object"));
        assertTrue(chat.getBooleanExtra("opened_from_notification", false));

        // one with no message, only the request it answers, is shown too and opens that conversation
        message.id = 902;
        message.userFired = bruno.id;
        // This content has no mex object, only a request object whose data names the researching
        // user, and the conversation opens for that user.
        message.content = com.google.gson.JsonParser.parseString("{\"sender\":\"Bruno Bassi\",\"request\":{\"key\":\"5\",\"data\":{"
                + "\"userResearching\":\"" + bruno.id + "\"}}}").getAsJsonObject();
        deliver(message);
        // The size reaches 3 rather than replacing dario's notification, because this one is
        // tagged with bruno's id.
        assertTrue(Host.settle(() -> notifications.size() == 3));
        notifications.getNotification(bruno.id, 20).contentIntent.send();
        assertEquals(bruno.id, Host.nextStarted(main, ConversationDetailActivity.class).getStringExtra("input_object"));
    }

    /** GCM's delivery of the backend's notification record: the ordered broadcast, then the service it starts. */
    static void deliver(Store.Notification n) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // The RECEIVE action with the app's package as category matches how a push broadcast
        // reaches the app's receiver.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        // Every extra is sent as a string, with numbers turned into strings through
        // String.valueOf, because a push payload carries only string values.
        push.putExtra("type", String.valueOf(n.type));
        push.putExtra("timestamp", String.valueOf(n.timestamp));
        push.putExtra("content", n.content.toString());
        push.putExtra("userFired", n.userFired);
        push.putExtra("id", String.valueOf(n.id));
        // With a null permission, any receiver registered for the action gets the ordered
        // broadcast.
        app.sendOrderedBroadcast(push, null);
        // The one-element array lets the lambda keep the matched intent, because a lambda cannot
        // assign a local variable.
        Intent[] started = new Intent[1];
        assertTrue(Host.settle(() -> {
            Intent next = shadowOf(app).getNextStartedService();
            // Robolectric only records started services; each poll takes the next one, and any
            // that is not GCMService is dropped, so started[0] keeps the first match.
            if (next != null && next.getComponent().getClassName().equals(GCMService.class.getName())) started[0] = next;
            return started[0] != null;
        }));
        // Robolectric does not run a recorded service, so the test creates GCMService itself and
        // hands it the intent as start id 1.
        Robolectric.buildService(GCMService.class, started[0]).create().startCommand(0, 1);
    }
}
