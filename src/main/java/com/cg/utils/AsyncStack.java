package com.cg.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Runs the added actions in insertion order on a background thread, and every action shares one
 * response map.
 */
public class AsyncStack extends AsyncTask<Object, Integer, AsyncStackResponse> {

	private static final String TAG = "com.glanceauth.utils.AsyncStack";
	
	/** list action to be performed  */
	private ArrayList<GlanceAction> actionsLineUp =new ArrayList<GlanceAction>();
		
	/** object used for the exchange of resurces in actionlineup*/
	private AsyncStackResponse shareResources =new AsyncStackResponse();
	
	/** object that will receive the action result chin */
    private IAsyncCallBack<AsyncStackResponse> callback;
  
    
    /** 
     * construstor 
     * 
     * @param callback object that will receive the result chin
     * 
     * **/    
    public AsyncStack(IAsyncCallBack<AsyncStackResponse> callback){
    	Log.d(TAG,"create actions line up object");
        this.callback = callback;
        Log.d(TAG,"DONE");
    }   
    
    /**executes the action sequence    
     * results records in shareRessources object s the content and access to objects used in action lineup */
    @Override
    protected AsyncStackResponse doInBackground(Object... params) {
      	Log.d(TAG,"start action executions");
      	
    	// Add every action before execute(), because this loop reads the list on the worker
    	// thread.
    	Iterator<GlanceAction> actions = actionsLineUp.iterator();	
    	
    	while(actions.hasNext()) {
    		// Each action receives the shared map before execute(), so it sees whatever earlier
    		// actions stored there.
    		GlanceAction currentAction = actions.next();
    		Log.d(TAG,"process action "+ currentAction.getActionTag()+"...");
	
    		//load resurces need to exec
			currentAction.catchResources(shareResources);
				
    		//exec action
			currentAction.execute();
			
			//if last action are stop resurces chains (break lineup)
			if((currentAction.getState()!= 1)){
		    	// Any state other than 1 stops the chain and skips the remaining actions. result
		    	// then records that state and stopAction records that action's tag.
		    	Log.d(TAG,"lineup Already finished");
		    	
				//send error code state to main
		    	shareResources.setResult(currentAction.getState());
		    	Log.d(TAG,"state"+currentAction.getState());
		    	
				//set last action 
				shareResources.setStopAction(currentAction.getActionTag());
				Log.d(TAG,"release resources and return "+currentAction.getState());
				return shareResources;
			}

			Log.d(TAG,"process done go AHEAD.....");
		}

    	// Reached when every action returned 1 or the lineup is empty. result stays 4 and
    	// stopAction stays "finalAction".
    	return shareResources;
    }
    
    public HashMap<String, Object> getShareResources(){
    	return shareResources;
    }
    
    public Integer getOperationsResult(){
    	return shareResources.getResult();
    }
    
	@Override
    protected void onPostExecute(AsyncStackResponse result) {	
		// Always calls success, even for a stopped chain, so the receiver must check getResult or
		// lineUpExecutionComplete.
		callback.success(result);
        super.onPostExecute(result);
    }

    /**
     * add action in actionsLineUp list
     */
    public void addAction(GlanceAction action){
    	Log.d(TAG,"add action to lineup "+action.getActionTag());
    	actionsLineUp.add(action);
    	Log.d(TAG,"done");
    }
    
  
    
}
