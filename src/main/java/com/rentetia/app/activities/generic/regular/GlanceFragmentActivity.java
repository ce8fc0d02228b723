/*
 * FragmentActivity base that runs subclass hooks in a fixed order through bootstrap(), after
 * creating the behaviour attacher that driver() returns. The hooks run guiDefinition,
 * attachHandlers, mapObjectsOnGui, init, then an optional behaviour, so handlers already exist
 * while objects are mapped. It also offers helpers: a running-service check, toast shortcuts
 * through GUIUtils, stopping the attacher's spinner when the window detaches, and a back press
 * that hides the toast.
 */
package com.rentetia.app.activities.generic.regular;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.rentetia.app.activities.generic.GlanceBehaviour;
import com.rentetia.app.activities.generic.GlanceFragmentActivityBehaviourAttacher;
import com.rentetia.app.utils.GUIUtils;

import java.util.List;

/**
 * Generic activity that organizes its methods into the "bootstrapping" method
 * in order to predefine the same behaviour
 */
public abstract class GlanceFragmentActivity extends FragmentActivity {

    public void guiDefinition(){}

    public void attachHandlers() {

    }

    ;

    public void mapObjectsOnGui(){};

    public void init(){};

     public Object mapGuiOnObject(){return null;}

    /**
     * The driver is created before guiDefinition(), so every hook can use it. A
     * NullPointerException is logged and thrown on, like any other exception, so the screen
     * doesn't run half set up.
     */
    public void bootstrap() {
        try {

            Log.v(TAG(), "--- START GUI DEFINITION --");
            // Replaced on every bootstrap() call, so a second call discards the earlier attacher.
            this.mDriver = new GlanceFragmentActivityBehaviourAttacher(this);
            guiDefinition();
            Log.v(TAG(), "--- GUI DEFINITION DONE --");

            Log.v(TAG(), "--- HANDLERS ATTACH --");
            attachHandlers();
            Log.v(TAG(), "--- HANDLERS ATTACHED!! --");

            Log.v(TAG(), "--- MAP OBJECT ON GUI!! --");
            mapObjectsOnGui();
            Log.v(TAG(), "--- DONE!! --");

            Log.v(TAG(), "---START EXECUTION INIT OPERATIONS!! --");
            init();
            // Without a behaviour() override there is nothing to run.
            if (behaviour() != null) {
                behaviour().run();
            }
            Log.v(TAG(), "---DONE --");
        } catch(NullPointerException nu){
            Log.e(TAG(), "bootstrap failed", nu);
            throw nu;
        }
    }

    public abstract String TAG();

    /**
     * Default voice index
     * @return
     */
    public int voiceIndex(){
        // Same -1 default as the fragment base's VOICE_INDEX.
        return -1;
    };

    public GlanceBehaviour behaviour() {
        return null;
    }

    public void onBehaviourResult(int requestCode, int resultCode, Intent data) {
    }


    /**
     * Public and null until bootstrap() runs, so driver() returns null before that.
     */
    public GlanceFragmentActivityBehaviourAttacher mDriver;

    public GlanceFragmentActivityBehaviourAttacher driver() {
        return mDriver;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try{
        // Guarded because the window can detach without bootstrap() ever having run.
        if (mDriver != null){
                mDriver.stopSpinningProgress();
            }
        } catch(Exception e){
            // The exception itself is not passed to the log, so only this message is recorded.
            Log.e(TAG(),"probblema ci fu nello stop spinnign on Detached");
        }
    }

    public boolean serviceRunning(String serviceClassName){
        // Asks for up to Integer.MAX_VALUE entries so the whole running list is scanned.
        final ActivityManager activityManager = (ActivityManager) getSystemService(this.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            // Compares the full class name exactly; a simple name without its package never
            // matches.
            if (serviceClassName.equals(runningServiceInfo.service.getClassName())){
                return true;
            }
        }
        // Also reached when no service is running at all.
        return false;
    }

    public void showGlanceToast(int id) {
        GUIUtils.showGlanceToast(id, this);
    }

    public void showGlanceToast(String s) {
        GUIUtils.showGlanceToast(s, this);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // finish() runs first, then the toast is hidden, and super still applies
        // FragmentActivity's own back handling.
        finish();
        GUIUtils.hideToast();
        super.onBackPressed();
    }

}
