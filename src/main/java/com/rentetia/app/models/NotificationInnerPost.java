/*
 * Post received inside a notification. toPost copies its lowercase fields into the Post fields and
 * its Extends, and returns this same object.
 */
package com.rentetia.app.models;

public class NotificationInnerPost extends Post {

	public String postid;

	public String author;

	public String authorid;

	public String cityid;

	public String channel;

	public String route;

	public String warning;

	public Post toPost() {
		this.postId = postid;
		this.username = author;
		this.userId = authorid;
		this.cityId = cityid;
		ext.channel = channel;
		ext.checkinRoute = route;
		// Any warning value other than "0" becomes true; a null warning throws.
		ext.warning = !warning.equals("0");
		return this;
	}

}
