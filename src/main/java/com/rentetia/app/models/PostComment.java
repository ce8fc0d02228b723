package com.rentetia.app.models;

import com.cg.GlanceModel;
import com.rentetia.app.dto.IGuestbookObj;

public class PostComment extends GlanceModel implements IGuestbookObj {

	public String postId;

	public String userComment; // viene riempito quando presenta un nuovo commento

	public String userCommentUsername;

	public String userId; // riempito quando ce l'hai gia' (essendo di tipo post)

	public String comment;
	
	public long timestamp;
	
	/**
	 * Always returns the fixed value 12, whereas Post returns its stored type field.
	 */
	@Override
	public int getType() {
		return 12;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

}
