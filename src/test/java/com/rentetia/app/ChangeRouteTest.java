/*
 * Checks a route change end to end. A new user checks in at "Duca", and the start line shows M3.
 * After the check-in is backdated, the lesson card shows once and is closed. The badge then opens
 * the route list, and the first route (lines M1 and M2, one change) is picked. The backend's
 * active sequence becomes 1 and the screen shows M1 to M2. Memory-held state is then dropped and
 * the app relaunched, which must still show M1 and M2.
 */
package com.rentetia.app;

import static com.rentetia.app.CheckInTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rentetia.app.activities.guestbook.ChangeRouteActivity;
import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.app.managers.Me;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.backend.Backend;
import com.rentetia.backend.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChangeRouteTest {

    @Test
    public void changeRouteFromTheBadgeAndTheWritePostLesson() throws Exception {
        Store store = Backend.start().store();
        Store.User me = store.addUser("route.bruno@example.com", "secret1", "Bruno", "Neri", "m", "1988-04-02", 1);
        MainHostActivity main = Host.signedIn(me);
        CheckInTest.checkIn(main, "Duca");
        // Host.settle returns whether the condition became true while the app ran.
        assertTrue(Host.settle(() -> main.findViewById(R.id.changeRouteIcon).isShown()));
        assertEquals("M3", text(main, R.id.textViewStartLine));

        // the lesson card, once the check-in has run a while (the host can't move the clock the app reads: the
        // check-in is dated a minute back), shown once and closed
        Me.getInstance().lastCheckIn().whenHasDone -= 60;
        // The same wait is run twice, which gives the card a second window to appear on a later
        // progress tick.
        assertTrue(Host.settle(() -> main.findViewById(R.id.LessonCardId) != null) || Host.settle(() -> main.findViewById(R.id.LessonCardId) != null));
        main.findViewById(R.id.LessonCardCloseView).performClick();
        // The close view removes the card from its parent, so nothing with the card's id is left
        // in the tree.
        assertNull(main.findViewById(R.id.LessonCardId));
        // the next progress tick (every 10 s) does not show it again
        assertFalse(Host.settle(() -> main.findViewById(R.id.LessonCardId) != null));

        main.findViewById(R.id.changeRouteIcon).performClick();
        // Host.nextStarted gives the intent the main screen started, and Robolectric builds and
        // sets up the route screen from it.
        ChangeRouteActivity change = Robolectric.buildActivity(ChangeRouteActivity.class,
                Host.nextStarted(main, ChangeRouteActivity.class)).setup().get();
        ListView routes = CheckInTest.first(change.findViewById(android.R.id.content), ListView.class);
        // Two route options are expected; the first one is checked and chosen.
        assertTrue(Host.settle(() -> routes.getChildCount() == 2));
        View first = routes.getChildAt(0);
        assertEquals("Lines: M1, M2", ((TextView) first.findViewById(R.id.usedLinesTextView)).getText().toString());
        assertEquals("1 change", ((TextView) first.findViewById(R.id.labelCheckinTextView)).getText().toString());
        first.findViewById(R.id.selectRouteButton).performClick();
        // Choosing a route finishes the route screen; then the backend and the main screen must
        // both show the new route.
        assertTrue(Host.settle(change::isFinishing));
        assertEquals(1, store.activeCheckin(me).activeSequence);
        assertTrue(Host.settle(() -> "M1".equals(text(main, R.id.textViewStartLine))));
        assertEquals("M2", text(main, R.id.textViewEndLine));

        // a restart: the process's memory is gone, the app's stored data stays
        ApplicationContext.cgpool().unload(null);
        // The launcher screen starts again and forwards to the main screen, which must rebuild the
        // route from stored data.
        Activity start = Host.launch();
        MainHostActivity again = Robolectric.buildActivity(MainHostActivity.class, Host.nextStarted(start, MainHostActivity.class)).setup().get();
        // Waits until the main content is shown before reading the lines.
        assertTrue(Host.settle(() -> again.findViewById(R.id.relativeMainContent) != null && again.findViewById(R.id.relativeMainContent).isShown()));
        assertEquals("M1", text(again, R.id.textViewStartLine));
        assertEquals("M2", text(again, R.id.textViewEndLine));
    }
}
