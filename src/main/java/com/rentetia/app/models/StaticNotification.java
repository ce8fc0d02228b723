/*
 * Notification model whose Content holds the part a notification carries: a new friend, a request,
 * a message or a post, each a key plus a data record. Every nested type is Serializable. compareTo
 * sets the display order.
 */
package com.rentetia.app.models;

import java.io.Serializable;

public class StaticNotification implements Serializable, Comparable<StaticNotification> {

	public String id;

	public Content content;

	public String userFired;

	public Integer type;

	public Long timestamp;

	public Integer read;

	/**
	 * Unread (read 0) before read; notifications with the same read value newest first.
	 * read and timestamp must be non-null.
	 */
	@Override
	public int compareTo(StaticNotification another) {
		// Example: read values 0 and 1 put the unread one first. Two notifications with read 0 at
		// timestamps 100 and 200 sort 200 before 100. Other read values sort by their number.
		if (read.intValue() == another.read.intValue())
			return Long.compare(another.timestamp.longValue(), timestamp.longValue());
		return Integer.compare(read.intValue(), another.read.intValue());
	}

	/**
	 * Wraps a post notification as a key and a NotificationInnerPost, which toPost turns into a
	 * Post.
	 */
	public static class PostRequest implements Serializable {
		public String key;
		public NotificationInnerPost data;
	}

	public static class Content implements Serializable {

		public Friend newfriend;

		/**
		 * Refers to the nested StaticNotification.Request, not com.rentetia.app.models.Request.
		 */
		public Request request;

		public Mex mex;

		public PostRequest post;

		// in caso di variazione nickname
		public String currentnickname;

		public String owner;

		public String sender;

	}

	public static class Friend implements Serializable {

		public Number key;

		public Data data;

	}

	public static class Data implements Serializable {

		public String note;

		public Number age;

		public String name;

		public String userId;

		public Number city;

		public String surname;

		public String userWanted;

		public String userResearching;

		public Integer searchId;

		public Integer searchType;

		public Integer type;

	}

	public static class Request implements Serializable {

		public String key;

		public Data data;

	}

	public static class Mex implements Serializable {

		public String key;

		public DataInternal data;
	}

	public static class DataInternal implements Serializable {

		public String sender;

		public String receiver;

		public String text;

		public Long timestamp;

		public String userWanted;

		public String userResearching;
	}
}
