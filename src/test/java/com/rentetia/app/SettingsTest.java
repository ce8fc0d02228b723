/*
 * Opens Settings from the main screen's menu for a single stored user and follows each row to its
 * screen: editing characteristics, unblocking, sending a bug report, reading the privacy policy
 * and rating the app. The store and both users are static, built when the class initialises and
 * not again for each test, so data that one test changes stays in the store. Each test starts from
 * settings, which signs in again and opens Settings through the menu, and Host.next supplies each
 * screen that a tap opens.
 */
package com.rentetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.rentetia.app.activities.friends.ProfileActivity;
import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.app.activities.settings.BlockedUsersListActivity;
import com.rentetia.app.activities.settings.BugNotificationActivity;
import com.rentetia.app.activities.settings.PrivacyPolicyActivity;
import com.rentetia.app.activities.settings.ProfileSettingsActivity;
import com.rentetia.app.activities.settings.SettingsActivity;
import com.rentetia.backend.Backend;
import com.rentetia.backend.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings and its rows, for one user who stays signed in (one session for the class). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Shared by every test in the class; bugReportIsSentAndStored expects exactly one report in
     * it.
     */
    private static final Store STORE = Backend.start().store();
    private static final Store.User ME = STORE.addUser("settings@example.com", "secret1", "Sara", "Neri", "f", "1991-02-03", 1);
    private static final Store.User BLOCKED = STORE.addUser("blocked@example.com", "secret2", "Bruno", "Verdi", "m", "1985-06-07", 1);

    static {
        // The preset values are the ones the edit screen is first expected to show: eyes light,
        // hair length short, hair colour empty.
        ME.eyesColor = 10;
        ME.hairLength = 5;
        // Blocking here gives the blocked-users screen exactly one row to show.
        STORE.block(ME, BLOCKED);
    }

    @Test
    public void characteristicsShowStoredValuesAndChangesComeBackAfterSigningInAgain() throws Exception {
        SettingsActivity settings = settings();
        settings.findViewById(R.id.profileLayout).performClick();
        ProfileSettingsActivity edit = Host.next(ProfileSettingsActivity.class);
        assertSpinners(edit, R.string.PROFILE_SETTINGS_ENUM_DATA_EYES_COLOR_GENERIC_LIGHT, R.string.GENERIC_ENUM_DATA_EMPTY,
                R.string.GENERIC_ENUM_DATA_HAIR_LENGTH_S);
        ((Spinner) edit.findViewById(R.id.spinEyes)).setSelection(1);
        ((Spinner) edit.findViewById(R.id.spinHairColor)).setSelection(5);
        // Gives the new selections a completed layout pass before saving; the result is not
        // checked.
        Host.settle(() -> !edit.getWindow().getDecorView().isLayoutRequested());
        edit.driver().getActionButton().performClick();
        assertTrue(Host.settle(edit::isFinishing));
        assertEquals(Integer.valueOf(11), ME.eyesColor);
        assertEquals(Integer.valueOf(0), ME.hairColor);
        assertEquals(Integer.valueOf(5), ME.hairLength);
        // Hair length keeps its preset 5, and build, never set, stays null.
        assertEquals(null, ME.build);

        // Logging out and signing in again makes the profile screen read the values saved on the
        // server, not the ones held by the edit screen.
        settings.findViewById(R.id.logoutLayout).performClick();
        MainHostActivity main = Host.signedIn(ME);
        shadowOf(main).clickMenuItem(R.id.menu_profile);
        ProfileActivity profile = Host.next(ProfileActivity.class);
        View profileSettings = profile.mActionBarDriver.getActionButton();
        // The profile's action button gets its listener later, so it is not clicked until one is
        // attached.
        assertTrue(Host.settle(profileSettings::hasOnClickListeners));
        profileSettings.performClick();
        assertSpinners(Host.next(ProfileSettingsActivity.class), R.string.PROFILE_SETTINGS_ENUM_DATA_EYES_COLOR_GENERIC_DARK,
                R.string.GENERIC_ENUM_DATA_HAIR_COLOR_BLONDE, R.string.GENERIC_ENUM_DATA_HAIR_LENGTH_S);
    }

    @Test
    public void blockedUsersAreListedAndUnblocked() throws Exception {
        SettingsActivity settings = settings();
        settings.findViewById(R.id.blockedUsersLayout).performClick();
        BlockedUsersListActivity blocked = Host.next(BlockedUsersListActivity.class);
        ListView list = blocked.findViewById(R.id.blockedUsersListview);
        assertTrue(Host.settle(() -> list.getChildCount() == 1));
        View row = list.getChildAt(0);
        assertEquals("Bruno Verdi", ((TextView) row.findViewById(R.id.blockedUserName)).getText().toString());
        row.findViewById(R.id.unblockFriendBtn).performClick();
        // Unblocking the only user hides the list and shows the no-result wrapper in its place.
        assertTrue(Host.settle(() -> list.getVisibility() == View.GONE));
        assertEquals(View.VISIBLE, blocked.findViewById(R.id.noresultWrapper).getVisibility());
        assertTrue(STORE.blockedBy(ME).isEmpty());
    }

    @Test
    public void bugReportIsSentAndStored() throws Exception {
        SettingsActivity settings = settings();
        settings.findViewById(R.id.bugReportLayout).performClick();
        BugNotificationActivity report = Host.next(BugNotificationActivity.class);
        // The first tap comes with an empty text, and the screen stays open, so an empty report is
        // not sent.
        report.driver().getActionButton().performClick();
        assertFalse(report.isFinishing());

        ((EditText) report.findViewById(R.id.notificationText)).setText("The map does not load");
        report.driver().getActionButton().performClick();
        assertTrue(Host.settle(report::isFinishing));
        assertEquals(1, STORE.bugReports().size());
        Store.BugReport stored = STORE.bugReports().get(0);
        assertEquals(ME.id, stored.userId);
        // The stored report is JSON with the text under Testo and the sender's id under UserID.
        assertEquals("The map does not load", stored.report.get("Testo").getAsString());
        assertEquals(ME.id, stored.report.get("UserID").getAsString());
        assertEquals(report.getString(R.string.BUG_REPORT_ALERT_SEND_TEXT), Host.toast());
    }

    @Test
    public void privacyPolicyShowsItsText() throws Exception {
        SettingsActivity settings = settings();
        settings.findViewById(R.id.privacyLayout).performClick();
        PrivacyPolicyActivity policy = Host.next(PrivacyPolicyActivity.class);
        assertTrue(shows(policy.getWindow().getDecorView(), policy.getString(R.string.privacy_policy_text)));
    }

    @Test
    public void rateTheAppAsksForTheStorePageElseTheWebPage() throws Exception {
        SettingsActivity settings = settings();
        settings.findViewById(R.id.evaluateLayout).performClick();
        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Rating first opens the market: URI for the app's package.
        assertEquals("market://details?id=com.rentetia.app", store.getDataString());

        // a device without a store app: nothing handles market:, a browser handles the web page
        String web = "http://play.google.com/store/apps/details?id=com.rentetia.app";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        // Only the web URL gets a resolving activity; the market: intent has none.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // nothing resolves, so the market: start fails and the app falls back to the web page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        settings.findViewById(R.id.evaluateLayout).performClick();
        assertEquals(web, shadowOf(settings).getNextStartedActivity().getDataString());
    }

    private static void assertSpinners(Activity edit, int eyes, int hairColor, int hairLength) throws InterruptedException {
        Spinner eyesSpinner = edit.findViewById(R.id.spinEyes);
        // Only the eyes spinner is awaited, and the other three are then read once, on the
        // assumption that all four are filled together.
        Host.settle(() -> edit.getString(eyes).equals(eyesSpinner.getSelectedItem()));
        assertEquals(edit.getString(eyes), eyesSpinner.getSelectedItem());
        assertEquals(edit.getString(hairColor), ((Spinner) edit.findViewById(R.id.spinHairColor)).getSelectedItem());
        assertEquals(edit.getString(hairLength), ((Spinner) edit.findViewById(R.id.spinHairLength)).getSelectedItem());
        // Body is checked as empty in both calls, because no test sets it.
        assertEquals(edit.getString(R.string.GENERIC_ENUM_DATA_EMPTY), ((Spinner) edit.findViewById(R.id.spinBody)).getSelectedItem());
    }

    /** Whether a shown TextView under the view has this text. */
    static boolean shows(View view, String text) {
        // isShown requires every ancestor to be visible, and the text must match exactly, so a
        // partial or hidden match does not count.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            // Depth-first search that stops at the first match, so the whole tree is walked only
            // when nothing matches.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static SettingsActivity settings() throws Exception {
        // Each call signs in afresh, so every test starts from a new main screen.
        MainHostActivity main = Host.signedIn(ME);
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        return Host.next(SettingsActivity.class);
    }
}
