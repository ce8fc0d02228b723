/*
 * Drives the check-in flow end to end under Robolectric against the backend store the app talks
 * to. A signed-in user taps the main screen's badge to open the check-in screen, picks a
 * destination through the destination screen's autocomplete, and sends. The helpers openCheckIn,
 * chooseDestination and send must run in that order, because each one waits on the screen the one
 * before it started. One test swaps Geocoder for a shadow to see which thread asks it. Another
 * turns location off and then feeds fixes through ShadowLocationManager before tapping refresh.
 * The test draws animation frames itself wherever the screen waits on them.
 */
package com.rentetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.rentetia.app.activities.checkIn.CheckInActivity;
import com.rentetia.app.activities.checkIn.DestinationActivity;
import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.backend.Backend;
import com.rentetia.backend.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CheckInTest {

    @Test
    public void checkInOnARouteWithADestinationFromAutocomplete() throws Exception {
        // The store is seeded before sign-in and read back afterwards, so the assertions check
        // what the app sent and not just what it shows.
        Store store = Backend.start().store();
        Store.User me = store.addUser("checkin.anna@example.com", "secret1", "Anna", "Rossi", "f", "1990-01-01", 1);
        MainHostActivity main = Host.signedIn(me);
        CheckInActivity checkIn = openCheckIn(main);
        // the host's Geocoder finds nothing here: the Google reverse geocoding names the position
        assertEquals("Piazza del Duomo, Milano MI, Italy", text(checkIn, R.id.currentPositionName));

        // Sending before a destination is chosen only raises a toast; its text is read through the
        // toast's custom layout view.
        checkIn.findViewById(R.id.checkinButton).performClick();
        assertEquals(main.getString(R.string.CHECK_IN_TEXTFIELD_CHOOSE_DESTINATION),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastTextView)).getText().toString());

        // both ends nearest to Duomo: no route
        checkIn.findViewById(R.id.destinationLayout).performClick();
        chooseDestination(checkIn, "Piazza del D");
        assertEquals("Piazza del Duomo, Milano, MI, Italy", text(checkIn, R.id.destination));
        // The dialog has its button but store.checkins() is still empty, so this dialog reports a
        // refusal and not a done check-in.
        Dialog noRoutes = send(checkIn);
        assertNotNull(noRoutes.findViewById(R.id.checkinDialogButton));
        assertTrue(store.checkins().isEmpty());
        // Dismissing it leaves the check-in screen open, so the same screen takes a second
        // destination.
        noRoutes.findViewById(R.id.checkinDialogButton).performClick();

        // Ticking the privacy box is what makes the stored check-in come out with isPublic false
        // further down.
        checkIn.findViewById(R.id.checkinPrivacyCheckbox).performClick();
        checkIn.findViewById(R.id.destinationLayout).performClick();
        chooseDestination(checkIn, "Duca");
        // This time the done dialog's button closes the screen, which isFinishing confirms.
        send(checkIn).findViewById(R.id.checkinDialogButton).performClick();
        assertTrue(checkIn.isFinishing());

        // activeCheckin returns what the send stored for this user: three routes and an end
        // latitude of 45.4851, within 1e-6.
        Store.Checkin stored = store.activeCheckin(me);
        assertEquals(3, stored.routes.size());
        assertEquals(45.4851, stored.endLat, 1e-6);
        assertTrue(!stored.isPublic);
        // Once the main content panel is shown, it carries the route's start, end and first line
        // names, and the do-check-in badge is gone.
        assertTrue(Host.settle(() -> main.findViewById(R.id.relativeMainContent).isShown()));
        assertEquals("duomo", text(main, R.id.textViewRouteStart));
        assertEquals("centrale", text(main, R.id.textViewRouteEnd));
        assertEquals("M3", text(main, R.id.textViewStartLine));
        assertEquals(View.GONE, main.findViewById(R.id.doCheckinBadge).getVisibility());
    }

    /** The device's geocoder as most give it, one address line; it notes whether it was asked on the main thread. */
    @Implements(Geocoder.class)
    public static class OneLineGeocoder {
        /**
         * Kept as a Boolean, so it stays null until the shadow is called; assertFalse on a null
         * would fail while unboxing instead of passing.
         */
        static Boolean askedOnMainThread;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Comparing the current looper with the main looper tells the main thread apart from a
            // worker thread.
            askedOnMainThread = Looper.myLooper() == Looper.getMainLooper();
            // A single address line plus locality and the asked coordinates are all the screen
            // gets to name the position from.
            Address address = new Address(Locale.ITALY);
            address.setAddressLine(0, "Via Dante 1, 20121 Milano MI");
            address.setLocality("Milano");
            address.setLatitude(lat);
            address.setLongitude(lng);
            return List.of(address);
        }
    }

    /**
     * The Config annotation installs OneLineGeocoder for this test only; the other tests fall
     * through to the reverse geocoding.
     */
    @Test
    @Config(shadows = OneLineGeocoder.class)
    public void theDevicesGeocoderNamesThePositionOffTheMainThread() throws Exception {
        Store.User me = Backend.start().store().addUser("checkin.geo@example.com", "secret1", "Gea", "Villa", "f", "1990-01-01", 1);
        CheckInActivity checkIn = openCheckIn(Host.signedIn(me));
        // The screen names the position from the shadow's address line, and the test waits for it
        // because the lookup does not finish within the click.
        assertTrue(Host.settle(() -> text(checkIn, R.id.currentPositionName).equals("Via Dante 1, 20121 Milano MI")));
        assertFalse(OneLineGeocoder.askedOnMainThread);
    }

    @Test
    public void withTheLocationOffTheScreenSaysSoAndARefreshTakesTheLastKnownFix() throws Exception {
        Store.User me = Backend.start().store().addUser("checkin.nofix@example.com", "secret1", "Nora", "Galli", "f", "1990-01-01", 1);
        MainHostActivity main = Host.signedIn(me);
        // Host.locationOff hands back the shadow manager so the test can supply a fix later; with
        // no fix, the name field shows the location-denied title.
        ShadowLocationManager locations = Host.locationOff();
        CheckInActivity checkIn = openCheckIn(main);
        assertEquals(main.getString(R.string.GENERIC_ALERT_LOCATION_DENIED_TITLE), text(checkIn, R.id.currentPositionName));

        // A passive-provider fix near Duomo is what the refresh tap reads as the last known
        // location.
        locations.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix(45.4642, 9.1900));
        checkIn.mRefreshIcon.performClick();
        assertTrue(Host.settle(() -> text(checkIn, R.id.currentPositionName).equals("Piazza del Duomo, Milano MI, Italy")));

        // past the last address a refresh looks again, and lists only what it finds now
        locations.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix(45.4685, 9.1950));
        // turn taps refresh and plays the icon's animation through; the tap after it must look up
        // the new fix, which gives Via Montenapoleone.
        turn(checkIn);
        checkIn.mRefreshIcon.performClick();
        assertTrue(Host.settle(() -> text(checkIn, R.id.currentPositionName).equals("Via Montenapoleone, Milano MI, Italy")));
    }

    /**
     * Built under the passive provider, the same provider the test registers the fix for, with
     * only latitude and longitude set.
     */
    private static Location fix(double lat, double lng) {
        Location fix = new Location(LocationManager.PASSIVE_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        return fix;
    }

    /** A tap on the refresh icon that shows the next address: the icon turns once, in two frames the test draws. */
    private static void turn(CheckInActivity checkIn) throws Exception {
        checkIn.mRefreshIcon.performClick();
        // drawChild is protected in ViewGroup, so it is called by reflection through the icon's
        // parent with frame times the test picks.
        ViewGroup parent = (ViewGroup) checkIn.mRefreshIcon.getParent();
        Method drawChild = ViewGroup.class.getDeclaredMethod("drawChild", Canvas.class, View.class, long.class);
        drawChild.setAccessible(true);
        // A 1x1 bitmap is enough here, since only the drawing time moves the animation and no
        // pixels are checked.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // The first frame at time 0 starts the icon's animation and the second advances its clock
        // by 1000 ms.
        for (long frame : new long[] {0, 1000}) {
            drawChild.invoke(parent, canvas, checkIn.mRefreshIcon, frame);
        }
        // Idling the main looper runs whatever the animation posted, so the next tap meets a
        // settled screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A signed-in user checks in through the screens: the guestbook's do-check-in badge, the check-in screen, a
     * destination picked by typing place and choosing its first prediction, the send button and the "check-in done"
     * dialog. Returns when the check-in screen has closed.
     */
    static void checkIn(MainHostActivity main, String place) throws Exception {
        CheckInActivity checkIn = openCheckIn(main);
        checkIn.findViewById(R.id.destinationLayout).performClick();
        chooseDestination(checkIn, place);
        send(checkIn).findViewById(R.id.checkinDialogButton).performClick();
        // If the done dialog's button did not close the screen, the caller would go on with the
        // check-in screen still open.
        assertTrue(checkIn.isFinishing());
    }

    /** Taps the guestbook's do-check-in badge; returns the check-in screen once it shows the current position. */
    static CheckInActivity openCheckIn(MainHostActivity main) throws Exception {
        // The badge can be missing while the main screen loads, so the null check comes before
        // isShown.
        assertTrue(Host.settle(() -> main.findViewById(R.id.doCheckinBadge) != null && main.findViewById(R.id.doCheckinBadge).isShown()));
        main.findViewById(R.id.doCheckinBadge).performClick();
        // Robolectric starts no activity on its own: Host.nextStarted yields the intent the badge
        // asked for, and the test builds CheckInActivity from it with a full setup.
        CheckInActivity checkIn = Robolectric.buildActivity(CheckInActivity.class, Host.nextStarted(main, CheckInActivity.class)).setup().get();
        assertTrue(Host.settle(() -> checkIn.findViewById(R.id.currentPositionName).isShown()));
        return checkIn;
    }

    /**
     * The destination screen the caller has just asked for: opens its search, types place, picks the first prediction
     * and hands the result back to the caller.
     */
    static void chooseDestination(Activity caller, String place) throws Exception {
        // The intent is kept because receiveResult below needs the same one to route the answer
        // back to the caller.
        Intent asked = Host.nextStarted(caller, DestinationActivity.class);
        DestinationActivity destination = Robolectric.buildActivity(DestinationActivity.class, asked).setup().get();
        // The action button opens the search field, and typing place into it asks for predictions.
        destination.driver().getActionButton().performClick();
        destination.driver().getTextQuery().setText(place);
        // The predictions list is the first ListView found depth-first under the content view.
        ListView predictions = first(destination.findViewById(android.R.id.content), ListView.class);
        // The wait ends only when the first row's title contains the typed text, so an empty or
        // stale list is never clicked.
        assertTrue(Host.settle(() -> predictions.isShown() && predictions.getChildCount() > 0
                && ((TextView) predictions.getChildAt(0).findViewById(R.id.titleTextView)).getText().toString().contains(place)));
        shadowOf(predictions).performItemClick(0);
        assertTrue(Host.settle(destination::isFinishing));
        // Hands the destination's result code and intent to the caller's result callback, as
        // Android would when the destination finishes.
        shadowOf(caller).receiveResult(asked, shadowOf(destination).getResultCode(), shadowOf(destination).getResultIntent());
    }

    private static Dialog send(CheckInActivity checkIn) throws InterruptedException {
        // The dialog from before the tap is remembered so that the wait ends only on a newly shown
        // one, not on one left from an earlier send.
        Dialog before = ShadowDialog.getLatestDialog();
        checkIn.findViewById(R.id.checkinButton).performClick();
        assertTrue(Host.settle(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The id must name a TextView in this activity, or the cast fails.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Searches pre-order, root first and then each child in index order, and returns the first
     * match or null when no view of that type exists.
     */
    static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = first(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
