/*
 * Declares the two actions a post offers, liking and reporting, each by post id.
 */
package com.rentetia.app.activities.guestbook.interfaces;

public interface Postable {
	public void postLike(String postId);
	public void postReport(String postId);
}
