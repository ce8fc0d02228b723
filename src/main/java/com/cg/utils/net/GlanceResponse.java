/*
 * Carries one server or internal result: a status code, JSON data, message and source tag. A
 * response can collect child responses by tag through eat. GlanceRequestCallBack splits multi-part
 * replies this way. Statuses that match an InternalResponces code are treated as internal failures
 * by ResponsesManager.isException.
 */
package com.cg.utils.net;

import android.util.Log;

import com.cg.utils.net.status.InternalResponces;
import com.cg.utils.net.status.Status;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.LinkedHashMap;

public class GlanceResponse{

	/**status code of the response
	 */
	public int status;

	/** beffer time where a response calbck is fired and the beginning of the request
	 */
	public long time;

	
	/**message describing the status
	 */
	public String message;
	
	
	/**optional error description
	 */
	public String optionalErrorText;
	
	public JsonElement data;
	public LinkedHashMap<String,GlanceResponse> childResponses =null;
	
    private String tag;
    
	/**
	 *  origin of the response, for example INTERNAL or OAUTH
	 */
	public String source;
	
	public GlanceResponse(int statusCode,JsonElement data){
		this.status = statusCode;
		this.data =data;
	}
	
	/**
	 * Maps the exception's simple class name to an InternalResponces constant by case-insensitive
	 * field name. For example, SocketTimeoutException gives 706, and ConnectException matches
	 * CONNECTEXCEPTION for 703. Unmatched exceptions keep their own message and get 1001. Data
	 * stays null here.
	 */
	public GlanceResponse(Exception e){
		Log.e("GlanceResponse","glanceResponce with error:"+e.getClass().getSimpleName());

		Status genericError = InternalResponces.getStatusByName(InternalResponces.class,e.getClass().getSimpleName());
		this.source ="INTERNAL";
		this.message=(genericError==null)?e.getMessage():genericError.message;
		this.status =(genericError==null)?1001:genericError.code;
	}


	public String getSource() {
		return source;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public JsonElement getData() {
		return data;
	}

	public boolean dataIsJsonArray(){
		return data instanceof JsonArray;
	}
	
	public void setData(JsonElement data) {
		this.data = data;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getOptionalErrorText() {
		return optionalErrorText;
	}

	public void setOptionalErrorText(String optionalErrorText) {
		this.optionalErrorText = optionalErrorText;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}


	/**
	 * The map is created on first use and keeps insertion order. A child with a tag already
	 * present replaces the earlier one.
	 */
	public void eat(GlanceResponse childResponse) {
		childResponses = (childResponses==null)?new  LinkedHashMap<String, GlanceResponse>():childResponses;
		childResponses.put(childResponse.getTag(),childResponse);
	}


	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

}
