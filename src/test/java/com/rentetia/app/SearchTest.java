/*
 * Walks the search tab's five questions with one user signed in, then checks the search the
 * backend stored, its parameters and which checked-in users it matched and notified. The users'
 * check-ins are set up so that only one of them fits every answer. Each step goes through
 * assertTitle, which reads the question from the list's first row, and pick, which taps an option
 * after checking its label. The test ends by leaving the search from the completed view and by
 * relaunching the app with a search left half done.
 */
package com.rentetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.rentetia.app.activities.discover.DiscoverActivity;
import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.backend.Backend;
import com.rentetia.backend.Store;
import com.rentetia.backend.Store.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** The search tab (tab 2): five steps, then search.insert, whose matches hear of it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreenTest.ViewToast.class)
public class SearchTest {

    /**
     * Check-in endpoints: DUOMO to CENTRALE is one route, and CAIROLI to DUOMO is another.
     */
    private static final String DUOMO = "9.1899|45.4641", CENTRALE = "9.2030|45.4847", CAIROLI = "9.1818|45.4684";

    @Test
    public void fiveStepsSendTheSearchAndTheMatchedUserHearsOfIt() throws Exception {
        Store store = Backend.start().store();
        User anna = store.addUser("anna.s@example.com", "pw", "Anna", "Alba", "f", "1990-01-01", 1);
        User bruno = store.addUser("bruno.s@example.com", "pw", "Bruno", "Bassi", "m", "2000-03-01", 1);
        User carlo = store.addUser("carlo.s@example.com", "pw", "Carlo", "Conti", "m", "2000-03-01", 1);
        User dora = store.addUser("dora.s@example.com", "pw", "Dora", "Dini", "f", "2000-03-01", 1);
        User enzo = store.addUser("enzo.s@example.com", "pw", "Enzo", "Esposito", "m", "2000-03-01", 1);
        User fabio = store.addUser("fabio.s@example.com", "pw", "Fabio", "Fumagalli", "m", "1960-03-01", 1);
        // Each other user differs from bruno in one respect: carlo never checks in, dora is a
        // woman, enzo rides the other route, and fabio was born in 1960.
        checkIn(bruno, DUOMO, CENTRALE); // M3, a metro
        checkIn(dora, DUOMO, CENTRALE);
        checkIn(enzo, CAIROLI, DUOMO); // T14, a tram
        checkIn(fabio, DUOMO, CENTRALE);

        MainHostActivity main = Host.signedIn(anna);
        main.getActionBar().getTabAt(MainHostActivity.TAB_SEARCH).select();
        // The tag follows the "android:switcher:<pager id>:<position>" form that
        // FragmentPagerAdapter gives its page fragments.
        ViewGroup page = (ViewGroup) main.getFragmentManager()
                .findFragmentByTag("android:switcher:" + main.viewPager.getId() + ":" + MainHostActivity.TAB_SEARCH).getView();
        // The question list is the second child of the page's first child.
        ListView list = (ListView) ((ViewGroup) page.getChildAt(0)).getChildAt(1);
        assertTitle(list, "Who are you looking for?");
        pick(list, 2, "A man");
        assertTitle(list, "What colour was his hair?");
        pick(list, 6, "Other");
        assertTitle(list, "How old was he?");
        // A full down/up back key pair steps the search back one question, so the hair colour must
        // be picked again.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTitle(list, "What colour was his hair?");
        pick(list, 6, "Other");
        assertTitle(list, "How old was he?");
        pick(list, 2, "20 to 30");
        assertTitle(list, "When did you see him?");
        pick(list, 1, "Today");
        assertTitle(list, "Where did you see him?");
        pick(list, 3, "Metro");

        View completed = main.findViewById(R.id.search_result_text_view);
        assertTrue(Host.settle(completed::isShown));
        assertEquals("Search sent", ((TextView) completed).getText().toString());
        Store.Search search = store.searches().get(0);
        assertEquals(anna.id, search.userId);
        // Worked trace: the picks "A man", "Other", "20 to 30", "Today" and "Metro" are stored as
        // sex 1, hair_color 10, age_range 5, date_offset 0 and network subtrain.
        assertEquals(Map.of("sex", "1", "hair_color", "10", "age_range", "5", "date_offset", "0", "network", "subtrain"), search.params);
        assertEquals(List.of(bruno.id), search.matches);
        Store.Notification heard = store.notificationsOf(bruno).get(0);
        // Only the matched user receives a type 2 notification fired by the searcher; the loop
        // below checks that no other user got one.
        assertEquals(2, heard.type);
        assertEquals(anna.id, heard.userFired);
        for (User other : List.of(carlo, dora, enzo, fabio)) {
            assertTrue(store.notificationsOf(other).stream().noneMatch(n -> n.type == 2));
        }

        // "people around" opens Discover and leaves the search on its first step
        View nearby = ((ViewGroup) completed.getParent()).getChildAt(4);
        assertEquals("People around", ((TextView) nearby).getText().toString());
        nearby.performClick();
        Host.nextStarted(main, DiscoverActivity.class);
        assertTrue(list.isShown());
        assertTitle(list, "Who are you looking for?");

        // a search left on its second step is not asked about back on the next launch's main screen
        pick(list, 2, "A man");
        assertTitle(list, "What colour was his hair?");
        MainHostActivity relaunched = Host.signedIn(anna);
        relaunched.onBackPressed();
        // Back on the relaunched main screen shows the close-app confirmation instead of stepping
        // the search back.
        assertEquals(relaunched.getString(R.string.confirmCloseApp), ShadowToast.getTextOfLatestToast());
    }

    private static void checkIn(User user, String start, String end) throws Exception {
        Host.act(user, "checkin.insert?checkin={\"start\":\"" + start + "\",\"end\":\"" + end + "\",\"privacy\":\"0\"},skipwalk=1");
    }

    private static void assertTitle(ListView list, String expected) throws InterruptedException {
        // Scrolling to the top puts the question row at child 0, because the list reuses child
        // views.
        list.setSelection(0);
        // The settle result is not asserted, so the assertEquals below can report the actual title
        // when they differ.
        Host.settle(() -> list.getChildCount() > 0 && list.getFirstVisiblePosition() == 0
                && expected.equals(((TextView) list.getChildAt(0).findViewById(R.id.search_row_label_tv)).getText().toString()));
        assertEquals(expected, ((TextView) list.getChildAt(0).findViewById(R.id.search_row_label_tv)).getText().toString());
    }

    /** A tap on the option at that position, which must read label. */
    private static void pick(ListView list, int position, String label) throws InterruptedException {
        View row = Host.row(list, position);
        // The label check makes a wrong position fail here rather than on the next question.
        assertEquals(label, ((TextView) row.findViewById(R.id.search_row_label_tv)).getText().toString());
        // performItemClick reaches the list's OnItemClickListener, just as a tap on the row would.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }
}
