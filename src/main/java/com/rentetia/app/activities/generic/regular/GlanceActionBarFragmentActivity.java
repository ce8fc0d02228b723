/*
 * Gives a plain Activity a fixed setup sequence and a shared overflow menu. A subclass calls
 * bootstrap(), which runs its overridable hooks (guiDefinition, mapObjectsOnGui, init, an optional
 * behaviour, attachHandlers) and creates the action bar driver between the first two, which
 * driver() then hands out. The menu callbacks inflate one overflow menu, force its item icons to
 * show, and route its items to settings, friends, profile or back, where back simply finishes the
 * activity.
 */
package com.rentetia.app.activities.generic.regular;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.rentetia.app.R;
import com.rentetia.app.activities.friends.FriendsActivity;
import com.rentetia.app.activities.friends.ProfileActivity;
import com.rentetia.app.activities.generic.GlanceActionBarBehaviourAttacher;
import com.rentetia.app.activities.generic.GlanceBehaviour;
import com.rentetia.app.activities.settings.SettingsActivity;
import com.rentetia.app.managers.Me;

import java.lang.reflect.Method;

public abstract class GlanceActionBarFragmentActivity extends Activity {


    /**
     * Null until bootstrap() reaches its constructor; public, so subclasses and driver() see the
     * same instance.
     */
    public GlanceActionBarBehaviourAttacher mActionBarDriver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public GlanceBehaviour behaviour() {
        return null;
    }

    public void onBehaviourResult(int requestCode, int resultCode, Intent data) {

    }

    public void guiDefinition() {
    }

    public void attachHandlers() {
    }

    ;

    public void mapObjectsOnGui() {
    }

    public void init() {
    }

    ;

    public Object mapGuiOnObject() {
        return null;
    }

    /**
     * Steps run in a fixed order, handlers last. The driver is created after guiDefinition(), so
     * driver() is still null there. Any exception is logged and thrown on, so the screen doesn't
     * run half set up.
     */
    public void bootstrap() {
        // Each label is written after its step returns, so the logged name is the last step that
        // finished; a throw from guiDefinition() or the driver constructor logs this initial
        // value.
        String whereiwas = "mactionbarInstantation";
        try {
            Log.v(TAG(), "--- START GUI DEFINITION --");
            guiDefinition();
            mActionBarDriver = new GlanceActionBarBehaviourAttacher(this);
            whereiwas = "Gui Definition";
            Log.v(TAG(), "--- GUI DEFINITION DONE --");
            Log.v(TAG(), "--- MAP OBJECT ON GUI!! --");
            mapObjectsOnGui();
            whereiwas = "mapping object on gui";
            Log.v(TAG(), "--- DONE!! --");
            Log.v(TAG(), "---START EXECUTION INIT OPERATIONS!! --");
            init();
            whereiwas = "init";
            // behaviour() is called twice, so an override that builds a new object on each call
            // runs a different instance from the one checked here.
            if (behaviour() != null) {
                behaviour().run();
            }
            Log.v(TAG(), "---DONE --");

            Log.v(TAG(), "--- HANDLERS ATTACH --");
            attachHandlers();
            whereiwas = "attach handle";
            Log.v(TAG(), "--- HANDLERS ATTACHED!! --");
        } catch (Exception e) {
            Log.e(TAG(), "Bootstrap error in " + whereiwas, e);
            e.getMessage();
            // Rethrowing a plain Exception compiles without a throws clause because the try body
            // throws no checked exceptions, so callers receive the original runtime exception.
            throw e;

        }
    }


    public abstract String TAG();

    /*
        OVERFLOW ACTION BAR HANDLING
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {

        // Only the action bar's overflow menu is touched; other panels go straight to the
        // superclass.
        if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
            // Matching by simple class name picks the framework's internal menu class, whose icon
            // flag is not public, so it is set by reflection to show item icons in the overflow.
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod(
                            "setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (NoSuchMethodException e) {
                    Log.e("actionbar", "onMenuOpened", e);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_overflow_menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent gotoIntent;
        switch (item.getItemId()) {
            case R.id.menu_settings:
                gotoIntent = new Intent(this, SettingsActivity.class);
                // Reorder-to-front brings an existing settings activity forward instead of
                // stacking a new one; friends and profile always get a new instance.
                gotoIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(gotoIntent);
                break;
            case R.id.menu_friends:
                gotoIntent = new Intent(this, FriendsActivity.class);
                startActivity(gotoIntent);
                break;
            case R.id.menu_profile:
                gotoIntent = new Intent(this, ProfileActivity.class);
                // The current user from Me is passed under a key read from a string resource, so
                // the receiving screen must read the same resource key.
                gotoIntent.putExtra(getResources().getString(R.string.input_object), Me.getInstance().current());
                startActivity(gotoIntent);
                break;
            // Any other id, including the home/up item, is treated as back and finishes the
            // activity.
            default:
                onBackPressed();
                break;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    ;

    @Override
    public void onBackPressed() {
        // super is not called, so back always just closes this activity.
        finish();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Returns null when called before bootstrap() has created the driver.
     */
    public GlanceActionBarBehaviourAttacher driver() {
        return mActionBarDriver;
    }

    ;

}
