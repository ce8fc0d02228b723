/*
 * Robolectric tests that drive password recovery through the app's screens against the in-process
 * backend store. A sign-in form opens the recovery screen, an address is sent, and the temporary
 * password is read back from the newest mail in the backend's outbox. openRecovery and askRecovery
 * are the shared steps and temporaryPassword does the mail reading. The assertions read fields of
 * the same Store.User objects that addUser returned, so they rely on the store updating those
 * objects in place.
 */
package com.rentetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.rentetia.app.activities.authentication.AuthenticationActivity;
import com.rentetia.app.activities.authentication.PasswordRecoveryActivity;
import com.rentetia.app.activities.authentication.PasswordRenewalActivity;
import com.rentetia.app.activities.authentication.SignInActivity;
import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.backend.Backend;
import com.rentetia.backend.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    /**
     * Opens the sign-in form from the given activity, taps its recovery link, and returns the
     * recovery screen that the tap starts.
     */
    private static PasswordRecoveryActivity openRecovery(Activity start) throws Exception {
        SignInActivity form = SignInTest.openForm(start);
        form.findViewById(R.id.passwordRecovery).performClick();
        return Host.next(PasswordRecoveryActivity.class);
    }

    /**
     * Fills the address field and taps send without waiting, so callers settle or read the toast
     * afterwards.
     */
    private static void askRecovery(PasswordRecoveryActivity recovery, String mail) {
        ((EditText) recovery.findViewById(R.id.mailToRecover)).setText(mail);
        recovery.findViewById(R.id.newPasswordBtn).performClick();
    }

    /** The temporary password of the last mail to the address: the mail's last line. */
    private static String temporaryPassword(String to) {
        // The newest mail is taken to be the last one in the outbox; an empty outbox makes get(-1)
        // throw.
        List<Store.Mail> outbox = Backend.start().store().outbox();
        Store.Mail mail = outbox.get(outbox.size() - 1);
        // Checks the addressee, so a newer mail to someone else fails here instead of yielding the
        // wrong password.
        assertEquals(to, mail.to);
        // Trimming first drops a trailing newline, so the last element is the password line:
        // "Hi\nYour password:\nabc123\n" gives "abc123".
        String[] lines = mail.body.trim().split("\n");
        return lines[lines.length - 1];
    }

    @Test
    public void aForgottenPasswordIsMailedAsATemporaryOne() throws Exception {
        // Arguments are the address, password, names, sex, birth date and city id 1.
        Store.User piero = Backend.start().store().addUser("piero.recover@example.com", "forgotten-1", "Piero", "Sala", "m",
                "1979-05-05", 1);
        PasswordRecoveryActivity recovery = openRecovery(Host.launch());

        askRecovery(recovery, "piero.recover@example.com");

        assertTrue(Host.settle(recovery::isFinishing));
        assertEquals(recovery.getString(R.string.PASSWORD_CHANGE_ALERT_RECOVER_OK_TEXT), Host.toast());
        // The store keeps the temporary password as Store.sha1 of the mailed text, so hashing the
        // mail's last line must give the stored value.
        assertEquals(Store.sha1(temporaryPassword("piero.recover@example.com")), piero.tempPassword);
    }

    @Test
    public void anInvalidOrEmptyMailIsRefused() throws Exception {
        // The outbox is shared by every test, so the count taken before is compared at the end to
        // prove that no mail went out.
        int mails = Backend.start().store().outbox().size();
        PasswordRecoveryActivity recovery = openRecovery(Host.launch());

        // An address without '@' and an empty field fail different checks and get different
        // messages.
        askRecovery(recovery, "nobody.example.com");
        assertEquals(recovery.getString(R.string.REGISTRATION_ALERT_MAIL_INVALID_TEXT), Host.toast());
        askRecovery(recovery, "");
        assertEquals(recovery.getString(R.string.REGISTRATION_ALERT_FILL_FIELDS_TEXT), Host.toast());
        assertFalse(recovery.isFinishing());
        assertEquals(mails, Backend.start().store().outbox().size());
    }

    @Test
    public void theTemporaryPasswordLeadsToChoosingANewOne() throws Exception {
        Store.User rita = Backend.start().store().addUser("rita.renew@example.com", "old-password", "Rita", "Longo", "f",
                "1995-12-01", 1);
        Activity start = Host.launch();
        Host.locate(45.4642, 9.1900);
        SignInActivity form = SignInTest.openForm(start);
        form.findViewById(R.id.passwordRecovery).performClick();
        PasswordRecoveryActivity recovery = Host.next(PasswordRecoveryActivity.class);
        askRecovery(recovery, "rita.renew@example.com");
        assertTrue(Host.settle(recovery::isFinishing));
        // Signs in with the mailed temporary password, not the old one.
        SignInTest.submit(form, "rita.renew@example.com", temporaryPassword("rita.renew@example.com"));
        assertTrue(Host.settle(form::isFinishing));
        // Hands the form's result back to the first activity, which then opens the renewal screen.
        Host.returnResult(form, start);
        PasswordRenewalActivity renewal = Host.next(PasswordRenewalActivity.class);

        ((EditText) renewal.findViewById(R.id.newPassword)).setText("brand-new-pw");
        ((EditText) renewal.findViewById(R.id.repeatNewPassword)).setText("brand-new-px");
        // The repeat field differs ("pw" against "px"), so the change is refused with the matching
        // message.
        renewal.findViewById(R.id.changePasswordBtn).performClick();
        assertEquals(renewal.getString(R.string.PASSWORD_CHANGE_ALERT_PENDING_PASSWORD_MATCHING_TEXT), Host.toast());
        ((EditText) renewal.findViewById(R.id.repeatNewPassword)).setText("brand-new-pw");
        renewal.findViewById(R.id.changePasswordBtn).performClick();

        // After the change the app passes through authentication to the main screen before the
        // stored user is checked.
        Host.next(AuthenticationActivity.class);
        Host.next(MainHostActivity.class);
        // The new password is stored hashed, the temporary one is cleared and the reset flag is
        // off.
        assertEquals(Store.sha1("brand-new-pw"), rita.password);
        assertNull(rita.tempPassword);
        assertFalse(rita.passwordResetPending);
    }
}
