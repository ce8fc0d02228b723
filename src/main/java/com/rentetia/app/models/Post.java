/*
 * Guestbook post model whose extra attributes sit in a nested Extends object, serialized under the
 * JSON key "extends". Keys are built by joining ids with "-". decodePK splits such a key back into
 * post id, user id and an optional timestamp at the fixed indexes below.
 */
package com.rentetia.app.models;

import com.cg.GlanceModel;
import com.rentetia.app.dto.IGuestbookObj;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.StringTokenizer;

public class Post extends GlanceModel implements IGuestbookObj {

	public String postId;

	public String userId;

	public String username;

	public String text;

	public long timestamp;

	public int likes;

	public String cityId;

	public String photoId = "none";

	public int comments;

	@SerializedName("extends")
	public Extends ext;

	public int type;
	
	/**
	 * Marked transient, so both Java serialization and Gson's default settings skip it.
	 */
	public transient boolean asBadge = false;
	
	@SerializedName("isLikedByMe")
	public int ilikeit = 0;

	public Post() {
		ext = new Extends();
	}

	public class Extends implements Serializable {

		public String subjectName;

		public String channel;

		public String channelColor;

		public String subjectId;

		public long checkinId;

		public int activityType;

		public String ownerId;

		public boolean warning;

		public String checkinRoute;

		public String medias;

	}

	public String getPK() {
		return userId + "-" + postId;
	}

	public String getExtendedPK() {
		return postId + "-" + userId + "-" + timestamp;
	}

	public String getPKOLD() {
		return userId + "-" + timestamp;
	}

	public static final int USER_ID_INDEX = 1;

	public static final int POST_ID_INDEX = 0;

	public static final int TIMESTAMP_INDEX = 2;

	/**
	 * Expects the post id first, as getExtendedPK builds it. "7-42-1000" gives post 7, user 42 and
	 * timestamp 1000. "7--42-1000" has three dashes, so the user id becomes "-42". "7-42" leaves
	 * the timestamp null. Fewer than two tokens throws.
	 */
	public static String[] decodePK(String pkstring) {
		String[] pks = new String[3];
		int occurences = pkstring.length() - pkstring.replace("-", "").length();
		StringTokenizer stk = new StringTokenizer(pkstring, "-");
		pks[POST_ID_INDEX] = stk.nextToken();
		pks[USER_ID_INDEX] = "";
		// more than two separators means the user id itself is negative
		if (occurences > 2)
			pks[USER_ID_INDEX] += "-";
		pks[USER_ID_INDEX] += stk.nextToken();
		if (stk.hasMoreElements())
			pks[TIMESTAMP_INDEX] = stk.nextToken();
		return pks;

	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

}
