/*
 * Opens the new-post screen when no check-in exists and uses its check-in panel to choose a
 * destination. The test then checks that the panel gives way to that place's transit lines and
 * that the backend stored a check-in that isn't public. The destination search and the view-text
 * helper come from CheckInTest.
 */
package com.rentetia.app;

import static com.rentetia.app.CheckInTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentetia.app.activities.guestbook.NewPostActivity;
import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.backend.Backend;
import com.rentetia.backend.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewPostCheckInTest {

    @Test
    public void checkInFromTheNewPostScreen() throws Exception {
        Store store = Backend.start().store();
        Store.User me = store.addUser("newpost.carla@example.com", "secret1", "Carla", "Bianchi", "f", "1995-09-12", 1);
        MainHostActivity main = Host.signedIn(me);
        // The new-post button is added to the bar after sign-in, so it can be null at first.
        assertTrue(Host.settle(() -> main.findViewById(R.id.barBtnButtonNewPost) != null));
        main.findViewById(R.id.barBtnButtonNewPost).performClick();
        NewPostActivity newPost = Robolectric.buildActivity(NewPostActivity.class, Host.nextStarted(main, NewPostActivity.class)).setup().get();
        assertTrue(newPost.findViewById(R.id.checkinWrapperFrameLayout).isShown());
        // With no check-in, the screen asks for one before a post can be published.
        assertEquals(main.getString(R.string.NEW_POST_LABEL_DO_CHECKIN_TO_PUBLISH_POST), text(newPost, R.id.checkinTextView));

        newPost.findViewById(R.id.checkinWrapperFrameLayout).performClick();
        CheckInTest.chooseDestination(newPost, "Duca");
        // Once the check-in completes, the panel's text becomes the full address of the chosen
        // place.
        assertTrue(Host.settle(() -> text(newPost, R.id.checkinTextView).equals("Piazza Duca d'Aosta, Milano, MI, Italy")));
        LinearLayout lines = newPost.findViewById(R.id.postLines);
        assertTrue(Host.settle(() -> lines.getChildCount() > 0));
        // In each line row, the first child holds the line name.
        assertEquals("M3", ((TextView) ((LinearLayout) lines.getChildAt(0)).getChildAt(0)).getText().toString());
        assertTrue(newPost.findViewById(R.id.linesRelativeLayout).isShown());
        assertEquals(View.GONE, newPost.findViewById(R.id.checkinWrapperFrameLayout).getVisibility());

        Store.Checkin stored = store.activeCheckin(me);
        // The stored end latitude is compared within a tolerance of 1e-6.
        assertEquals(45.4851, stored.endLat, 1e-6);
        // A check-in made from this screen is stored as not public.
        assertTrue(!stored.isPublic);
    }
}
