package com.rentetia.app.activities.generic;

import android.content.Intent;
import android.os.Bundle;

import com.cg.CGClient;
import com.rentetia.app.activities.generic.regular.GlanceActionBarFragmentActivity;
import com.rentetia.app.activities.generic.regular.GlanceFragment;
import com.rentetia.app.activities.generic.regular.GlanceFragmentActivity;
import com.rentetia.app.utils.ApplicationContext;

/**
 * Behaviour Class are used to distribute (normally hidden) pieces of Activity
 * Logic, specially in case of modularized fragments components or delegated
 * behaviours. This mechanism allows 'injection' of code in specific
 * Lifecyclemanaged portions, normally holding long running code.
 */

public abstract class GlanceBehaviour<T> {

    /* Codes of results returned by built-in / overriden behaviours */
    public static final int ROUTING_REQUEST = 0;

    /* Context of the behaviour (Activity or Fragment) */
    protected T	glanceContext	= null;
    /**
     * data, requestCode and options are set by startBehaviourForResult and read back by setResult.
     * Calling setResult before any start call reports request code 0 and null data.
     */
    protected Intent data;
    protected int requestCode;
    public  	Bundle	options;


    public GlanceBehaviour(T glanceFragmentActivityContext) {
        glanceContext = glanceFragmentActivityContext;
    }

    /**
     * The second argument is ignored. This constructor behaves like the one-argument one.
     */
    public GlanceBehaviour(T
                                   glanceFragmentActivityContext, Object fakeoneToMaskNormalUsage) {
        glanceContext = glanceFragmentActivityContext;
    }

    public T getBehaviourContext() {
        return glanceContext;
    }

    public CGClient api() {
        return ApplicationContext.api();
    }


    /**The run method of the behaviour*/
    public abstract void run();

    /**
     * Only stores the request details and does not call run().
     */
    public void startBehaviourForResult(Intent data, int requestCode, Bundle featuresOptions) {
        this.data=data;
        this.requestCode=requestCode;
        this.options=featuresOptions;
    }

    public void startBehaviourForResult(int requestCode, Bundle featuresOptions) {
        startBehaviourForResult(null,requestCode, featuresOptions );
    }

    public void startBehaviourForResult(int requestCode) {
        startBehaviourForResult(null,requestCode, null );
    }

    public void startBehaviourForResult(Intent data, int requestCode) {
        startBehaviourForResult(data,requestCode, null );
    }

    /**
     * Posts the result to the UI thread, so it may be called from a worker thread. Does nothing
     * when the context is null. The type checks are independent, so a context matching several
     * types receives the result once per match.
     */
    public  void setResult(final int resultCode){
        if(getBehaviourContext()!=null){
            if(glanceContext instanceof  GlanceFragmentActivity){
                ((GlanceFragmentActivity)glanceContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((GlanceFragmentActivity)glanceContext).onBehaviourResult(requestCode,resultCode, data);
                    }
                });
            }

            if(glanceContext instanceof  GlanceActionBarFragmentActivity){
                ((GlanceActionBarFragmentActivity)glanceContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((GlanceActionBarFragmentActivity)glanceContext).onBehaviourResult(requestCode,resultCode, data);
                    }
                });

            }

            // A fragment detached from its activity has no screen to hand the result to.
            if(glanceContext instanceof  GlanceFragment && ((GlanceFragment)glanceContext).getActivity() != null){
                ((GlanceFragment)glanceContext).getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((GlanceFragment)glanceContext).onBehaviourResult(requestCode,resultCode, data);
                    }
                });
            }

        }
    }
}
