/*
 * Checks the discover screen reached from the search tab. Eleven extra users are seeded. The test
 * then taps the search list's second row five times and taps the people-around button. The
 * discover screen's list first holds ten people, and a second copy built from the same intent must
 * load its own ten without taking the first one's. Adding the first person swaps the row's button
 * icon, drops its listener and records a glance in the store. Scrolling to the end grows the list
 * to twenty or to the number of candidates, whichever is smaller.
 */
package com.rentetia.app;

import static com.rentetia.app.CheckInTest.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.rentetia.app.activities.discover.DiscoverActivity;
import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.app.activities.search.SearchFragment;
import com.rentetia.backend.Backend;
import com.rentetia.backend.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

    @Test
    public void discoverFromTheSearchTabAndGlance() throws Exception {
        Store store = Backend.start().store();
        Store.User me = store.addUser("discover.ugo@example.com", "secret1", "Ugo", "Pini", "m", "1985-11-11", 1);
        PeopleAroundTest.addUsers(store, "discover", 11);
        MainHostActivity main = Host.signedIn(me);
        main.getActionBar().getTabAt(MainHostActivity.TAB_SEARCH).select();
        // The SearchFragment's view is found among the activity's fragments; it stays null if
        // there is none.
        View search = null;
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (f instanceof SearchFragment) search = f.getView();
        }
        ListView steps = first(search, ListView.class);
        for (int step = 0; step < 5; step++) {
            // Each tap waits until the list shows more than one row, so row 1 exists before it is
            // clicked.
            assertTrue(Host.settle(() -> steps.isShown() && steps.getChildCount() > 1));
            shadowOf(steps).performItemClick(1);
        }
        Button nearby = button(search, main.getString(R.string.PEOPLE_AROUND));
        assertTrue(Host.settle(nearby::isShown));
        nearby.performClick();

        // The button's intent is built into DiscoverActivity by hand, since Robolectric does not
        // start it.
        Intent asked = Host.nextStarted(main, DiscoverActivity.class);
        DiscoverActivity discover = Robolectric.buildActivity(DiscoverActivity.class, asked).setup().get();
        ListView people = first(discover.findViewById(android.R.id.content), ListView.class);
        assertTrue(Host.settle(() -> people.getCount() == 10 && people.getChildCount() > 0));
        // another copy of the screen, opened meanwhile, leaves this one's list to this one
        ListView other = first(Robolectric.buildActivity(DiscoverActivity.class, asked).setup().get()
                .findViewById(android.R.id.content), ListView.class);
        assertTrue(Host.settle(() -> other.getCount() == 10 && other.getChildCount() > 0));
        View row = people.getChildAt(0);
        // target is the store user whose name matches the first row's name; if several users share
        // that name, the last one wins.
        Store.User target = null;
        for (Store.User u : store.users()) {
            if (u.name.equals(((TextView) row.findViewById(R.id.discovered_name_textview)).getText().toString())) target = u;
        }
        row.findViewById(R.id.discovered_add_image_button).performClick();
        // A button with no click listener left shows the same person cannot be added twice.
        assertTrue(Host.settle(() -> !people.getChildAt(0).findViewById(R.id.discovered_add_image_button).hasOnClickListeners()));
        assertEquals(R.drawable.discovered_added_icon,
                shadowOf(people.getChildAt(0).findViewById(R.id.discovered_add_image_button).getBackground()).getCreatedFromResId());
        // PeopleAroundTest.assertGlanced checks that the store recorded the glance from me at
        // target.
        PeopleAroundTest.assertGlanced(store, me, target);

        // Selecting the last row scrolls to the end, which asks for more people.
        people.setSelection(people.getCount() - 1);
        assertTrue(Host.settle(() -> people.getCount() == Math.min(20, PeopleAroundTest.candidates(store, me))));
    }

    /**
     * Depth-first search for a Button whose text equals the given string exactly; returns null
     * when none matches.
     */
    private static Button button(View root, String text) {
        if (root instanceof Button && ((Button) root).getText().toString().equals(text)) return (Button) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            Button found = button(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
