package com.rentetia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.rentetia.backend.Backend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** What Android does for the app in the tests: starts the launcher activity, runs the main looper. */
final class Host {

    private Host() {
    }

    /** Starts the backend replacement (once per JVM) and the manifest's launcher activity. */
    static Activity launch() throws Exception {
        Backend.start();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        return Robolectric.buildActivity(launcher, launch).setup().get();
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
}
