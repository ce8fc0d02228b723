/*
 * Same fields and key format as PostLike: postId, userId and userLiked joined with "-".
 */
package com.rentetia.app.models;

import com.cg.GlanceModel;

public class PostLikeFriend extends GlanceModel {

	public String postId;

	public String userId;

	public String userLiked;

	public String userLikedUsername;

	public String timestamp;

	public String getPK() {
		return postId + "-" + userId + "-" + userLiked;
	}

}
