/*
 * Robolectric tests of the city guestbook: the list on the main screen, a post's detail screen
 * with its comments, and the likers screen. Each test seeds a Backend Store directly with users
 * and posts, and other users' likes and comments go through Host.act over HTTP. All tests sign in
 * the same user from me(), found by mail or made once, so state that user left in the store stays
 * visible to later tests. On the main list, positions 0 to 2 hold badges and posts start at
 * position 3. Host.settle runs the main looper until a condition holds, and shown() gives "" for
 * an undrawn row, so its text can be polled.
 */
package com.rentetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rentetia.app.activities.friends.ProfileActivity;
import com.rentetia.app.activities.guestbook.PostDetailActivity;
import com.rentetia.app.activities.guestbook.PostLikeDetailActivity;
import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.app.models.GlanceUser;
import com.rentetia.app.models.Post;
import com.rentetia.backend.Backend;
import com.rentetia.backend.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/** The guestbook as one signed-in user reads it (the app keeps its user in statics for the JVM); others write. */
@RunWith(RobolectricTestRunner.class)
public class GuestbookTest {

    @Test
    public void readRefreshAndPageTheCityGuestbook() throws Exception {
        // Each test uses its own mail addresses, since stored data stays from one test to the
        // next.
        Store store = Backend.start().store();
        Store.User bruno = store.addUser("gb.read.bruno@example.com", "secret1", "Bruno", "Sala", "m", "1988-02-02", 1);
        Store.User dora = store.addUser("gb.read.dora@example.com", "secret1", "Dora", "Riva", "f", "1991-03-03", 1);
        Store.User ezio = store.addUser("gb.read.ezio@example.com", "secret1", "Ezio", "Brera", "m", "1987-04-04", 2);
        store.addPost(ezio, "Monza news", "M5", "Bicocca - Monza", false);
        Store.Post last = null;
        // Makes "post 0" to "post 11" in order, so "post 11" is the newest and is the one kept in
        // last.
        for (int i = 0; i < 12; i++) last = store.addPost(bruno, "post " + i, "M1", "Duomo - Loreto", false);
        // Dora likes and comments through the HTTP API, so the newest row must read "1 likes" and
        // "1 comment".
        like(dora, last);
        comment(dora, last, "so true");

        MainHostActivity main = Host.signedIn(me(store));
        ListView list = main.findViewById(R.id.guestbookListView);
        // the three badges, then the first page: the ten newest posts of Milano
        assertTrue(Host.settle(() -> list.getCount() == 13));
        // Row 3 is the first post after the three badges.
        View row = Host.row(list, 3);
        assertEquals("Bruno", text(row, R.id.tvPostOwnerName));
        assertEquals("post 11", text(row, R.id.postText));
        assertEquals("M1", text(row, R.id.tvLineName));
        assertEquals("1 likes", text(row, R.id.tvCountLike));
        assertEquals("1 comment", text(row, R.id.tvCountComments));
        assertFalse(text(row, R.id.postTime).isEmpty());
        // Position 12 is 3 + 9, the tenth post of the first page, that is "post 2". Scrolling it
        // into view also reaches the end of the list.
        assertEquals("post 2", text(Host.row(list, 12), R.id.postText));

        // the end of the list asks for the older posts
        assertTrue(Host.settle(() -> list.getCount() >= 15));
        // The second page continues with the two oldest of Bruno's posts, right after "post 2".
        assertEquals("post 1", text(Host.row(list, 13), R.id.postText));
        assertEquals("post 0", text(Host.row(list, 14), R.id.postText));
        // Positions from 3 on hold Post items, so the cast is safe only past the badges.
        for (int i = 3; i < list.getCount(); i++) assertFalse(((Post) list.getItemAtPosition(i)).text.equals("Monza news"));

        // This post goes straight into the store after the list loaded, so only a refresh can show
        // it.
        store.addPost(bruno, "meanwhile", "M1", "Duomo - Loreto", false);
        // Scrolls back to the top, because the swipe layout starts a pull only while its list
        // cannot scroll further up.
        Host.row(list, 0);
        pullToRefresh(main.findViewById(R.id.swipe_container));
        // The refresh replaces the list with a fresh first page: 3 badges plus ten posts, with
        // "meanwhile" first and "post 11" next at row 4.
        assertTrue(Host.settle(() -> list.getCount() == 13 && shown(list, 3, R.id.postText).equals("meanwhile")));
        assertEquals("post 11", text(Host.row(list, 4), R.id.postText));
        // The spinner stops only if pullToRefresh ended the layout's animation.
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.swipe_container)).isRefreshing());
    }

    @Test
    public void likeAndUnlikeAPost() throws Exception {
        Store store = Backend.start().store();
        Store.User bruno = store.addUser("gb.like.bruno@example.com", "secret1", "Bruno", "Sala", "m", "1988-02-02", 1);
        Store.Post post = store.addPost(bruno, "like me", "M1", "Duomo - Loreto", false);
        // The store is shared with earlier tests, so this waits until the just-added post is first
        // in the list before tapping.
        MainHostActivity main = signedInSeeing(store, "like me");
        ListView list = main.findViewById(R.id.guestbookListView);

        Host.row(list, 3).findViewById(R.id.btnLike).performClick();
        assertTrue(Host.settle(() -> shown(list, 3, R.id.tvCountLike).equals("1 likes")));
        assertEquals(R.drawable.icon_like_active, likeIcon(Host.row(list, 3)));
        // The count on screen changes before the store does, so the store side is awaited on its
        // own.
        assertTrue(Host.settle(() -> likes(store, post) == 1));
        assertEquals(me(store).id, store.likes().get(store.likes().size() - 1).userId);
        // All of Bruno's notifications are scanned, so earlier ones in the shared store don't
        // matter.
        assertTrue(store.notificationsOf(bruno).stream().anyMatch(n -> n.type == 13 && me(store).id.equals(n.userFired)));

        // after a refresh (while the reply is on its way a tap is ignored) the server's count and my like show
        Host.pause(2000);
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_container);
        pullToRefresh(swipe);
        assertTrue(Host.settle(() -> !swipe.isRefreshing() && shown(list, 3, R.id.tvCountLike).equals("1 likes")));
        assertEquals(R.drawable.icon_like_active, likeIcon(Host.row(list, 3)));
        // A second tap on the same row toggles the like off, on screen and in the store.
        Host.row(list, 3).findViewById(R.id.btnLike).performClick();
        assertTrue(Host.settle(() -> shown(list, 3, R.id.tvCountLike).equals("0 likes")));
        assertEquals(R.drawable.icon_like, likeIcon(Host.row(list, 3)));
        assertTrue(Host.settle(() -> likes(store, post) == 0));

        // the row that showed a like before: its count of 0 opens no likers
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the starts before
        }
        Host.row(list, 3).findViewById(R.id.tvCountLike).performClick();
        // Gives the app time to start the likers screen if it were going to.
        Host.pause(2000);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void seeWhoLikedAPostAndOpenALikersProfile() throws Exception {
        Store store = Backend.start().store();
        Store.User bruno = store.addUser("gb.likers.bruno@example.com", "secret1", "Bruno", "Sala", "m", "1988-02-02", 1);
        Store.User carla = store.addUser("gb.likers.carla@example.com", "secret1", "Carla", "Conti", "f", "1992-05-05", 1);
        Store.Post post = store.addPost(bruno, "who likes this", "M1", "Duomo - Loreto", false);
        like(carla, post);
        like(me(store), post);
        MainHostActivity main = signedInSeeing(store, "who likes this");
        ListView list = main.findViewById(R.id.guestbookListView);
        assertEquals("2 likes", text(Host.row(list, 3), R.id.tvCountLike));

        Host.row(list, 3).findViewById(R.id.tvCountLike).performClick();
        PostLikeDetailActivity likers = Host.next(PostLikeDetailActivity.class);
        ListView names = likers.findViewById(R.id.friendsLikeListView);
        // Counts drawn child rows, so the wait also covers the list's layout.
        assertTrue(Host.settle(() -> names.getChildCount() == 2));
        assertEquals("Ada Neri", text(names.getChildAt(0), R.id.postLikeFriendName));
        assertEquals("Carla Conti", text(names.getChildAt(1), R.id.postLikeFriendName));

        // my own row opens nothing; Carla's opens her profile
        shadowOf(names).performItemClick(0);
        shadowOf(names).performItemClick(1);
        Intent profile = Host.nextStarted(likers, ProfileActivity.class);
        // The user travels as a Serializable extra under the app's input_object string.
        GlanceUser shownUser = (GlanceUser) profile.getSerializableExtra(main.getString(R.string.input_object));
        assertEquals(carla.id, shownUser.userId);
        assertEquals("Carla Conti", shownUser.name);
    }

    @Test
    public void openAPostWithItsCommentsAndLoadThePreviousOnes() throws Exception {
        Store store = Backend.start().store();
        Store.User bruno = store.addUser("gb.open.bruno@example.com", "secret1", "Bruno", "Sala", "m", "1988-02-02", 1);
        Store.User carla = store.addUser("gb.open.carla@example.com", "secret1", "Carla", "Conti", "f", "1992-05-05", 1);
        Store.Post post = store.addPost(bruno, "much to say", "M1", "Duomo - Loreto", false);
        // Carla's comments c0 to c24 run from oldest to newest.
        for (int i = 0; i < 25; i++) comment(carla, post, "c" + i);
        MainHostActivity main = signedInSeeing(store, "much to say");
        ListView list = main.findViewById(R.id.guestbookListView);
        assertEquals("25 comments", text(Host.row(list, 3), R.id.tvCountComments));

        PostDetailActivity detail = openFirstPost(main);
        ListView rows = detail.findViewById(R.id.postDetailListView);
        // the post, "previous comments", the 7 newest comments
        assertTrue(Host.settle(() -> rows.getCount() == 9));
        assertEquals("much to say", text(Host.row(rows, 0), R.id.postText));
        assertEquals("Previous comments ...", text(Host.row(rows, 1), R.id.tvLoadMoreMessage));
        assertEquals("c18", text(Host.row(rows, 2), R.id.commentText));
        assertEquals("Carla", text(Host.row(rows, 2), R.id.commentUser));
        assertEquals("c24", text(Host.row(rows, 8), R.id.commentText));

        Host.row(rows, 1).performClick();
        // 16 rows = 2 + 14 comments, c11 to c24.
        assertTrue(Host.settle(() -> rows.getCount() == 16));
        assertEquals("c11", text(Host.row(rows, 2), R.id.commentText));
        Host.row(rows, 1).performClick();
        // 26 rows = the post + all 25 comments: the load-more row is gone, so c0 moves up to row
        // 1.
        assertTrue(Host.settle(() -> rows.getCount() == 26));
        assertEquals("c0", text(Host.row(rows, 1), R.id.commentText));
        assertEquals("c24", text(Host.row(rows, 25), R.id.commentText));
    }

    @Test
    public void commentAPost() throws Exception {
        Store store = Backend.start().store();
        Store.User bruno = store.addUser("gb.comment.bruno@example.com", "secret1", "Bruno", "Sala", "m", "1988-02-02", 1);
        Store.Post post = store.addPost(bruno, "what do you think", "M1", "Duomo - Loreto", false);
        MainHostActivity main = signedInSeeing(store, "what do you think");
        ListView list = main.findViewById(R.id.guestbookListView);
        PostDetailActivity detail = openFirstPost(main);
        ListView rows = detail.findViewById(R.id.postDetailListView);
        // Only the post row exists, and it is also drawn before typing starts.
        assertTrue(Host.settle(() -> rows.getCount() == 1 && rows.getChildCount() == 1));

        ((EditText) detail.findViewById(R.id.editTextMessage)).setText("count me in");
        detail.findViewById(R.id.btnSendMsg).performClick();
        // before the reply the list draws the comment as pending
        View pending = rows.getAdapter().getView(1, null, rows);
        assertEquals("count me in", text(pending, R.id.commentText));
        assertEquals("pending...", text(pending, R.id.commentTime));
        // Waits until the time shows something other than blank or "pending...".
        assertTrue(Host.settle(() -> !shown(rows, 1, R.id.commentTime).isEmpty() && !shown(rows, 1, R.id.commentTime).equals("pending...")));
        assertEquals("1 comment", text(Host.row(rows, 0), R.id.tvCountComments));
        // The newest stored comment must be the one just sent.
        Store.Comment stored = store.comments().get(store.comments().size() - 1);
        assertEquals(post.id, stored.postId);
        assertEquals(me(store).id, stored.userId);
        assertEquals("count me in", stored.text);
        assertTrue(store.notificationsOf(bruno).stream().anyMatch(n -> n.type == 12 && me(store).id.equals(n.userFired)));

        // Back on the main screen, row 3 of the guestbook list must show the new count.
        detail.onBackPressed();
        assertTrue(Host.settle(() -> shown(list, 3, R.id.tvCountComments).equals("1 comment")));
    }

    /** The one user this class signs in, made on first use. */
    @Test
    public void twoLikesOnTheirWayEachFreeTheirOwnPost() throws Exception {
        Store store = Backend.start().store();
        Store.User bruno = store.addUser("gb.two.bruno@example.com", "secret1", "Bruno", "Sala", "m", "1988-02-02", 1);
        Store.Post older = store.addPost(bruno, "older", "M1", "Duomo - Loreto", false);
        Store.Post newer = store.addPost(bruno, "newer", "M1", "Duomo - Loreto", false);
        MainHostActivity main = signedInSeeing(store, "newer");
        ListView list = main.findViewById(R.id.guestbookListView);
        // Newer posts come first, so "newer" is row 3 and "older" row 4.
        View newerRow = Host.row(list, 3);
        View olderRow = Host.row(list, 4);

        // the second tap comes before the first one's reply
        olderRow.findViewById(R.id.btnLike).performClick();
        newerRow.findViewById(R.id.btnLike).performClick();
        // Both taps are made before the looper runs, so both requests are on their way at once.
        assertTrue(Host.settle(() -> likes(store, older) == 1 && likes(store, newer) == 1));
        Host.pause(2000);
        // After the pause, a second tap on each row must be taken as an unlike of that row's own
        // post.
        Host.row(list, 4).findViewById(R.id.btnLike).performClick();
        assertTrue(Host.settle(() -> likes(store, older) == 0 && shown(list, 4, R.id.tvCountLike).equals("0 likes")));
        Host.row(list, 3).findViewById(R.id.btnLike).performClick();
        assertTrue(Host.settle(() -> likes(store, newer) == 0));
    }

    /**
     * Looks the user up by mail in the shared store and creates Ada Neri only on the first call,
     * so every test signs in the same account.
     */
    private static Store.User me(Store store) {
        for (Store.User u : store.users()) {
            if (u.mail.equals("gb.me@example.com")) return u;
        }
        return store.addUser("gb.me@example.com", "secret1", "Ada", "Neri", "f", "1990-01-01", 1);
    }

    /** Signs me in; returns the main screen once its guestbook shows that post first. */
    private static MainHostActivity signedInSeeing(Store store, String firstPost) throws Exception {
        MainHostActivity main = Host.signedIn(me(store));
        ListView list = main.findViewById(R.id.guestbookListView);
        // Polls row 3, the first post after the badges, until it shows the expected text.
        assertTrue(Host.settle(() -> shown(list, 3, R.id.postText).equals(firstPost)));
        return main;
    }

    /** Taps the first post's comment button; returns the post's screen. */
    private static PostDetailActivity openFirstPost(MainHostActivity main) throws Exception {
        // Row 3 is the first post; its comment button opens the post's detail screen.
        Host.row(main.findViewById(R.id.guestbookListView), 3).findViewById(R.id.btnComment).performClick();
        return Host.next(PostDetailActivity.class);
    }

    private static void like(Store.User who, Store.Post post) throws Exception {
        // Sends the like as the given user, with the post's owner as authorId, the same as the
        // other user's app would.
        Host.act(who, "postlike.insert?postlike={\"postId\":\"" + post.id + "\",\"authorId\":\"" + post.userId + "\"}");
    }

    private static void comment(Store.User who, Store.Post post, String text) throws Exception {
        // The comment text goes into the JSON as it is.
        Host.act(who, "postcomment.insert?postcomment={\"postId\":\"" + post.id + "\",\"text\":\"" + text + "\",\"authorId\":\"" + post.userId + "\"}");
    }

    private static long likes(Store store, Store.Post post) {
        // Counts every stored like of that post, from any user.
        return store.likes().stream().filter(l -> l.postId == post.id).count();
    }

    private static int likeIcon(View row) {
        // Index 0 is the left compound drawable; its shadow gives back the resource it was made
        // from, so it can be compared with R.drawable ids.
        return shadowOf(((TextView) row.findViewById(R.id.btnLike)).getCompoundDrawables()[0]).getCreatedFromResId();
    }

    /**
     * The user's swipe down on the top of the list. Robolectric draws no frames, so the frame that ends the layout's
     * spinner animation is stood for by the animation end the drawing gives the animated view (View.onAnimationEnd).
     */
    private static void pullToRefresh(ViewGroup layout) throws Exception {
        // All events share t as their down time; their event times rise with y, ending at t + 500
        // for the lift.
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Eleven moves, from y = 50 to 450 in steps of 40, after the touch-down at y = 10.
        for (int y = 50; y <= 450; y += 40) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, 450, 0));
        // onAnimationEnd is not public, so it is reached by reflection.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        // Ends the animation only on children that have one, such as the spinner view.
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i).getAnimation() != null) animationEnd.invoke(layout.getChildAt(i));
        }
    }

    /** The text the list shows in that view of the row at that position, or "" while the row is not drawn. */
    private static String shown(ListView list, int position, int id) {
        // Child views exist only for visible rows, indexed from the first visible position.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        return row == null || row.findViewById(id) == null ? "" : text(row, id);
    }

    static String text(View row, int id) {
        // The view under that id must be a TextView, or the cast fails.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
