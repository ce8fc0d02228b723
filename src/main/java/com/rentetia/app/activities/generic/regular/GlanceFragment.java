/*
 * Base fragment with the same hook-based setup as the activities, holding a behaviours driver from
 * construction on. bootstrap() first initialises the driver, then runs guiDefinition,
 * attachHandlers, mapObjectsOnGui and init, and finally an optional behaviour, while onStop()
 * stops the driver's progress spinner.
 */
package com.rentetia.app.activities.generic.regular;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.AlphaAnimation;

import com.rentetia.app.activities.generic.GlanceBehaviour;
import com.rentetia.app.activities.generic.GlanceFragmentBehavioursAttacher;

public abstract class GlanceFragment extends Fragment {


    /**
     * Default returned by voiceIndex(); subclasses override voiceIndex() to report another value.
     */
    public final static int VOICE_INDEX = -1;
    /**
     * Fades from fully transparent to fully opaque; no duration is set here.
     */
    protected AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);

    public GlanceBehaviour behaviour() {
        return null;
    }

    ;


    public void onBehaviourResult(int requestCode, int resultCode, Intent data) {
    }

    ;

    /**
     * Built with this fragment at construction, before any lifecycle callback, so driver() has an
     * instance from the start.
     */
    private GlanceFragmentBehavioursAttacher mDriver = new GlanceFragmentBehavioursAttacher(this);
    public void guiDefinition(){}

    public void attachHandlers(){}

    public void mapObjectsOnGui(){};

    public void init(){};

     public Object mapGuiOnObject(){return null;};

    public void bootstrap() {
        // Each label is set before its step, so the log names the step that threw. The exception
        // is thrown on, so the fragment doesn't go on half set up.
        String operations = "diver init";
        try {

            mDriver.init();
            Log.v(TAG(), "--- START GUI DEFINITION --");
            operations = "guidefinition";
            guiDefinition();
            Log.v(TAG(), "--- GUI DEFINITION DONE --");

            Log.v(TAG(), "--- HANDLERS ATTACH --");
            // Handlers are attached before mapObjectsOnGui() and init(), so listeners already fire
            // for values those steps put into the views.
            operations = "attach handler";
            attachHandlers();
            Log.v(TAG(), "--- HANDLERS ATTACHED!! --");

            Log.v(TAG(), "--- MAP OBJECT ON GUI!! --");
            operations = "map on gui";
            mapObjectsOnGui();
            Log.v(TAG(), "--- DONE!! --");

            Log.v(TAG(), "---START EXECUTION INIT OPERATIONS!! --");
            operations = "init";
            init();
            operations = "behaviur init";
            // behaviour() is evaluated twice; an override that creates a new object on each call
            // runs a different instance from the one checked.
            if (behaviour() != null) {
                behaviour().run();
            }
            Log.v(TAG(), "---DONE --");
        } catch(Exception e){
            Log.e(TAG(), "voglio sapere che e` successo during "+operations, e);
            throw e;
        }
    }

    public abstract String TAG();

    public int voiceIndex(){
        return VOICE_INDEX;
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs on every stop, so a spinner left running does not outlive the visible fragment.
        driver().stopSpinningProgress();
    }

    public GlanceFragmentBehavioursAttacher driver() {
        // The field is set at construction, so a new driver is built here only if it became null.
        if (mDriver == null) {
            mDriver = new GlanceFragmentBehavioursAttacher(this);
        }
        return mDriver;
    }
}
