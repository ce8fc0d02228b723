package com.rentetia.app.activities.generic;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.rentetia.app.activities.generic.regular.GlanceActionBarFragmentActivity;
import com.rentetia.app.activities.generic.regular.GlanceFragment;
import com.rentetia.app.activities.generic.regular.GlanceFragmentActivity;

/**
 * Carries request and result data between GlanceFragments and a spinner for the host activity.
 * Request code, target voice index and params travel as Intent extras under fixed keys.
 */
public class GlanceFragmentBehavioursAttacher {

    private GlanceFragment hostFragment;
    private Bundle mParams;
    private GlanceActionBarFragmentActivity mActionBarActivityContext=null;
    private GlanceFragmentActivity mActivityContext=null;

    /** Manage spinner progress status*/
    private SpinnerManager mSpinnerManager;
    private static final String sTag="GlanceFragmentBehavioursAttacher";

    /** Save target fragment voiceIndex for setResult purpose*/
    private int mTargetVoiceIndex=-1;

    /*mRequest is the code of the request made to the parent (or itself)*/
    protected int mRequest=-1;

    /**
     * Leaves hostFragment null, so init() and makeRequestIntent(int) would fail on this instance.
     */
    public GlanceFragmentBehavioursAttacher() {
    }

    public GlanceFragmentBehavioursAttacher(GlanceFragment contextFragment) {
        hostFragment=contextFragment;
    }

    /** Creates the spinner manager for the host fragment's activity*/
    public void init() {

        // Call this only once the fragment is attached, since it reads getActivity(). Until then
        // mSpinnerManager stays null and the spinner methods fail. If the activity matches both
        // types, the second manager replaces the first.
        if(hostFragment.getActivity() instanceof GlanceActionBarFragmentActivity){
            mActionBarActivityContext=(GlanceActionBarFragmentActivity )hostFragment.getActivity();
            mSpinnerManager=new SpinnerManager(mActionBarActivityContext);
        }

        if(hostFragment.getActivity() instanceof GlanceFragmentActivity){
            mActivityContext=(GlanceFragmentActivity) hostFragment.getActivity();
            mSpinnerManager=new SpinnerManager(mActivityContext);
        }

    }

    public void startSpinnigProgress(boolean... guiBlock) {
        // Not wrapped in try, unlike stopSpinningProgress, so a missing manager throws to the
        // caller.
        mSpinnerManager.startSpinnigProgress(guiBlock);
    }
    public void stopSpinningProgress() {
       try{
           mSpinnerManager.stopSpinningProgress();
       }catch (Exception ex){
           Log.e(sTag, "fire exception in stop spinnignProgress");
       }
    }

    /**GEt a ready to use intent from target (can be same fragment or parent fragment)
    * @param requestCode: request code to make from hostFragment(caller) target fragment(callee)
    * @param target: the target fragment that will receive request
    * @param params: extra parameters passed with the request
     * @return return an intent with the parameters of the request*/
    public Intent makeRequestIntent(int requestCode,GlanceFragment target ,Bundle params){
        // These keys must match the ones setRequest reads back.
        Intent data = new Intent();
        data.putExtra("requestForAction", requestCode);
        data.putExtra("targetVoiceForResult",target.voiceIndex());
        data.putExtra("resultParams",params);
        return  data;
    }
    /**GEt a ready to use intent from target (can be same fragment or parent fragment)
     * @param requestCode: request code to make from hostFragment(caller) to target fragment(callee)
     * @return return an intent with the parameters of the request*/
    public Intent makeRequestIntent(int requestCode) {
      return  makeRequestIntent(requestCode,hostFragment,null);
    }
    /** Set this fragment request to perform action*/
    public void setRequest(Intent data){
        // Both extras must be present as Integer. A missing one unboxes null and throws.
        mRequest= (Integer) data.getExtras().get("requestForAction");
        mTargetVoiceIndex=(Integer) data.getExtras().get("targetVoiceForResult");
    }

    /** Communicate the result of this fragment work*/
    public void setResult(int result){
        setResult(result,null);
    }

    public void setResult(int result,Bundle params){
        Intent resultIntent=new Intent();
        // mRequest stays -1 unless setRequest ran first.
        resultIntent.putExtra("requestForAction", mRequest);
        resultIntent.putExtra("result_code", result);
        resultIntent.putExtra("resultParams",params);
    }

    /** Get parameters associated to this fragment task*/
    public Bundle params() {
        return mParams;
    }

    /** Set these parameter as the fragment execution body*/
    public void setParams(Bundle params) {
        mParams=params;
    }

    public int getRequest() {
        return  mRequest;
    }

}
