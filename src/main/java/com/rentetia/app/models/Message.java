/*
 * Chat message model. A new message stamps localTimestamp with the current time and starts with
 * mDelivered at 1. isMine compares sender with the userId of the current user from Me.
 */
package com.rentetia.app.models;

import com.cg.GlanceModel;
import com.rentetia.app.managers.Me;

public class Message extends GlanceModel {

	public String sender;

	public String receiver;

	public String text;

	public long timestamp = -1;

	public long localTimestamp;

	public String dateString;
	
	public String timeString;
	
	public int mDelivered;
	

	public Message() {
		this.localTimestamp = System.currentTimeMillis();
		mDelivered = 1;
	}

	public boolean isMine() {
		Me me = Me.getInstance();
		GlanceUser user = me.current();
		boolean returnValue = user.userId.equals(this.sender);
		return returnValue;
	}
}
