/*
 * Creates a SpinnerManager for a GlanceFragmentActivity when constructed and forwards start and
 * stop of its progress overlay, always starting with no veil-only flag and no margin.
 */
package com.rentetia.app.activities.generic;

import com.rentetia.app.activities.generic.regular.GlanceFragmentActivity;

public class GlanceFragmentActivityBehaviourAttacher {
	 /** SpinnerManager class to hide/show spinning progress dialog*/
	  private  SpinnerManager mSpinnerManager;
	  private GlanceFragmentActivity mContext;
     public GlanceFragmentActivityBehaviourAttacher(GlanceFragmentActivity  context){
		 this.mContext=context;
		mSpinnerManager=new SpinnerManager(context);
	 }

	 public void startSpinnigProgress() {
	        mSpinnerManager.startSpinnigProgress();
	    }
	    public void stopSpinningProgress() {
	        mSpinnerManager.stopSpinningProgress();
	    }

}
