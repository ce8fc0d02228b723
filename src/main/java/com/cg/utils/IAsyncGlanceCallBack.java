package com.cg.utils;

import com.cg.utils.net.GlanceResponse;

/**
 * giveBack calls at most one of these per response.
 */
public interface IAsyncGlanceCallBack {
	
	/**real time to use the response data
	 *  
	 * @param GlanceResponce
	 */
	public void success(GlanceResponse glanceResponse);

	/**received a NO 200 status code http response
	 * 
	 * 
	 * @param glanceResponse
	 */
	public void failure(GlanceResponse glanceResponse);
	
}
