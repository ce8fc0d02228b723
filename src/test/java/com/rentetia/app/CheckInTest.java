package com.rentetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CheckInTest {

    @Test
    public void checkInOnARouteWithADestinationFromAutocomplete() throws Exception {
        Store store = Backend.start().store();
        Store.User me = store.addUser("checkin.anna@example.com", "secret1", "Anna", "Rossi", "f", "1990-01-01", 1);
        MainHostActivity main = Host.signedIn(me);
        CheckInActivity checkIn = openCheckIn(main);
        // the host's Geocoder finds nothing here: the Google reverse geocoding names the position
        assertEquals("Piazza del Duomo, Milano MI, Italy", text(checkIn, R.id.currentPositionName));

        checkIn.findViewById(R.id.checkinButton).performClick();
        assertEquals(main.getString(R.string.CHECK_IN_TEXTFIELD_CHOOSE_DESTINATION),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastTextView)).getText().toString());

        // both ends nearest to Duomo: no route
        checkIn.findViewById(R.id.destinationLayout).performClick();
        chooseDestination(checkIn, "Piazza del D");
        assertEquals("Piazza del Duomo, Milano, MI, Italy", text(checkIn, R.id.destination));
        Dialog noRoutes = send(checkIn);
        assertNotNull(noRoutes.findViewById(R.id.checkinDialogButton));
        assertTrue(store.checkins().isEmpty());
        noRoutes.findViewById(R.id.checkinDialogButton).performClick();

        checkIn.findViewById(R.id.checkinPrivacyCheckbox).performClick();
        checkIn.findViewById(R.id.destinationLayout).performClick();
        chooseDestination(checkIn, "Duca");
        send(checkIn).findViewById(R.id.checkinDialogButton).performClick();
        assertTrue(checkIn.isFinishing());

        Store.Checkin stored = store.activeCheckin(me);
        assertEquals(3, stored.routes.size());
        assertEquals(45.4851, stored.endLat, 1e-6);
        assertTrue(!stored.isPublic);
        assertTrue(Host.settle(() -> main.findViewById(R.id.relativeMainContent).isShown()));
        assertEquals("duomo", text(main, R.id.textViewRouteStart));
        assertEquals("centrale", text(main, R.id.textViewRouteEnd));
        assertEquals("M3", text(main, R.id.textViewStartLine));
        assertEquals(View.GONE, main.findViewById(R.id.doCheckinBadge).getVisibility());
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
        assertTrue(checkIn.isFinishing());
    }

    /** Taps the guestbook's do-check-in badge; returns the check-in screen once it shows the current position. */
    static CheckInActivity openCheckIn(MainHostActivity main) throws Exception {
        assertTrue(Host.settle(() -> main.findViewById(R.id.doCheckinBadge) != null && main.findViewById(R.id.doCheckinBadge).isShown()));
        main.findViewById(R.id.doCheckinBadge).performClick();
        CheckInActivity checkIn = Robolectric.buildActivity(CheckInActivity.class, Host.nextStarted(main, CheckInActivity.class)).setup().get();
        assertTrue(Host.settle(() -> checkIn.findViewById(R.id.currentPositionName).isShown()));
        return checkIn;
    }

    /**
     * The destination screen the caller has just asked for: opens its search, types place, picks the first prediction
     * and hands the result back to the caller.
     */
    static void chooseDestination(Activity caller, String place) throws Exception {
        Intent asked = Host.nextStarted(caller, DestinationActivity.class);
        DestinationActivity destination = Robolectric.buildActivity(DestinationActivity.class, asked).setup().get();
        destination.driver().getActionButton().performClick();
        destination.driver().getTextQuery().setText(place);
        ListView predictions = first(destination.findViewById(android.R.id.content), ListView.class);
        assertTrue(Host.settle(() -> predictions.isShown() && predictions.getChildCount() > 0
                && ((TextView) predictions.getChildAt(0).findViewById(R.id.titleTextView)).getText().toString().contains(place)));
        shadowOf(predictions).performItemClick(0);
        assertTrue(Host.settle(destination::isFinishing));
        shadowOf(caller).receiveResult(asked, shadowOf(destination).getResultCode(), shadowOf(destination).getResultIntent());
    }

    private static Dialog send(CheckInActivity checkIn) throws InterruptedException {
        Dialog before = ShadowDialog.getLatestDialog();
        checkIn.findViewById(R.id.checkinButton).performClick();
        assertTrue(Host.settle(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()));
        return ShadowDialog.getLatestDialog();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = first(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
