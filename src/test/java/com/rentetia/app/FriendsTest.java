/*
 * Follows the friends screen through one session. The list loads the user's two friends, and a
 * friendship added in the store shows after a pull-to-refresh. The search field filters by name,
 * and a long press removes a friend in both directions in the store. Saving state and rebuilding
 * the activity keeps the list. pullToRefresh plays the gesture and draws the spinner's frames, and
 * names turns the visible rows into one string that each step compares.
 */
package com.rentetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rentetia.app.activities.friends.FriendsActivity;
import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.backend.Backend;
import com.rentetia.backend.Store;
import com.rentetia.backend.Store.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    @Test
    public void friendsListRefreshFilterAndDelete() throws Exception {
        Store store = Backend.start().store();
        // All users get the first seeded city, so they share one city.
        int city = store.seed.cities.get(0).id;
        User me = store.addUser("friends.me@test.it", "password1", "Paola", "Neri", "f", "1990-01-01", city);
        User anna = store.addUser("friends.anna@test.it", "password1", "Anna", "Rossi", "f", "1991-01-01", city);
        User marco = store.addUser("friends.marco@test.it", "password1", "Marco", "Bianchi", "m", "1989-01-01", city);
        store.makeFriends(me, anna);
        store.makeFriends(me, marco);
        MainHostActivity main = Host.signedIn(me);

        shadowOf(main).clickMenuItem(R.id.menu_friends);
        // The controller is kept so that the screen's state can be saved and the screen destroyed
        // at the end.
        ActivityController<FriendsActivity> controller = Robolectric.buildActivity(FriendsActivity.class,
                Host.nextStarted(main, FriendsActivity.class)).setup();
        FriendsActivity friends = controller.get();
        ListView list = friends.findViewById(R.id.friendsListView);
        // names ends each row with a semicolon, so two friends read as Anna Rossi;Marco Bianchi;
        // in list order.
        assertTrue(Host.settle(() -> names(list).equals("Anna Rossi;Marco Bianchi;")));

        // a friendship made elsewhere shows after pulling the list down
        User luca = store.addUser("friends.luca@test.it", "password1", "Luca", "Verdi", "m", "1988-01-01", city);
        store.makeFriends(me, luca);
        pullToRefresh(friends.findViewById(R.id.swipe_container));
        assertTrue(Host.settle(() -> names(list).equals("Anna Rossi;Marco Bianchi;Luca Verdi;")));

        // the search lens opens the search field; typing filters by name
        View bar = friends.getActionBar().getCustomView();
        bar.findViewById(R.id.imgActionCall).performClick();
        TextView query = bar.findViewById(R.id.textQuery);
        assertTrue(query.isShown());
        // VER matches Luca Verdi although the name is written Verdi, so the filter ignores case.
        query.setText("VER");
        assertTrue(Host.settle(() -> names(list).equals("Luca Verdi;")));

        // a long press offers the removal; it is gone here and on the server, for both
        list.getChildAt(0).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 of the long-press menu is the removal.
        shadowOf(dialog).clickOnItem(0);
        assertTrue(Host.settle(() -> names(list).equals("Anna Rossi;Marco Bianchi;")));
        assertFalse(store.areFriends(me, luca));
        assertFalse(store.areFriends(luca, me));

        // turning the device recreates the screen from its saved state, with its list
        query.setText("");
        Bundle state = new Bundle();
        // State is saved before pause, stop and destroy, then passed to setup on the new
        // controller, as a rotation would.
        controller.saveInstanceState(state).pause().stop().destroy();
        ListView recreated = Robolectric.buildActivity(FriendsActivity.class, friends.getIntent()).setup(state).get()
                .findViewById(R.id.friendsListView);
        assertTrue(Host.settle(() -> names(recreated).equals("Anna Rossi;Marco Bianchi;")));
    }

    /**
     * A finger pulls the list down from its top and lets go; then the two frames Android's renderer draws of the
     * spinner's animation (its end tells the layout to refresh). Robolectric draws no frames, so the test does.
     */
    private static void pullToRefresh(ViewGroup layout) throws Exception {
        // Every event shares the down time t, and event times grow with the finger's y.
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        // The finger moves from y 60 to 800 in steps of 20, which is 38 moves, far past the
        // distance a pull needs.
        for (int y = 60; y <= 800; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        // The finger lifts at y 800.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 100, 800, 0));
        // drawChild is protected, so reflection lets the test draw the spinner at chosen times.
        Method drawChild = ViewGroup.class.getDeclaredMethod("drawChild", Canvas.class, View.class, long.class);
        drawChild.setAccessible(true);
        // The canvas takes the layout's own size.
        Canvas canvas = new Canvas(Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888));
        // The layout's child at index 1 is taken as the spinner.
        View spinner = layout.getChildAt(1);
        // Each frame time comes after the release at t plus 900, and the frames are a second
        // apart.
        for (long frame : new long[] {t + 1000, t + 2000, t + 3000}) {
            drawChild.invoke(layout, canvas, spinner, frame);
        }
    }

    /** The names the list shows. */
    private static String names(ListView list) {
        // An empty list gives an empty string, and each row adds its name and a semicolon.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            sb.append(((TextView) list.getChildAt(i).findViewById(R.id.friendName)).getText()).append(';');
        }
        return sb.toString();
    }
}
