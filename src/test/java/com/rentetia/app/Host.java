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
import android.widget.TextView;
import android.widget.Toast;

import com.cg.GlancePool;
import com.cg.model.GlanceToken;
import com.cg.utils.GlanceRequestCallBack;
import com.cg.utils.SharedPreferencesTokenCachingStrategy;
import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.app.utils.settings.CgSettings;
import com.rentetia.backend.Backend;
import com.rentetia.backend.Store.User;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

/** What Android does for the app in the tests: starts the launcher activity, runs the main looper. */
final class Host {

    private Host() {
    }

    /** Starts the backend replacement (once per JVM) and the manifest's launcher activity. */
    static Activity launch() throws Exception {
        return launch(null);
    }

    /** The launch, with the location providers giving their fix at lat, lng as soon as the activity asked for it. */
    static Activity launch(double lat, double lng) throws Exception {
        return launch(() -> locate(lat, lng));
    }

    private static Activity launch(Runnable afterCreate) throws Exception {
        coldStart();
        // frames come as the clock advances (settle), so that an endless animation can't hold the looper
        ShadowChoreographer.setPaused(true);
        Backend.start();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).create();
        if (afterCreate != null) {
            afterCreate.run();
        }
        return shown(controller.start().postCreate(null).resume().visible().get());
    }

    /**
     * A user who signed in before, in Milano: the backend knows them and the app has their token cached, as a sign-in
     * leaves it. Starts the app from its launcher, gives the location fix, and returns the main screen it opens.
     */
    static MainHostActivity signedIn(User user) throws Exception {
        cacheToken(user);
        Activity start = launch(45.4642, 9.1900);
        Intent main = nextStarted(start, MainHostActivity.class);
        return shown(Robolectric.buildActivity(MainHostActivity.class, main).setup().get());
    }

    /** The app holds a token of the user's, cached as a sign-in leaves it. */
    static void cacheToken(User user) {
        String token = Backend.start().store().issueToken(user);
        new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication())
                .save(new GlanceToken(token, new Date(System.currentTimeMillis() + 86_400_000L), null).toCacheBundle());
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
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(10);
        }
        return until.getAsBoolean();
    }

    /** The app's time going by, the main looper running meanwhile. */
    static void pause(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        settle(() -> System.currentTimeMillis() >= end);
    }

    /**
     * A cold start, as Android gives each launch a new process: the app's process-wide singletons
     * (which here would outlive the test that filled them) start empty again; stored data stays.
     */
    private static void coldStart() throws Exception {
        String[][] fresh = {
                {"com.rentetia.app.utils.ApplicationContext", "api", "amz", "mainPagerActivity",
                        "glanceImagesManager"},
                {"com.cg.CGClient", "staticContext"}, {"com.cg.GlancePool", "INSTANCE"},
                {"com.rentetia.app.utils.settings.CgSettings", "instance"},
                {"com.rentetia.app.utils.geo.GeoUtils", "sInstance"}, {"com.facebook.login.LoginManager", "sInstance"}};
        for (String[] names : fresh) {
            for (int i = 1; i < names.length; i++) {
                Field f = Class.forName(names[0]).getDeclaredField(names[i]);
                f.setAccessible(true);
                f.set(null, null);
            }
        }
        Field pool = Class.forName("com.rentetia.app.utils.ApplicationContext").getDeclaredField("cgPool");
        pool.setAccessible(true);
        pool.set(null, GlancePool.getInstance(RuntimeEnvironment.getApplication()));
        GlanceRequestCallBack.EVERYTHING_OK = true;
    }

    /** Android starting the activity the app asked for last, once it is one of the class: builds and shows it. */
    static <T extends Activity> T next(Class<T> cls) throws InterruptedException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        boolean asked = settle(() -> app.peekNextStartedActivity() != null && app.peekNextStartedActivity().getComponent() != null
                && cls.getName().equals(app.peekNextStartedActivity().getComponent().getClassName()));
        if (!asked) throw new AssertionError("the app did not start " + cls.getSimpleName());
        return shown(Robolectric.buildActivity(cls, app.getNextStartedActivity()).setup().get());
    }

    /** The activity once its window is attached and laid out (the first frame). */
    private static <T extends Activity> T shown(T activity) throws InterruptedException {
        settle(() -> activity.getWindow().getDecorView().isAttachedToWindow() && !activity.getWindow().getDecorView().isLayoutRequested());
        return activity;
    }

    /** Android handing the result of a finished activity back to the activity that started it for result. */
    static void returnResult(Activity finished, Activity caller) {
        if (!finished.isFinishing()) throw new AssertionError(finished.getClass().getSimpleName() + " did not finish");
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /** The text of the last toast shown (the app's own toast layout or a plain one), or null. */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null || toast.getView() == null) return ShadowToast.getTextOfLatestToast();
        return ((TextView) toast.getView().findViewById(R.id.toastTextView)).getText().toString();
    }

    /** A location fix from the device, as its GPS provider gives it. */
    static void locate(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
    }

    /** Both location providers switched off, with no fix known; returns the device's locations, to give one later. */
    static ShadowLocationManager locationOff() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager locations = shadowOf(manager);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        for (String provider : manager.getAllProviders()) {
            locations.setLastKnownLocation(provider, null);
        }
        CgSettings.getInstance().rememberOptions.me_last_location = null;
        return locations;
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
