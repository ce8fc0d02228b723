/*
 * Signs a seeded user in, logs out from the settings screen, and checks four things: the app
 * returns to the sign-in panel, no current user is left, no second request queue is started, and
 * the same account can sign in again. Queues are counted as live Volley cache dispatcher threads,
 * once before the logout click and once after.
 */
package com.rentetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.android.volley.CacheDispatcher;
import com.rentetia.app.activities.authentication.AuthenticationActivity;
import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.app.activities.settings.SettingsActivity;
import com.rentetia.app.managers.Me;
import com.rentetia.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void logOutReturnsToTheSignPanelAndSigningInAgainWorks() throws Exception {
        // The account is seeded before the app launches, so the sign-in form below finds it on the
        // backend.
        Backend.start().store().addUser("elena.logout@example.com", "see-you-soon", "Elena", "Ferri", "f", "1987-07-07", 1);
        Activity start = Host.launch();
        Host.locate(45.4642, 9.1900);
        MainHostActivity main = SignInTest.signIn(start, "elena.logout@example.com", "see-you-soon");

        shadowOf(main).clickMenuItem(R.id.menu_settings);
        SettingsActivity settings = Host.next(SettingsActivity.class);
        // The count is taken after settings has opened and just before the click, so only a queue
        // started by the logout itself could change it.
        long queues = requestQueues();
        settings.findViewById(R.id.logoutLayout).performClick();

        Activity again = Host.next(AuthenticationActivity.class);
        // the old session's requests are cancelled in the app's own queue: no other queue is started
        assertEquals(queues, requestQueues());
        assertTrue(settings.isFinishing());
        View panel = again.findViewById(R.id.relativeSignPanel);
        // The panel's visibility can change after the new activity starts, so the check waits
        // through Host.settle instead of reading it once.
        assertTrue(Host.settle(() -> panel.getVisibility() == View.VISIBLE));
        // Logout clears the cached user in Me; signing in again must fill it, which the name check
        // below confirms.
        assertNull(Me.getInstance().current());
        MainHostActivity back = SignInTest.signIn(again, "elena.logout@example.com", "see-you-soon");
        assertEquals("Elena", Me.getInstance().current().name);
        // The reopened main screen must stay alive, not be finished right after sign-in.
        assertTrue(!back.isFinishing());
    }

    /** The request queues running: each has one cache dispatcher thread until it is stopped. */
    static long requestQueues() {
        // Each started Volley RequestQueue runs one CacheDispatcher thread, so counting threads of
        // that class counts queues; for example, 1 before logout and still 1 after means the
        // logout reused the app's queue.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof CacheDispatcher).count();
    }
}
