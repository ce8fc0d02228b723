/*
 * Checks the city choice made at sign-in under Robolectric. A user is placed at given coordinates
 * and signs in, and the app opens the selection screen named by the test: CitySelectionActivity
 * when cities cover the place, or CityNotCoveredSelectionActivity when none does. listed waits for
 * the expected row count and reads the names, and choose taps a row's select button. The chosen
 * screen's result is then handed back to the start activity, which goes on to the main screen,
 * where the signed-in user's cityId is checked. Each test also checks that the store kept the
 * sign-in latitude on the user.
 */
package com.rentetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rentetia.app.activities.city.CityNotCoveredSelectionActivity;
import com.rentetia.app.activities.city.CitySelectionActivity;
import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.app.managers.Me;
import com.rentetia.backend.Backend;
import com.rentetia.backend.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CityTest {

    /** The city names the screen lists, once it lists the given number of them. */
    private static List<String> listed(Activity screen, int count) throws Exception {
        ListView list = screen.findViewById(R.id.cityList);
        // Waiting for exactly count rows keeps the reads below from running while rows are still
        // loading.
        assertTrue(Host.settle(() -> list.getChildCount() == count));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.cityName)).getText().toString());
        }
        return names;
    }

    private static void choose(Activity screen, int row) {
        // getChildAt indexes the rows currently laid out, so the row must be on screen.
        View button = ((ListView) screen.findViewById(R.id.cityList)).getChildAt(row).findViewById(R.id.selectCityBtn);
        button.performClick();
    }

    /** Signs in at the location and follows the app until it asks for the city screen. */
    private static <T extends Activity> T signInAt(Activity start, String mail, double lat, double lng, Class<T> screen)
            throws Exception {
        // The position is set before sign-in so that the city step sees these coordinates.
        Host.locate(lat, lng);
        // Both tests give their users the password two-cities, which this call reuses.
        SignInTest.signInFrom(start, mail, "two-cities");
        return Host.next(screen);
    }

    @Test
    public void whereTwoCitiesCoverThePlaceThePickedOneIsTheUsersCity() throws Exception {
        Store.User sara = Backend.start().store().addUser("sara.city@example.com", "two-cities", "Sara", "Conti", "f",
                "1990-06-06", 1);
        Activity start = Host.launch();
        CitySelectionActivity choice = signInAt(start, "sara.city@example.com", 45.5410, 9.2390, CitySelectionActivity.class);

        // At 45.5410, 9.2390 the list gives Monza then Milano; row 1 is Milano, which comes out as
        // cityId 1.
        assertEquals(List.of("Monza", "Milano"), listed(choice, 2));
        choose(choice, 1);
        assertTrue(choice.isFinishing());
        // The start activity takes the choice's result and only then opens the main screen.
        Host.returnResult(choice, start);

        Host.next(MainHostActivity.class);
        assertEquals(1, Me.getInstance().current().cityId);
        // sara is the store's record of the user, and its latitude matching the sign-in position
        // shows the location reached the backend.
        assertEquals(45.5410, sara.lat, 1e-6);
    }

    @Test
    public void whereNoCityCoversThePlaceTheCoveredOnesAreListed() throws Exception {
        Store.User ugo = Backend.start().store().addUser("ugo.city@example.com", "two-cities", "Ugo", "Riva", "m",
                "1984-03-03", 1);
        Activity start = Host.launch();
        CityNotCoveredSelectionActivity choice = signInAt(start, "ugo.city@example.com", 45.7037, 9.6623,
                CityNotCoveredSelectionActivity.class);

        // At 45.7037, 9.6623 no city covers the place, so the covered ones are listed as Milano
        // then Monza; row 1, Monza, comes out as cityId 2.
        assertEquals(List.of("Milano", "Monza"), listed(choice, 2));
        choose(choice, 1);
        assertTrue(choice.isFinishing());
        Host.returnResult(choice, start);

        Host.next(MainHostActivity.class);
        assertEquals(2, Me.getInstance().current().cityId);
        assertEquals(45.7037, ugo.lat, 1e-6);
    }
}
