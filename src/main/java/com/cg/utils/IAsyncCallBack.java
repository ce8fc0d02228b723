package com.cg.utils;

/**
 * AsyncStack calls only success, including for chains stopped by an action.
 */
public interface IAsyncCallBack <T> {
	
	/**real time to use the response data
	 *  
	 * @param result the result value
	 */
	public void success(T result);

	/** Upon Http code excpetion response this method is call
	 * 
	 * @param t - exception for example lack internet connection.
	 *
	 * associate success callback
	 */
	public void failure(Throwable t);
	
}
