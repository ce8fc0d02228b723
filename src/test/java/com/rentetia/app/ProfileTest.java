package com.rentetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rentetia.app.activities.conversations.ConversationDetailActivity;
import com.rentetia.app.activities.friends.FriendsActivity;
import com.rentetia.app.activities.friends.ProfileActivity;
import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.app.models.GlanceUser;
import com.rentetia.app.models.GlancedUser;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.backend.Backend;
import com.rentetia.backend.Store;
import com.rentetia.backend.Store.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private static final Store store = Backend.start().store();
    private static User me, anna, carla, bob;

    /** One session for the class (the app keeps its user): Paola, her friends Anna and Carla, and Bob whom she doesn't know. */
    @Before
    public void users() {
        if (me != null) return;
        int city = store.seed.cities.get(0).id;
        me = store.addUser("profile.me@test.it", "password1", "Paola", "Neri", "f", "1990-01-01", city);
        anna = store.addUser("profile.anna@test.it", "password1", "Anna", "Rossi", "f", "1991-01-01", city);
        carla = store.addUser("profile.carla@test.it", "password1", "Carla", "Blu", "f", "1992-01-01", city);
        bob = store.addUser("profile.bob@test.it", "password1", "Bob", "Gialli", "m", "1987-01-01", city);
        store.makeFriends(me, anna);
        store.makeFriends(me, carla);
        store.makeFriends(anna, bob);
    }

    @Test
    public void friendProfileShowsPostsAndActivityAndGlancesWritesBlocks() throws Exception {
        store.addPost(anna, "Tram 14 is late", "14", "Duomo - Loreto", false);
        Store.Post bobsPost = store.addPost(bob, "Bus 91 is slow", "91", "Lotto - Piola", false);
        Host.act(bob, "postcomment.insert?postcomment={\"postId\":\"" + bobsPost.id + "\",\"text\":\"still slow\"}");
        MainHostActivity main = Host.signedIn(me);

        ProfileActivity profile = openFromFriends(main, "Anna Rossi");
        ListView posts = profile.findViewById(R.id.postListView);
        assertTrue(Host.settle(() -> texts(posts).contains("Tram 14 is late")));
        assertTrue(texts(posts).startsWith("Anna Rossi\n" + store.seed.cities.get(0).name + "\n"));

        // a glance reaches her; a second one within the threshold is not sent
        profile.findViewById(R.id.glanceButton).performClick();
        assertTrue(Host.settle(() -> glances(anna, me) == 1 && glanced(anna)));
        profile.findViewById(R.id.glanceButton).performClick();
        assertFalse(Host.settle(() -> glances(anna, me) > 1));

        // her activity rows follow her posts; a friendship row opens the other one's profile, with his rows
        posts.setSelection(posts.getCount() - 1);
        assertTrue(Host.settle(() -> texts(posts).contains("Anna is now friends with Paola")
                && texts(posts).contains("Anna is now friends with Bob")));
        rowWith(posts, "Anna is now friends with Bob").findViewById(R.id.activityRelativeLayout).performClick();
        Intent his = Host.nextStarted(profile, ProfileActivity.class);
        assertEquals("Bob", ((GlanceUser) his.getSerializableExtra(profile.getString(R.string.input_object))).name);
        ProfileActivity bobs = Robolectric.buildActivity(ProfileActivity.class, his).setup().get();
        ListView bobsRows = bobs.findViewById(R.id.postListView);
        // his comment on his own post reads as a comment
        assertTrue(Host.settle(() -> texts(bobsRows).contains("Bob commented on a post by Bob")));
        assertTrue(Host.settle(() -> {
            bobsRows.setSelection(bobsRows.getCount() - 1);
            return texts(bobsRows).contains("Bob is now friends with Anna");
        }));
        bobs.onBackPressed();

        // back on her profile, its buttons act on her: write opens the conversation with her
        profile.findViewById(R.id.msgButton).performClick();
        Intent write = Host.nextStarted(profile, ConversationDetailActivity.class);
        assertEquals(anna.id, write.getStringExtra(profile.getString(R.string.input_object)));

        // block: the server blocks her and the app leaves her profile
        profile.getActionBar().getCustomView().findViewById(R.id.imgActionCall).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(Host.settle(profile::isFinishing));
        assertTrue(store.blockedBy(me).contains(anna));
    }

    @Test
    public void strangerProfileFromAPostAvatarIsFilledByTheServerAndTakesAGlance() throws Exception {
        store.addPost(bob, "Bus 90 is full", "90", "Lotto - Piola", false);
        MainHostActivity main = Host.signedIn(me);

        // a glance at a friend first: it must not hold back a glance at someone else
        ProfileActivity friend = openFromFriends(main, "Carla Blu");
        friend.findViewById(R.id.glanceButton).performClick();
        assertTrue(Host.settle(() -> glances(carla, me) == 1 && glanced(carla)));
        friend.onBackPressed();

        // Bob's post in the city guestbook: his picture opens his profile, filled in by the server
        ListView guestbook = main.findViewById(R.id.guestbookListView);
        assertTrue(Host.settle(() -> texts(guestbook).contains("Bus 90 is full")));
        rowWith(guestbook, "Bus 90 is full").findViewById(R.id.imageViewProfile).performClick();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, Host.nextStarted(main, ProfileActivity.class))
                .setup().get();
        ListView posts = profile.findViewById(R.id.postListView);
        assertTrue(Host.settle(() -> texts(posts).startsWith("Bob Gialli\n" + store.seed.cities.get(0).name + "\n")));
        assertTrue(texts(posts).contains("Bus 90 is full"));
        assertFalse(profile.findViewById(R.id.msgButton).isShown());

        // the glance becomes his request from Paola
        profile.findViewById(R.id.glanceButton).performClick();
        assertTrue(Host.settle(() -> glances(bob, me) == 1));
        assertTrue(store.requests().stream().anyMatch(r -> r.searchType == -2 && r.researching.equals(me.id) && r.wanted.equals(bob.id)));
    }

    /** The app has noted its glance at the user (it shows nothing). */
    private static boolean glanced(User user) {
        return ApplicationContext.cgpool().find(GlancedUser.class).containsKey(user.id);
    }

    /** The glances the backend has passed on to the user from the glancer. */
    private long glances(User to, User from) {
        return store.notificationsOf(to).stream().filter(n -> n.userFired.equals(from.id) && (n.type == 21 || n.type == 1)).count();
    }

    /** Opens the profile of the friend from the friends list (overflow menu, friends); its header shows. */
    private static ProfileActivity openFromFriends(MainHostActivity main, String name) throws Exception {
        shadowOf(main).clickMenuItem(R.id.menu_friends);
        FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class, Host.nextStarted(main, FriendsActivity.class))
                .setup().get();
        ListView list = friends.findViewById(R.id.friendsListView);
        assertTrue(Host.settle(() -> texts(list).contains(name)));
        View row = rowWith(list, name);
        list.performItemClick(row, list.getPositionForView(row), 0);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, Host.nextStarted(friends, ProfileActivity.class))
                .setup().get();
        assertTrue(Host.settle(() -> texts(profile.findViewById(R.id.postListView)).startsWith(name + "\n")));
        return profile;
    }

    /** The list's row that shows the text. */
    private static View rowWith(ListView list, String text) {
        int row = 0;
        while (!texts(list.getChildAt(row)).contains(text)) row++;
        return list.getChildAt(row);
    }

    /** Every text shown in the view, one per line. */
    private static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView && view.isShown()) sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) sb.append(texts(group.getChildAt(i)));
        }
        return sb.toString();
    }
}
