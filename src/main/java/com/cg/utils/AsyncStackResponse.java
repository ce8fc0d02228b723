package com.cg.utils;

import java.util.HashMap;

/**
 * object that map the call back of the stackAction chain  
 */
public class AsyncStackResponse extends HashMap<String, Object>{

	/**
	 * These defaults stand for a completed chain. Actions may add keys, but must not store other
	 * types under these two or the getters' casts throw.
	 */
	public AsyncStackResponse() {
		//set default value callback
		this.put("result", 4);
		this.put("stopAction", "finalAction");
	}
	
	public void setResult(int value){
		this.put("result", value);
	}

	public int getResult(){
		return (Integer)this.get("result");
	}
	
	public void setStopAction(String value){
		this.put("stopAction", value);

	}

	public String getStopAction(){
		return (String)this.get("stopAction");
	}
	
	/**
	 * @returns false if operation has finish the whole
	 * chain from error
	 * */
	public boolean lineUpExecutionComplete(){
		// True only while stopAction still holds the constructor default.
		return this.get("stopAction") == "finalAction";
	}
	
}
