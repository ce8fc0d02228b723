package com.rentetia.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.cg.model.GlanceToken;
import com.cg.utils.SharedPreferencesTokenCachingStrategy;
import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.backend.Backend;
import com.rentetia.backend.Store.User;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.function.BooleanSupplier;

/** What Android does for the app in the tests: starts the launcher activity, runs the main looper. */
final class Host {

    private Host() {
    }

    /** Starts the backend replacement (once per JVM) and the manifest's launcher activity, in Milano. */
    static Activity launch() throws Exception {
        return launch(45.4642, 9.1900);
    }

    /**
     * Starts the backend replacement (once per JVM) and the manifest's launcher activity; the location providers give
     * their fix at lat, lng as soon as the activity has asked for it.
     */
    static Activity launch(double lat, double lng) throws Exception {
        Backend.start();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).create();
        locate(lat, lng);
        return controller.start().postCreate(null).resume().visible().get();
    }

    /**
     * A user who signed in before, in Milano: the backend knows them and the app has their token cached, as a sign-in
     * leaves it. Starts the app from its launcher, gives the location fix, and returns the main screen it opens.
     */
    static MainHostActivity signedIn(User user) throws Exception {
        String token = Backend.start().store().issueToken(user);
        new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication())
                .save(new GlanceToken(token, new Date(System.currentTimeMillis() + 86_400_000L), null).toCacheBundle());
        Activity start = launch();
        Intent main = nextStarted(start, MainHostActivity.class);
        return Robolectric.buildActivity(MainHostActivity.class, main).setup().get();
    }

    /** The device's position fix, as the location providers give it. */
    static void locate(double lat, double lng) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lng);
            location.setTime(System.currentTimeMillis());
            shadowOf(manager).simulateLocation(location);
        }
    }

    /** Waits until the activity starts another of the given class, and returns that start's intent. */
    static Intent nextStarted(Activity from, Class<? extends Activity> expected) throws InterruptedException {
        Intent[] started = new Intent[1];
        assertTrue("no start of " + expected.getSimpleName(), settle(() -> {
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            if (next != null && next.getComponent().getClassName().equals(expected.getName())) {
                started[0] = next;
            }
            return started[0] != null;
        }));
        return started[0];
    }

    /** Runs the main looper until the condition holds or ten seconds have passed; returns the condition. */
    static boolean settle(BooleanSupplier until) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!until.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return until.getAsBoolean();
    }

    /**
     * Another user's action, as their own app sends it to the backend (GET /api with actionkey and a token of theirs);
     * returns the reply's body.
     */
    static String act(User user, String actionkey) throws Exception {
        URL url = new URL("http://" + Backend.HOST + ":" + Backend.HTTP_PORT + "/api?actionkey="
                + URLEncoder.encode(actionkey, "UTF-8").replace("+", "%20") + "&atoken=" + Backend.start().store().issueToken(user));
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The list's row at that position, scrolled into view as the user would. */
    static View row(ListView list, int position) throws InterruptedException {
        list.setSelection(position);
        assertTrue(settle(() -> !list.isLayoutRequested()
                && position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition()));
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }
}
