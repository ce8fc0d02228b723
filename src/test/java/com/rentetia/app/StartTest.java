/*
 * Robolectric tests of what the start screen does on launch. With no cached sign-in it shows the
 * sign panel and its three entry points. With a cached token, left by an earlier sign-in or set by
 * Host.cacheToken, it goes to the main screen, waiting for a first location fix when none is known
 * yet.
 */
package com.rentetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.app.managers.Me;
import com.rentetia.backend.Backend;
import com.rentetia.backend.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunShowsTheSignPanel() throws Exception {
        Activity start = Host.launch();
        View panel = start.findViewById(R.id.relativeSignPanel);
        assertTrue(Host.settle(() -> panel.getVisibility() == View.VISIBLE));
        assertTrue(start.findViewById(R.id.btnSignin).isShown());
        assertTrue(start.findViewById(R.id.signUpTextView).isShown());
        assertTrue(start.findViewById(R.id.fbLoginButton).isShown());
    }

    @Test
    public void aCachedTokenGoesStraightToTheMainScreen() throws Exception {
        Store.User carla = Backend.start().store().addUser("carla.start@example.com", "duomo-1234", "Carla", "Galli", "f",
                "1993-09-30", 1);
        Activity first = Host.launch();
        Host.locate(45.4642, 9.1900);
        SignInTest.signIn(first, "carla.start@example.com", "duomo-1234");
        // The stored position is cleared, so the final assertion shows that the second launch sent
        // the fix again.
        carla.lat = null;

        Activity again = Host.launch();
        Host.next(MainHostActivity.class);

        // The start screen finishes and never shows its sign panel when the token is reused.
        assertTrue(again.isFinishing());
        assertEquals(View.GONE, again.findViewById(R.id.relativeSignPanel).getVisibility());
        assertEquals(45.4642, carla.lat, 1e-6);
    }

    @Test
    public void aCachedTokenWaitsForTheFirstFixThenGoesToTheMainScreen() throws Exception {
        Store.User ivo = Backend.start().store().addUser("ivo.start@example.com", "no-fix-yet", "Ivo", "Bruni", "m",
                "1991-02-02", 1);
        Host.cacheToken(ivo);
        Activity start = Host.launch();
        // the situation is answered before the device has a fix
        assertTrue(Host.settle(() -> Me.getInstance().current() != null));
        // A second passes with no fix; only after Host.locate does Host.nextStarted expect the
        // start screen to have started the main screen.
        Host.pause(1000);

        Host.locate(45.4642, 9.1900);
        Host.nextStarted(start, MainHostActivity.class);
    }
}
