/*
 * Creates notifications for one user through other users' actions: a comment on a post, a like,
 * two glances and an accepted glance. It then checks the activities tab's counter, each row's
 * text, icon and background, and the bold names. It also checks which screen each tap opens and
 * how its extras are filled. Tapping a row marks its notification read, which shows in the store's
 * notification objects and turns the row's background light.
 */
package com.rentetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rentetia.app.activities.conversations.ConversationDetailActivity;
import com.rentetia.app.activities.friends.ProfileActivity;
import com.rentetia.app.activities.guestbook.PostDetailActivity;
import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.app.activities.requests.RequestReceiverActivity;
import com.rentetia.app.models.GlanceUser;
import com.rentetia.app.models.Post;
import com.rentetia.app.models.Request;
import com.rentetia.backend.Backend;
import com.rentetia.backend.Store;
import com.rentetia.backend.Store.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The activities tab (tab 3): the notifications the other users' actions left, and a tap on each. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Test
    public void activitiesTabListsTheNotificationsAndATapOpensTheScreenOfItsType() throws Exception {
        Store store = Backend.start().store();
        User anna = store.addUser("anna.n@example.com", "pw", "Anna", "Alba", "f", "1990-01-01", 1);
        User bruno = store.addUser("bruno.n@example.com", "pw", "Bruno", "Bassi", "m", "1990-01-01", 1);
        User carla = store.addUser("carla.n@example.com", "pw", "Carla", "Conti", "f", "1990-01-01", 1);
        User dario = store.addUser("dario.n@example.com", "pw", "Dario", "Dini", "m", "1990-01-01", 1);
        Store.Post brunoPost = store.addPost(bruno, "Tram 14 is late", "T14", "Duomo - Cadorna", false);
        // The user's own comment adds no notification for that user; the later comment by someone
        // else does.
        Host.act(anna, "postcomment.insert?postcomment={\"postId\":\"" + brunoPost.id + "\",\"text\":\"true\"}");
        Host.act(carla, "postcomment.insert?postcomment={\"postId\":\"" + brunoPost.id + "\",\"text\":\"me too\"}");
        Store.Post annaPost = store.addPost(anna, "M1 is on time", "M1", "Duomo - Loreto", false);
        Host.act(bruno, "postlike.insert?postlike={\"postId\":\"" + annaPost.id + "\"}");
        // The friendship is made before the next glance, so that glance counts as a friend's and
        // opens a conversation rather than a request.
        store.makeFriends(anna, bruno);
        Host.act(bruno, "request.sendglance?user_id=" + anna.id);
        Host.act(carla, "request.sendglance?user_id=" + anna.id);
        Host.act(anna, "request.sendglance?user_id=" + dario.id);
        // Accepting needs the search id of the request sent to the fourth user, plus the id of the
        // user who sent it.
        Host.act(dario, "request.acceptglancerequest?search_id=" + store.requests().stream().filter(r -> r.wanted.equals(dario.id)).findFirst().get().searchId + ",user_researching=" + anna.id);
        List<Store.Notification> sent = store.notificationsOf(anna);
        // Five: the other user's comment, the like, the two glances received and the accepted
        // glance; the user's own comment and sent glance add none.
        assertEquals(5, sent.size());

        MainHostActivity main = Host.signedIn(anna);
        TextView counter = main.getActionBar().getTabAt(MainHostActivity.TAB_ACTIVITIES).getCustomView().findViewById(R.id.tv_tab_title);
        // The counter shows the unread total once the main screen has loaded it.
        assertTrue(Host.settle(() -> counter.getVisibility() == View.VISIBLE && counter.getText().toString().equals("5")));
        main.getActionBar().getTabAt(MainHostActivity.TAB_ACTIVITIES).select();
        // Selecting the tab hides the counter at once.
        assertEquals(View.GONE, counter.getVisibility());
        ListView list = main.findViewById(R.id.notificationsListView);
        assertTrue(Host.settle(() -> list.getCount() == 5));

        // newest first: Dario's friendship, Carla's glance, Bruno's glance (a friend), Bruno's like, Carla's comment
        String[] texts = {"Dario Dini is now your friend", "Carla Conti sent you a glance", "Bruno Bassi sent you a glance",
            "Bruno Bassi likes your post", "Carla Conti commented on the post of Bruno Bassi"};
        int[] icons = {R.drawable.icon_notification_newuser, R.drawable.icon_notification_glance, R.drawable.icon_notification_glance,
            R.drawable.icon_notification_like, R.drawable.icon_notification_comment};
        for (int i = 0; i < 5; i++) {
            View row = Host.row(list, i);
            TextView text = row.findViewById(R.id.txtNotification);
            assertEquals(texts[i], text.getText().toString());
            // Icons and backgrounds are compared by the drawable resource they were created from;
            // unread rows use the dark selector.
            assertEquals(resId(row.findViewById(R.id.notificationIcon).getBackground()), icons[i]);
            assertEquals(R.drawable.cg_row_dark_selector_no_arrow, resId(row.getBackground()));
            // Times are shown as relative text ending in "ago".
            assertTrue(((TextView) row.findViewById(R.id.txtNotificationTime)).getText().toString().endsWith("ago"));
        }
        // Only names carry a StyleSpan: in the comment row, the commenter's name comes first and
        // the post owner's name second.
        assertEquals(List.of("Carla Conti", "Bruno Bassi"), bold((Spanned) ((TextView) Host.row(list, 4).findViewById(R.id.txtNotification)).getText()));

        // the request (a glance from someone not a friend)
        Host.row(list, 1).performClick();
        Intent request = Host.nextStarted(main, RequestReceiverActivity.class);
        // The request screen gets request key 1 and the Request as a serialized extra; the -1
        // default makes a missing key fail.
        assertEquals(1, request.getIntExtra(RequestReceiverActivity.REQUEST_KEY, -1));
        Request glance = (Request) request.getSerializableExtra(RequestReceiverActivity.REQUEST_DATA);
        assertEquals(carla.id, glance.userResearching);
        assertEquals("Carla Conti", glance.name);
        assertTrue(Host.settle(() -> sent.get(1).read));
        // A row's child index is its position minus the first visible position, because the list
        // reuses its child views.
        assertTrue(Host.settle(() -> resId(list.getChildAt(1 - list.getFirstVisiblePosition()).getBackground()) == R.drawable.cg_row_light_selector_no_arrow));
        // Only the tapped notification becomes read; the newest stays unread until its own tap.
        assertFalse(sent.get(0).read);

        // a profile (the new friend), a conversation (a friend's glance), the posts (a like and a comment)
        Host.row(list, 0).performClick();
        Intent profile = Host.nextStarted(main, ProfileActivity.class);
        assertEquals(dario.id, ((GlanceUser) profile.getSerializableExtra("input_object")).userId);
        Host.row(list, 2).performClick();
        // A friend's glance opens the conversation, with the friend's id as a plain string extra.
        assertEquals(bruno.id, Host.nextStarted(main, ConversationDetailActivity.class).getStringExtra("input_object"));
        Host.row(list, 3).performClick();
        // Both post notifications, the like and the comment, open the post's detail screen with
        // that post's id as a string.
        assertEquals(String.valueOf(annaPost.id), ((Post) Host.nextStarted(main, PostDetailActivity.class).getSerializableExtra("input_object")).postId);
        Host.row(list, 4).performClick();
        assertEquals(String.valueOf(brunoPost.id), ((Post) Host.nextStarted(main, PostDetailActivity.class).getSerializableExtra("input_object")).postId);
        // After all five taps, every notification is read.
        assertTrue(Host.settle(() -> sent.stream().allMatch(n -> n.read)));
    }

    private static int resId(android.graphics.drawable.Drawable drawable) {
        // The resource id comes from the drawable's Robolectric shadow, which records what the
        // drawable was created from.
        return shadowOf(drawable).getCreatedFromResId();
    }

    private static List<String> bold(Spanned text) {
        List<String> parts = new ArrayList<>();
        // Collects the text covered by each StyleSpan, in the order getSpans returns the spans,
        // whatever style each span applies.
        for (StyleSpan span : text.getSpans(0, text.length(), StyleSpan.class)) {
            parts.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        }
        return parts;
    }
}
