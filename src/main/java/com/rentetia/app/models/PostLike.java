/*
 * Like on a post, keyed by getPK as postId, userId and userLiked joined with "-".
 */
package com.rentetia.app.models;

import com.cg.GlanceModel;

public class PostLike extends GlanceModel {

	// key e' del tipo postid-userid-userliked

	public String postId;

	public String userId;

	public String userLiked;

	public String userLikedUsername;

	public String timestamp;

	public String getPK() {
		return postId + "-" + userId + "-" + userLiked;
	}

}
