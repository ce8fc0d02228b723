/*
 * Robolectric tests of the sign-up form and of account confirmation, checked against the backend's
 * Store, its outbox and its stored objects. filledForm gives a fix at the Monza coordinates, opens
 * the form from the start screen, attaches a profile picture through the shadowed gallery and crop
 * intents, and fills the text fields; pickBirthday drives the date picker. The tests then check
 * the stored user, the confirmation mail whose link is opened over HTTP, the uploaded image, a
 * resent mail, and the message each field check shows.
 */
package com.rentetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.rentetia.app.activities.authentication.AccountConfirmationActivity;
import com.rentetia.app.activities.authentication.AuthenticationActivity;
import com.rentetia.app.activities.authentication.SignInActivity;
import com.rentetia.app.activities.authentication.SignUpActivity;
import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.backend.Backend;
import com.rentetia.backend.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /** A real JPEG written where the camera, gallery or crop app would write it. */
    private static void writeImage(Uri where) throws Exception {
        // Any decodable image will do: a fixed 640x640 bitmap filled with one opaque colour and
        // compressed at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        // Only the Uri's path is used, so it must be a file Uri; parent folders are created so the
        // gallery subfolder or the crop output folder exists before writing.
        File file = new File(where.getPath());
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The user picks a profile picture from the gallery; the device's crop app crops it. */
    private static void pickPicture(SignUpActivity form) throws Exception {
        // Robolectric's package manager resolves nothing by default, so an activity is registered
        // for the image CROP intent and the form can find a crop app to start.
        ResolveInfo cropApp = new ResolveInfo();
        cropApp.activityInfo = new ActivityInfo();
        cropApp.activityInfo.packageName = "com.android.gallery3d";
        cropApp.activityInfo.name = "com.android.gallery3d.CropActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("com.android.camera.action.CROP").setType("image/*"), cropApp);
        form.findViewById(R.id.imageChosenView).performClick();
        // Item 1 of the picture dialog leads to the gallery pick, as the ACTION_PICK check below
        // confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity screen = shadowOf(form);
        // getNextStartedActivityForResult consumes the recorded start, so the later call returns
        // the crop intent and not the gallery one again.
        Intent gallery = screen.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        Uri picked = Uri.fromFile(new File(form.getCacheDir(), "gallery/holiday.jpg"));
        writeImage(picked);
        // The gallery result carries the picked file's Uri, and the form answers by starting a
        // crop of that same Uri.
        screen.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = screen.getNextStartedActivityForResult().intent;
        assertEquals(picked, crop.getData());
        // The cropped image is written where the crop intent's output extra points, and the crop
        // result carries no data, so the form must read the picture from that output Uri.
        writeImage((Uri) crop.getParcelableExtra("output"));
        screen.receiveResult(crop, Activity.RESULT_OK, null);
    }

    private static SignUpActivity openForm(Activity start) throws Exception {
        View panel = start.findViewById(R.id.relativeSignPanel);
        assertTrue(Host.settle(() -> panel.getVisibility() == View.VISIBLE));
        start.findViewById(R.id.signUpTextView).performClick();
        return Host.next(SignUpActivity.class);
    }

    private static void fill(SignUpActivity form, String name, String surname, String mail, String password) {
        ((EditText) form.findViewById(R.id.name)).setText(name);
        ((EditText) form.findViewById(R.id.surname)).setText(surname);
        ((EditText) form.findViewById(R.id.mail)).setText(mail);
        ((EditText) form.findViewById(R.id.password)).setText(password);
    }

    /** The form, opened in Monza, with a picture and the fields filled in. */
    private static SignUpActivity filledForm(Activity start, String name, String surname, String mail, String password)
            throws Exception {
        // The fix is set before the form opens; after sign-up the account is expected to have
        // cityId 2 for these coordinates.
        Host.locate(45.5845, 9.2744);
        SignUpActivity form = openForm(start);
        pickPicture(form);
        fill(form, name, surname, mail, password);
        return form;
    }

    private static void pickBirthday(SignUpActivity form, int year, int month, int day) throws Exception {
        form.findViewById(R.id.birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so 1990, 3, 12 means 12 April and is stored as
        // 1990-04-12.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog must be closed before the caller goes on, so the chosen date is in the field
        // before register is clicked.
        assertTrue(Host.settle(() -> !picker.isShowing()));
    }

    @Test
    public void signUpCreatesTheAccountWhichAwaitsConfirmation() throws Exception {
        Activity start = Host.launch();
        SignUpActivity form = filledForm(start, "Giulia", "Verdi", "giulia.signup@example.com", "monza-2024");
        pickBirthday(form, 1990, 3, 12);
        form.findViewById(R.id.btnFemale).performClick();
        form.findViewById(R.id.registerButton).performClick();

        // The form finishes, and its result is passed back by hand to the start screen, which then
        // opens the confirmation screen.
        assertTrue(Host.settle(form::isFinishing));
        Host.returnResult(form, start);
        AccountConfirmationActivity waiting = Host.next(AccountConfirmationActivity.class);
        Store store = Backend.start().store();
        Store.User giulia = store.userByMail("giulia.signup@example.com");
        assertEquals("Giulia Verdi", giulia.fullName());
        assertEquals("f", giulia.sex);
        assertEquals("1990-04-12", giulia.birthday);
        // The Store holds the password in the form Store.sha1 gives, not as typed.
        assertEquals(Store.sha1("monza-2024"), giulia.password);
        assertEquals(2, giulia.cityId);
        assertFalse(giulia.confirmed);
        // The newest mail is the last one in the outbox; its body must contain the link that
        // confirms the account.
        Store.Mail mail = store.outbox().get(store.outbox().size() - 1);
        assertEquals("giulia.signup@example.com", mail.to);
        assertTrue(mail.body.contains(mail.link));
        // The key joins the AWSImagesBucket string, the new user's id and mobile/img600.jpg. The
        // object is awaited with Host.settle rather than read straight after the form finishes.
        assertTrue(Host.settle(() -> Backend.start().objects().get(
                form.getString(R.string.AWSImagesBucket) + "/" + giulia.id + "/mobile/img600.jpg") != null));

        // Pressing OK before the link is opened goes back through the authentication screen to a
        // new confirmation screen; once the link has marked the user confirmed, the same press
        // leads on to the main screen.
        waiting.findViewById(R.id.okClickedBtn).performClick();
        Host.next(AuthenticationActivity.class);
        waiting = Host.next(AccountConfirmationActivity.class);
        open(mail.link);
        assertTrue(giulia.confirmed);
        waiting.findViewById(R.id.okClickedBtn).performClick();
        Host.next(AuthenticationActivity.class);
        Host.next(MainHostActivity.class);
    }

    @Test
    public void aBirthdayDialogClosedWithoutAPickSendsTheDateItShows() throws Exception {
        SignUpActivity form = filledForm(Host.launch(), "Ada", "Bassi", "ada.signup@example.com", "monza-2025");
        form.findViewById(R.id.birthday).performClick();
        // Cancelling the dialog picks nothing, yet registration must still send the date the field
        // already shows.
        ShadowDialog.getLatestDialog().cancel();
        form.findViewById(R.id.btnFemale).performClick();
        form.findViewById(R.id.registerButton).performClick();

        assertTrue(Host.settle(form::isFinishing));
        // The field shows day/month/year, and the expected value is rebuilt as year-month-day with
        // zero-padded month and day, so 5/3/1990 gives 1990-03-05.
        String[] shown = ((TextView) form.findViewById(R.id.birthday)).getText().toString().split("/");
        assertEquals(String.format("%s-%02d-%02d", shown[2], Integer.parseInt(shown[1]), Integer.parseInt(shown[0])),
                Backend.start().store().userByMail("ada.signup@example.com").birthday);
    }

    /** The user opens the mailed link in a browser. */
    private static void open(String link) throws Exception {
        // A 200 answer is required; the callers then assert that opening the link has marked the
        // account confirmed.
        assertEquals(200, ((HttpURLConnection) new URL(link).openConnection()).getResponseCode());
    }

    @Test
    public void awaitingConfirmationTheMailIsSentAgain() throws Exception {
        Store.User dino = Backend.start().store().addUser("dino.confirm@example.com", "not-yet-ok", "Dino", "Sarti", "m",
                "1982-11-11", 1);
        // The account is made unconfirmed so that signing in leads to the confirmation screen
        // instead of the main screen.
        dino.confirmed = false;
        Activity start = Host.launch();
        Host.locate(45.4642, 9.1900);
        SignInTest.signInFrom(start, "dino.confirm@example.com", "not-yet-ok");
        AccountConfirmationActivity waiting = Host.next(AccountConfirmationActivity.class);

        waiting.findViewById(R.id.resendMailBtn).performClick();

        // Resending the mail returns to the sign-in form and shows the mail-sent toast.
        SignInActivity form = Host.next(SignInActivity.class);
        assertEquals(waiting.getString(R.string.EMAIL_CONFIRMATION_ALERT_MAIL_SENT_OK_TITLE), Host.toast());
        List<Store.Mail> outbox = Backend.start().store().outbox();
        Store.Mail mail = outbox.get(outbox.size() - 1);
        assertEquals("dino.confirm@example.com", mail.to);
        open(mail.link);
        assertTrue(dino.confirmed);
        SignInTest.submit(form, "dino.confirm@example.com", "not-yet-ok");
        assertTrue(Host.settle(form::isFinishing));
        // Android hands the form's result on (it was opened with FORWARD_RESULT) to the start screen, which opened the
        // confirmation screen for a result
        assertTrue((form.getIntent().getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        // The start screen's result is delivered by hand, using the intent of the confirmation
        // screen it started and the result code the form set.
        shadowOf(start).receiveResult(waiting.getIntent(), shadowOf(form).getResultCode(), null);
        Host.next(MainHostActivity.class);
    }

    @Test
    public void eachFieldCheckShowsItsMessage() throws Exception {
        // An existing account holding this mail, used by the last check.
        Backend.start().store().addUser("taken.signup@example.com", "whatever-1", "Taken", "Mail", "m", "1980-01-01", 1);
        SignUpActivity form = openForm(Host.launch());
        // The checks follow the form's order: a missing picture, the birthday, an empty name,
        // password length, mail format, then the taken mail. Only the last one is awaited with
        // Host.settle, and each step changes a single input.
        View register = form.findViewById(R.id.registerButton);
        fill(form, "Luca", "Neri", "luca.signup@example.com", "long-enough");
        register.performClick();
        assertEquals(form.getString(R.string.REGISTRATION_ALERT_FILL_FIELDS_TEXT), Host.toast());

        pickPicture(form);
        register.performClick();
        assertEquals(form.getString(R.string.REGISTRATION_ALERT_BIRTHDAY_NOT_VALID_TITLE), Host.toast());
        pickBirthday(form, 1985, 6, 1);
        fill(form, "", "Neri", "luca.signup@example.com", "long-enough");
        register.performClick();
        assertEquals(form.getString(R.string.REGISTRATION_ALERT_FILL_FIELDS_TEXT), Host.toast());
        // A five-character password is refused, while "long-enough" passes.
        fill(form, "Luca", "Neri", "luca.signup@example.com", "short");
        register.performClick();
        assertEquals(form.getString(R.string.REGISTRATION_ALERT_PASSWORD_SHORT_TEXT), Host.toast());
        fill(form, "Luca", "Neri", "luca.signup.example.com", "long-enough");
        register.performClick();
        assertEquals(form.getString(R.string.REGISTRATION_ALERT_MAIL_INVALID_TITLE), Host.toast());
        fill(form, "Luca", "Neri", "taken.signup@example.com", "long-enough");
        register.performClick();
        assertTrue(Host.settle(() -> form.getString(R.string.REGISTRATION_ALERT_FILL_FIELDS_TITLE).equals(Host.toast())));
        // After the taken mail is refused, the form stays open and no account exists for the new
        // mail.
        assertFalse(form.isFinishing());
        assertNotNull(Backend.start().store().userByMail("taken.signup@example.com"));
        assertEquals(null, Backend.start().store().userByMail("luca.signup@example.com"));
    }
}
