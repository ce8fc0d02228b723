package com.cg.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.cg.utils.net.GlanceResponse;
import com.cg.utils.net.status.ResponsesManager;
import com.google.gson.JsonElement;

import java.util.Map;

public abstract class GlanceRequestCallBack  implements IAsyncGlanceCallBack{
	
	private static final String TAG = "GlanceRequestCallBack";

	/**set to false when a response carries an internal exception status */
	public static boolean EVERYTHING_OK = true;
	
	public Uri mUri;
	public String mCacheDiscriminator=null;
	protected boolean skipMutiResponces=false;
	private Context context;

	public Context getContext() {
		return context;
	}

	public GlanceRequestCallBack(Context context) {
		super();
		this.context = context;
	}

	public void setContext(Context context) {
		this.context = context;
	}


	public  void beforeCall(){};
    

    /**get a response (reach the callback)
     * do any cheking routine and dispatch child responses
     * before calling success or failure
     *  
     * **/
    public  void giveBack(GlanceResponse glanceResponse) {
    	GlanceResponse successResponse;
    	try {
			if(internalErrorsControl(glanceResponse)){
				// A response is split only when splitting is not skipped, source is not "OAUTH",
				// and data is an object with no "data" member. Each member then becomes a child
				// tagged by its key. getSource() must be non-null here, or the catch reports
				// failure.
				if (!skipMutiResponces && !glanceResponse.getSource().equals("OAUTH") && glanceResponse.getData().isJsonObject() && glanceResponse.getData().getAsJsonObject().get("data")==null) {
					//multi response managment (dispatching)
				   // iterate over each child response in json object
					for (Map.Entry<String, JsonElement> childResponseJson : glanceResponse.getData().getAsJsonObject().entrySet() ) {
						String responseName = childResponseJson.getKey(); 
						GlanceResponse childResponse = buildResponseFromJson(childResponseJson.getValue());
						if (internalErrorsControl(childResponse)) {
							childResponse.setTag(responseName);
							glanceResponse.eat(childResponse);
						} else {
							// A child with an exception status ends giveBack here as a failure.
							failure(beforeFailure(childResponse));
							return ;						
						}
					}		
				} 
			} else {
				Log.w(TAG, "internalErrorsControl");
				failure(beforeFailure(glanceResponse));
				return ;
				
			}

	    	// Exceptions from beforeSuccess land in the catch and become a failure with the
	    	// message "error".
	    	successResponse = beforeSuccess(glanceResponse);
	    	
        } catch (Exception e) {
        	Log.e(TAG,"errors on response giveback"+e.toString());
        	glanceResponse.setMessage("error");
        	failure(beforeFailure(glanceResponse));	
        	return;
        }
    	// This call sits outside the try, so exceptions thrown by success propagate instead of
    	// turning into failure.
    	success(successResponse);
    }
    
    /** true unless the response status is an internal exception code
     */
	protected boolean internalErrorsControl(GlanceResponse glanceResponse) {
	  	if (ResponsesManager.isException(glanceResponse.status)) {
			// The flag is static and shared by every callback, and nothing here sets it back to
			// true.
			EVERYTHING_OK=false;
    	 	return false;	
    	}
		return true;
	}


	protected  GlanceResponse buildResponseFromJson(JsonElement childResponseJson) {
		// Each child must be an object with an integer "status", or the exception reaches
		// giveBack's catch. A missing "data" member gives null data.
		Integer status = childResponseJson.getAsJsonObject().get("status").getAsInt();    		

		JsonElement data = childResponseJson.getAsJsonObject().get("data");
		GlanceResponse glanceResponse = new GlanceResponse(status, data);
		return glanceResponse;
	}



	
    
    /** 
     * <ul>some example of what can do:
     * <li> bind new context 
     * <li> post save response, used to correnct some server hithcup
     * <li> some query manupulation </ul> 
     * *
     * @param glanceResponse
     * @return
     */
	public GlanceResponse beforeSuccess(GlanceResponse glanceResponse) {
		return glanceResponse;
	}
	
    
    
    /** 
     * <ul>some example of what can do:
     * <li> reset status code response (example from error 501 force to 200, creating new context</ul> 
     * *
     * @param glanceResponse
     * @return
     */
	public GlanceResponse beforeFailure(GlanceResponse glanceResponse) {
		return glanceResponse;
	}
	
	/**real time to use the response data
	 *  
	 * @param GlanceResponce
	 */
	public abstract void success(GlanceResponse glanceResponse);

	/**
	* @param GlanceResponce
	* received a NO 200 status code http response	 
	*/	
	public abstract void failure(GlanceResponse glanceResponse);
}
