/*
 * Robolectric tests that drive the start screen and the sign-in form against the Store from
 * Backend.start(), covering mail-and-password sign-in, a Facebook token handed over through the
 * static AccessToken, a cancelled Facebook login, a Facebook registration with location off, and
 * refused input. The static helpers build on one another: openForm waits for the sign panel and
 * opens the form, submit fills it and clicks the access button, signInFrom passes the finished
 * form's result back to the start screen, and signIn then expects the main screen. The sign-up and
 * start tests reuse these helpers.
 */
package com.rentetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.VolleyLog;
import com.facebook.AccessToken;
import com.rentetia.app.activities.authentication.SignInActivity;
import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.app.models.Post;
import com.rentetia.backend.Backend;
import com.rentetia.backend.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /** From the launcher, with a location fix, to the sign-in form. */
    static SignInActivity openForm(Activity start) throws Exception {
        View panel = start.findViewById(R.id.relativeSignPanel);
        // Host.settle must report the panel visible before the click, so a panel that never
        // appears fails here rather than later in Host.next.
        assertTrue(Host.settle(() -> panel.getVisibility() == View.VISIBLE));
        start.findViewById(R.id.btnSignin).performClick();
        return Host.next(SignInActivity.class);
    }

    static void submit(Activity form, String mail, String password) {
        ((EditText) form.findViewById(R.id.mail)).setText(mail);
        ((EditText) form.findViewById(R.id.password)).setText(password);
        form.findViewById(R.id.accessButton).performClick();
    }

    /** Signs in through the start screen's form, whose result goes back to the start screen. */
    static void signInFrom(Activity start, String mail, String password) throws Exception {
        SignInActivity form = openForm(start);
        submit(form, mail, password);
        // The form must be finishing before its result is passed back by hand with
        // Host.returnResult; a refused sign-in leaves the form open and fails this assertion.
        assertTrue(Host.settle(form::isFinishing));
        Host.returnResult(form, start);
    }

    /** Signs in through the start screen's form and follows the app to its main screen. */
    static MainHostActivity signIn(Activity start, String mail, String password) throws Exception {
        signInFrom(start, mail, password);
        return Host.next(MainHostActivity.class);
    }

    @Test
    public void signInWithMailAndPasswordLeadsToTheMainScreen() throws Exception {
        Store store = Backend.start().store();
        // Anna is added with 2 as the last argument, yet cityId must be 1 after signing in at
        // 45.4642, 9.1900, so the sign-in replaces the stored city and position with ones derived
        // from the fix.
        Store.User anna = store.addUser("anna.signin@example.com", "tram-14-late", "Anna", "Rossi", "f", "1991-04-12", 2);
        Activity start = Host.launch();
        Host.locate(45.4642, 9.1900);

        // Volley's debug logging is switched on only around this sign-in, so the request lines
        // that the next assertion scans in ShadowLog come from it.
        VolleyLog.DEBUG = true;
        MainHostActivity main = signIn(start, "anna.signin@example.com", "tram-14-late");
        VolleyLog.DEBUG = false;
        // the password goes in the request's body, not in its URL, which is logged
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg != null && l.msg.contains("password=")));

        assertFalse(main.isFinishing());
        // The start screen finishes once it has handed over to the main screen.
        assertTrue(start.isFinishing());
        assertEquals(1, anna.cityId);
        assertEquals(45.4642, anna.lat, 1e-6);
        assertEquals(9.1900, anna.lng, 1e-6);
    }

    @Test
    public void facebookCancelledLeavesTheSignPanelUsable() throws Exception {
        // The user count before the click; a cancelled Facebook login must leave it unchanged.
        int users = Backend.start().store().users().size();
        Activity start = Host.launch();
        View panel = start.findViewById(R.id.relativeSignPanel);
        assertTrue(Host.settle(() -> panel.getVisibility() == View.VISIBLE));

        // With the stubbed SDK this click ends in onCancel, posted to the main looper, so the
        // panel can be seen hidden first and visible again only after that callback has run.
        start.findViewById(R.id.fbLoginButton).performClick();

        assertEquals(View.GONE, panel.getVisibility());
        assertTrue(Host.settle(() -> panel.getVisibility() == View.VISIBLE));
        assertEquals(users, Backend.start().store().users().size());
    }

    @Test
    public void aFacebookTokenIsExchangedAndRegistersTheUser() throws Exception {
        Store.User ezio = Backend.start().store().addUser("ezio.fb@example.com", "secret1", "Ezio", "Brera", "m", "1987-04-04", 2);
        Backend.start().store().addPost(ezio, "Monza news", "M5", "Bicocca - Monza", false);
        // A current token with an hour left (3600_000 ms) makes the launch take the Facebook path
        // without any click; the nanoTime suffix gives each run a distinct token string.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-" + System.nanoTime(), new Date(System.currentTimeMillis() + 3600_000)));
        try {
            Host.launch();
            Host.locate(45.5845, 9.2744);
            // the guestbook shown at once is the one of the city the server registered the user in
            ListView guestbook = Host.next(MainHostActivity.class).findViewById(R.id.guestbookListView);
            // At least four rows are required before position 3 is read, since reading it earlier
            // would be out of range.
            assertTrue(Host.settle(() -> guestbook.getCount() > 3));
            assertEquals("Monza news", ((Post) guestbook.getItemAtPosition(3)).text);
        } finally {
            // The token is static, so it is cleared even when an assertion fails, or it would leak
            // into later tests.
            AccessToken.setCurrentAccessToken(null);
        }
        List<Store.User> users = Backend.start().store().users();
        // Taking the last user relies on users() keeping insertion order and on the exchange
        // adding exactly one user.
        Store.User fb = users.get(users.size() - 1);
        assertEquals("facebook", fb.acquisition);
        assertTrue(fb.registered);
        assertEquals(2, fb.cityId);
        assertEquals(45.5845, fb.lat, 1e-6);
    }

    @Test
    public void aFacebookRegistrationWithTheLocationOffEndsOnTheSignPanel() throws Exception {
        AccessToken.setCurrentAccessToken(new AccessToken("fb-" + System.nanoTime(), new Date(System.currentTimeMillis() + 3600_000)));
        try {
            Activity start = Host.launch();
            Host.locationOff();
            View panel = start.findViewById(R.id.relativeSignPanel);
            assertTrue(Host.settle(() -> panel.getVisibility() == View.VISIBLE));
            assertEquals(start.getString(R.string.GENERIC_ALERT_REQUEST_ERROR_TEXT), Host.toast());
            // The failed registration itself must clear the token; the finally block below only
            // covers the case where an assertion throws first.
            assertNull(AccessToken.getCurrentAccessToken());
        } finally {
            AccessToken.setCurrentAccessToken(null);
        }
    }

    @Test
    public void aWrongPasswordBadMailOrEmptyFieldIsRefused() throws Exception {
        Backend.start().store().addUser("marco.signin@example.com", "right-one", "Marco", "Bianchi", "m", "1988-02-03", 1);
        SignInActivity form = openForm(Host.launch());

        // The three checks run in order on one form: an empty password, a mail without '@', then a
        // wrong password. The first two toasts are checked at once, while the third is only
        // awaited with Host.settle.
        submit(form, "marco.signin@example.com", "");
        assertEquals(form.getString(R.string.LOGIN_ALERT_INCOMPLETE_TITLE), Host.toast());
        submit(form, "marco.signin.example.com", "right-one");
        assertEquals(form.getString(R.string.LOGIN_ALERT_DENIED_TEXT), Host.toast());
        submit(form, "marco.signin@example.com", "wrong-one");
        assertTrue(Host.settle(() -> form.getString(R.string.LOGIN_ALERT_DENIED_TITLE).equals(Host.toast())));
        // A refused sign-in keeps the form open for another try.
        assertFalse(form.isFinishing());
    }
}
