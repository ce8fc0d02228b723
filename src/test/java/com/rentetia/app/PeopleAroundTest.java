package com.rentetia.app;

import static com.rentetia.app.CheckInTest.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rentetia.app.activities.guestbook.PeopleAroundListActivity;
import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.backend.Backend;
import com.rentetia.backend.Store;
import com.solberia.lib.widgets.images.SingleSlideView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PeopleAroundTest {

    private static final String DUOMO_TO_CENTRALE = "checkin.insert?checkin={\"start\":\"9.19|45.4642\",\"end\":\"9.2027|45.4851\",\"privacy\":\"1\"}";

    /** Whether, within 6 s of the clock (the badge's slides stay 3 s and move in 2 s), shown is visible and hidden is not. */
    private static boolean aloneWithin(View shown, View hidden) {
        for (int i = 0; i <= 60; i++) {
            if (shown.getVisibility() == View.VISIBLE && hidden.getVisibility() == View.INVISIBLE) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return false;
    }

    @Test
    public void peopleOnTheSameLinesAndAGlance() throws Exception {
        Store store = Backend.start().store();
        Store.User me = store.addUser("around.gina@example.com", "secret1", "Gina", "Conti", "f", "1992-03-03", 1);
        Store.User dario = store.addUser("around.dario@example.com", "secret1", "Dario", "Fo", "m", "1990-05-05", 1);
        Store.User elena = store.addUser("around.elena@example.com", "secret1", "Elena", "Galli", "f", "1991-06-06", 1);
        Store.User fabio = store.addUser("around.fabio@example.com", "secret1", "Fabio", "Lodi", "m", "1989-07-07", 1);
        addUsers(store, "around", 12);
        Host.act(dario, DUOMO_TO_CENTRALE);
        Host.act(elena, DUOMO_TO_CENTRALE);
        Host.act(fabio, "checkin.insert?checkin={\"start\":\"9.1755|45.4683\",\"end\":\"9.1818|45.4684\",\"privacy\":\"1\"}");
        MainHostActivity main = Host.signedIn(me);
        CheckInTest.checkIn(main, "Duca");

        TextView counter = main.findViewById(R.id.peopleAroundCounterTv);
        assertTrue(Host.settle(() -> counter.isShown() && counter.getText().toString().equals("2 people around you")));
        // their pictures take turns: the one shown alone gives way to the other, which then gives way back
        SingleSlideView slides = main.findViewById(R.id.singleSlidePics);
        View a = slides.getChildAt(0), b = slides.getChildAt(1);
        assertTrue(aloneWithin(a, b) || aloneWithin(b, a));
        View first = a.getVisibility() == View.VISIBLE ? a : b, second = first == a ? b : a;
        assertTrue(aloneWithin(second, first));
        assertTrue(aloneWithin(first, second));
        main.findViewById(R.id.peopleAroundFullLayout).performClick();
        PeopleAroundListActivity around = Robolectric.buildActivity(PeopleAroundListActivity.class,
                Host.nextStarted(main, PeopleAroundListActivity.class)).setup().get();
        ListView list = first(around.findViewById(android.R.id.content), ListView.class);
        // a title, the two on my line, a title, the first page of people to discover
        assertTrue(Host.settle(() -> list.getCount() == 14 && list.getChildCount() > 3));
        assertEquals("Dario", name(list.getChildAt(1)));
        assertEquals("Elena", name(list.getChildAt(2)));

        list.getChildAt(1).findViewById(R.id.friendGlanceButton).performClick();
        assertTrue(Host.settle(() -> shadowOf(list.getChildAt(1).findViewById(R.id.friendGlanceButton).getBackground())
                .getCreatedFromResId() == R.drawable.gray_button));
        assertGlanced(store, me, dario);
        // glanced: the row's button takes no second glance
        assertFalse(list.getChildAt(1).findViewById(R.id.friendGlanceButton).hasOnClickListeners());

        list.setSelection(list.getCount() - 1);
        assertTrue(Host.settle(() -> list.getCount() == 4 + Math.min(20, candidates(store, me))));

        // back up row by row to the top: each title keeps its own text
        list.setSelection(1);
        assertTrue(Host.settle(() -> !list.isLayoutRequested() && list.getFirstVisiblePosition() == 1));
        list.scrollListBy(-30);
        assertTrue(Host.settle(() -> list.getFirstVisiblePosition() == 0));
        assertEquals(around.getString(R.string.PEOPLE_AROUND), title(list.getChildAt(0)));
        assertEquals(around.getString(R.string.PEOPLE_YOU_MAY_KNOW), title(list.getChildAt(3)));
    }

    private static String title(View row) {
        return ((TextView) ((android.view.ViewGroup) row).getChildAt(0)).getText().toString();
    }

    static void addUsers(Store store, String prefix, int n) {
        for (int i = 0; i < n; i++) {
            store.addUser(prefix + i + "@example.com", "secret1", prefix + i, "Rossi", i % 2 == 0 ? "f" : "m", "1993-01-0" + (1 + i % 9), 1);
        }
    }

    /**
     * The people of my city that usersuggested.list offers me, each once over the pages: everybody else there (no
     * friends nor requests to me yet; those I glanced at or added stay).
     */
    static int candidates(Store store, Store.User me) {
        int n = 0;
        for (Store.User u : store.users()) {
            if (u != me && u.cityId == me.cityId) n++;
        }
        return n;
    }

    /** The glance is stored as a request of mine to the other user, who gets its notification. */
    static void assertGlanced(Store store, Store.User me, Store.User other) {
        assertEquals(1, store.requests().stream().filter(r -> r.searchType == -2 && r.researching.equals(me.id) && r.wanted.equals(other.id)).count());
        assertTrue(store.notificationsOf(other).stream().anyMatch(n -> n.type == 1 && me.id.equals(n.userFired)));
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.channelFriendName)).getText().toString();
    }
}
