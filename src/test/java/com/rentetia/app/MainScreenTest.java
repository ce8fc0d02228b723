/*
 * Drives the main screen of one signed-in user: switching tabs by swipe, tap and back key, the
 * activities tab's unread counter, the exit confirmation toast, the progress overlay, the return
 * to the main screen and the overflow menu's three destinations. A Robolectric shadow of Toast
 * gives each text toast a TextView, so app code that reads or changes the toast's view works as it
 * would on a device. The store and the signed-in user are static and shared by both tests; each
 * test creates any other users it needs.
 */
package com.rentetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.rentetia.app.activities.friends.FriendsActivity;
import com.rentetia.app.activities.generic.SpinnerManager;
import com.rentetia.app.activities.friends.ProfileActivity;
import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.app.activities.settings.SettingsActivity;
import com.rentetia.app.models.GlanceUser;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.backend.Backend;
import com.rentetia.backend.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** The main screen of one signed-in user: tabs, counters, overflow menu, back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreenTest.ViewToast.class)
public class MainScreenTest {

    /** Text toasts with their view, as the manifest's target SDK (below 30) gets them on devices. */
    @Implements(Toast.class)
    public static class ViewToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, int resId, int duration) {
            // The resource-id overload resolves the string and delegates to the CharSequence
            // overload, so both paths get a view attached.
            return makeText(context, context.getString(resId), duration);
        }

        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // ShadowToast's own factory records the toast for getTextOfLatestToast; the view is
            // only added on top of that.
            Toast toast = ShadowToast.makeText(context, text, duration);
            TextView view = new TextView(context);
            view.setText(text);
            toast.setView(view);
            return toast;
        }
    }

    /**
     * Static fields are set when the class is initialised, so the backend is running and the user
     * exists before either test signs in.
     */
    private static final Store STORE = Backend.start().store();
    private static final Store.User ME = STORE.addUser("main@example.com", "secret1", "Anna", "Rossi", "f", "1990-04-01", 1);

    @Test
    public void tabsFollowTapsAndSwipesAndCountUnread() throws Exception {
        Store.User other = STORE.addUser("glancer@example.com", "secret2", "Bruno", "Verdi", "m", "1988-04-01", 1);
        // The glance is sent before sign-in, so the activities tab starts with exactly one unread
        // item.
        Host.act(other, "request.sendglance?user_id=" + ME.id);
        MainHostActivity main = Host.signedIn(ME);
        ActionBar bar = main.getActionBar();
        ViewPager pager = main.viewPager;
        TextView unread = bar.getTabAt(MainHostActivity.TAB_ACTIVITIES).getCustomView().findViewById(R.id.tv_tab_title);
        // The counter shows only after the notifications have loaded, hence the wait.
        assertTrue(Host.settle(() -> unread.isShown()));
        assertEquals("1", unread.getText().toString());

        // A -1 swipe moves the pager one page forward; the action bar's selected tab must follow
        // the pager, not just the page.
        swipe(pager, -1);
        assertEquals(MainHostActivity.TAB_SEARCH, pager.getCurrentItem());
        assertEquals(MainHostActivity.TAB_SEARCH, bar.getSelectedNavigationIndex());
        // The tab views are two parents above each tab's custom view, and the tab strip's child
        // index equals the tab position.
        ViewGroup tabs = (ViewGroup) bar.getTabAt(MainHostActivity.TAB_ACTIVITIES).getCustomView().getParent().getParent();
        tabs.getChildAt(MainHostActivity.TAB_ACTIVITIES).performClick();
        assertEquals(MainHostActivity.TAB_ACTIVITIES, pager.getCurrentItem());
        // Opening the activities tab hides its unread counter.
        assertEquals(View.GONE, unread.getVisibility());
        tabs.getChildAt(MainHostActivity.TAB_MESSAGE).performClick();
        assertEquals(MainHostActivity.TAB_MESSAGE, pager.getCurrentItem());
        assertEquals(MainHostActivity.TAB_MESSAGE, bar.getSelectedNavigationIndex());

        // From the messages tab, back first returns to TAB_GUESTBOOK; only the second back, made
        // on that tab, shows the close confirmation instead of leaving.
        main.onBackPressed();
        assertEquals(MainHostActivity.TAB_GUESTBOOK, pager.getCurrentItem());
        assertEquals(MainHostActivity.TAB_GUESTBOOK, bar.getSelectedNavigationIndex());
        main.onBackPressed();
        assertEquals(main.getString(R.string.confirmCloseApp), ShadowToast.getTextOfLatestToast());

        // a second spinner driver on the screen drives the overlay already there
        new SpinnerManager(main).startSpinnigProgress();
        assertTrue(Host.settle(() -> main.findViewById(R.id.progressLayout).isShown()));
        // going to the main screen while one exists brings that one forward
        ApplicationContext.goToMainActivity(main);
        // The flag is tested with a bitwise AND because the same intent may carry other flags.
        assertTrue((shadowOf(main).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    @Test
    public void overflowMenuOpensSettingsFriendsAndOwnProfile() throws Exception {
        MainHostActivity main = Host.signedIn(ME);
        // Each menu item starts its own screen from the same main activity, and Host.next takes
        // them in the order they were started.
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Host.next(SettingsActivity.class);
        shadowOf(main).clickMenuItem(R.id.menu_friends);
        Host.next(FriendsActivity.class);
        shadowOf(main).clickMenuItem(R.id.menu_profile);
        ProfileActivity profile = Host.next(ProfileActivity.class);
        // The profile fills in after loading, so the full name is waited for.
        assertTrue(Host.settle(() -> SettingsTest.shows(profile.getWindow().getDecorView(), "Anna Rossi")));
        // The own-profile screen receives the signed-in user as a serialized GlanceUser under the
        // input_object key.
        assertEquals(ME.id, ((GlanceUser) profile.getIntent().getSerializableExtra(main.getString(R.string.input_object))).userId);
    }

    /** A finger drag across most of the resting pager, through ViewPager's own drag simulation (-1: to the next page). */
    private static void swipe(ViewPager pager, int direction) {
        pager.beginFakeDrag();
        // The drag covers 80% of the pager width: with direction -1 it moves by -0.8 times the
        // width, which endFakeDrag settles on the adjacent page.
        pager.fakeDragBy(direction * pager.getWidth() * 0.8f);
        pager.endFakeDrag();
    }
}
