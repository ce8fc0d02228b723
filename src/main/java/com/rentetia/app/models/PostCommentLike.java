package com.rentetia.app.models;

import com.cg.GlanceModel;

public class PostCommentLike extends GlanceModel {
	
	public String userThatCommentAndTimestamp; // e' la chiave che indentifica IL COMMENTO
	
	public String userThatLike; // e' chi clicca il like
	
	public int likeTimestamp;
	
	/**
	 * The key is the comment's key followed by the liker's id, joined with "-".
	 */
	public String getPK() {
		return userThatCommentAndTimestamp + "-" + userThatLike;
	}

}
