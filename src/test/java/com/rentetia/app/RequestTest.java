/*
 * Seeds the backend Store with requests to one user, then answers each one through the app and
 * checks the request's new state, the friendships and the notification the other party gets. The
 * first test answers from rows in the activities tab and a foreground push; the second answers
 * from system notifications posted while the app was stopped. Both tests build their requests
 * through Host.act calls and look them up again with request, which matches on the researching and
 * wanted user ids. open and asking share one path: find the started RequestReceiverActivity, wait
 * for its question panel to become fully opaque, then check its title.
 */
package com.rentetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.rentetia.app.activities.friends.FriendsActivity;
import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.app.activities.requests.RequestReceiverActivity;
import com.rentetia.backend.Backend;
import com.rentetia.backend.Store;
import com.rentetia.backend.Store.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** Answering a request from the activities tab (a glance, a Facebook friend's invite, a search, an answered search) or from its push. */
@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    @Test
    public void requestsAreAcceptedOrIgnoredAndAFriendshipReachesBothFriendLists() throws Exception {
        Store store = Backend.start().store();
        User anna = store.addUser("anna.r@example.com", "pw", "Anna", "Alba", "f", "1990-01-01", 1);
        User carla = store.addUser("carla.r@example.com", "pw", "Carla", "Conti", "f", "2000-01-01", 1);
        User enzo = store.addUser("enzo.r@example.com", "pw", "Enzo", "Esposito", "m", "2000-01-01", 1);
        User sara = store.addUser("sara.r@example.com", "pw", "Sara", "Sala", "f", "2000-01-01", 1);
        User mario = store.addUser("mario.r@example.com", "pw", "Mario", "Monti", "m", "1990-01-01", 1);
        // The signed-in user's own search is made first, so it is the request that mario answers
        // near the end of the test.
        Store.Request mine = searchOnTheSameLine(store, anna, mario);
        Host.act(carla, "request.sendglance?user_id=" + anna.id);
        Host.act(enzo, "friend.facebookinvite?friend_id=" + anna.id);
        Host.act(sara, "search.insert?sex=0,hair_color=10,age_range=6,date_offset=3,network=other");
        // The lookup must run after the act calls, because request throws if no matching request
        // exists yet.
        Store.Request glance = request(store, carla, anna), invite = request(store, enzo, anna);
        Store.Request searched = request(store, sara, anna);

        MainHostActivity main = Host.signedIn(anna);
        main.getActionBar().getTabAt(MainHostActivity.TAB_ACTIVITIES).select();
        ListView list = main.findViewById(R.id.notificationsListView);
        // Three rows: the glance, the invite and the search that target the signed-in user. Her
        // own search is not among them until mario answers it.
        assertTrue(Host.settle(() -> list.getCount() == 3));

        // a glance (the oldest row), accepted: friends on the server, in Carla's list and in mine
        RequestReceiverActivity screen = open(main, list, 2, "Someone sent you a glance");
        assertEquals("Carla Conti", ((TextView) screen.findViewById(R.id.tvName)).getText().toString());
        screen.findViewById(R.id.acceptRequestBtn).performClick();
        assertTrue(Host.settle(screen::isFinishing));
        assertEquals("accepted", glance.state);
        assertTrue(store.friendsOf(carla).contains(anna));
        // After an accepted glance, the sender's newest notification has type 4; the confirmed
        // search at the end gives mario the same type.
        assertEquals(4, store.notificationsOf(carla).get(0).type);
        shadowOf(main).clickMenuItem(R.id.menu_friends);
        FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class, Host.nextStarted(main, FriendsActivity.class)).setup().get();
        ListView friendList = friends.findViewById(R.id.friendsListView);
        // The friends screen lists exactly one row, because the glance is the only request
        // accepted so far.
        assertTrue(Host.settle(() -> friendList.getChildCount() == 1));
        assertEquals("Carla Conti", ((TextView) friendList.getChildAt(0).findViewById(R.id.friendName)).getText().toString());

        // a Facebook friend's invite, ignored
        screen = open(main, list, 1, "A friend invites you to connect");
        screen.findViewById(R.id.denyRequestBtn).performClick();
        assertTrue(Host.settle(() -> "ignored".equals(invite.state)));
        // An ignored request leaves the screen open and shows a confirmation, whereas accepting
        // finishes it.
        assertEquals("Request sent", ((TextView) screen.findViewById(R.id.tvConfirm)).getText().toString());
        assertFalse(store.areFriends(anna, enzo));

        // someone searched me, accepted: the searcher hears the answer
        screen = open(main, list, 0, "Someone is looking for you");
        screen.findViewById(R.id.acceptRequestBtn).performClick();
        assertTrue(Host.settle(screen::isFinishing));
        // Accepting someone else's search sets its state to answered, not accepted, and the
        // searcher gets type 3.
        assertEquals("answered", searched.state);
        assertEquals(3, store.notificationsOf(sara).get(0).type);

        // my search answered (a push while I use the app), confirmed: the answerer hears of the friendship
        Host.act(mario, "request.acceptreceivedrequest?search_id=" + mine.searchId + ",user_researching=" + anna.id);
        PushTest.deliver(store.notificationsOf(anna).get(0));
        TextView badge = main.tvActivityNotificationsCounter;
        // The badge reads "1" even though the list already had three rows, so it counts only
        // pushes that arrived while the app was in use.
        assertTrue(Host.settle(() -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("1")));
        // The test leaves the activities tab and comes back to get the list to four rows with the
        // new one on top.
        main.getActionBar().getTabAt(MainHostActivity.TAB_GUESTBOOK).select();
        main.getActionBar().getTabAt(MainHostActivity.TAB_ACTIVITIES).select();
        assertTrue(Host.settle(() -> list.getCount() == 4));
        screen = open(main, list, 0, "Someone answered your search");
        screen.findViewById(R.id.acceptRequestBtn).performClick();
        assertTrue(Host.settle(screen::isFinishing));
        // Confirming the answer to one's own search sets it to accepted and gives the answerer
        // type 4, the same type as an accepted glance.
        assertEquals("accepted", mine.state);
        assertEquals(4, store.notificationsOf(mario).get(0).type);
    }

    @Test
    public void anInviteAndAnAnsweredSearchPushedInTheBackgroundAreAnsweredFromTheirNotifications() throws Exception {
        Store store = Backend.start().store();
        User anna = store.addUser("anna.rp@example.com", "pw", "Anna", "Alba", "f", "1990-01-01", 1);
        User enzo = store.addUser("enzo.rp@example.com", "pw", "Enzo", "Esposito", "m", "2000-01-01", 1);
        User mario = store.addUser("mario.rp@example.com", "pw", "Mario", "Monti", "m", "1990-01-01", 1);
        Store.Request mine = searchOnTheSameLine(store, anna, mario);
        MainHostActivity main = Host.signedIn(anna);
        // Pause then stop leaves the app in the background, so both pushes are posted as system
        // notifications.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
        Host.act(enzo, "friend.facebookinvite?friend_id=" + anna.id);
        PushTest.deliver(store.notificationsOf(anna).get(0));
        Host.act(mario, "request.acceptreceivedrequest?search_id=" + mine.searchId + ",user_researching=" + anna.id);
        PushTest.deliver(store.notificationsOf(anna).get(0));
        // Two notifications stay separate because they carry different tags, the id of the user
        // who fired each one.
        assertTrue(Host.settle(() -> notifications.size() == 2));

        // the Facebook friend's invite, ignored
        notifications.getNotification(enzo.id, 0).contentIntent.send();
        RequestReceiverActivity screen = asking(main, "A friend invites you to connect");
        assertEquals("Enzo Esposito", ((TextView) screen.findViewById(R.id.tvName)).getText().toString());
        screen.findViewById(R.id.denyRequestBtn).performClick();
        // The request is looked up here, once the invite push has created it, and its state is
        // then polled until the ignore reaches the server.
        Store.Request invite = request(store, enzo, anna);
        assertTrue(Host.settle(() -> "ignored".equals(invite.state)));

        // my search, answered by Mario, confirmed
        notifications.getNotification(mario.id, 3).contentIntent.send();
        screen = asking(main, "Someone answered your search");
        assertEquals("Mario Monti", ((TextView) screen.findViewById(R.id.tvName)).getText().toString());
        screen.findViewById(R.id.acceptRequestBtn).performClick();
        assertTrue(Host.settle(screen::isFinishing));
        assertEquals("accepted", mine.state);
        // Unlike the first test, this one checks the friendship in the store directly after the
        // confirmation.
        assertTrue(store.areFriends(anna, mario));
    }

    /** Both check in on the same line, then the searcher looks for a man: returns the search's request to the other. */
    private static Store.Request searchOnTheSameLine(Store store, User searcher, User other) throws Exception {
        // Both users check in with the same start and end points, so the searcher's search can
        // match the other user.
        for (User rider : new User[] {searcher, other}) {
            Host.act(rider, "checkin.insert?checkin={\"start\":\"9.1899|45.4641\",\"end\":\"9.2030|45.4847\",\"privacy\":\"0\"},skipwalk=1");
        }
        Host.act(searcher, "search.insert?sex=1,hair_color=10,age_range=6,date_offset=3,network=other");
        // The request from searcher to other exists only if the search matched other.
        return request(store, searcher, other);
    }

    private static Store.Request request(Store store, User researching, User wanted) {
        // findFirst().get() throws NoSuchElementException when no request matches, and returns the
        // first one found if several do.
        return store.requests().stream().filter(r -> r.researching.equals(researching.id) && r.wanted.equals(wanted.id)).findFirst().get();
    }

    /** Taps the notification row and shows the request screen it opens, once its question panel is in. */
    private static RequestReceiverActivity open(MainHostActivity main, ListView list, int position, String title) throws Exception {
        // Host.row supplies the row view at that position, and the click goes to the row itself.
        Host.row(list, position).performClick();
        return asking(main, title);
    }

    /** The request screen that the app started, once its question panel is in. */
    private static RequestReceiverActivity asking(MainHostActivity main, String title) throws Exception {
        RequestReceiverActivity screen = Robolectric.buildActivity(RequestReceiverActivity.class,
                Host.nextStarted(main, RequestReceiverActivity.class)).setup().get();
        View ask = screen.findViewById(R.id.askRelativePanel);
        // The panel is checked for full opacity, not just for being present, before its title is
        // read.
        assertTrue(Host.settle(() -> ask.getAlpha() == 1f));
        assertEquals(title, ((TextView) screen.findViewById(R.id.tvRequestTitle)).getText().toString());
        return screen;
    }
}
