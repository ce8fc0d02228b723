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
	 * Only notifications with the same read value are ordered, newest first: timestamps 100
	 * against 200 give 100, which puts the older one after. read and timestamp must be non-null.
	 */
	@Override
	public int compareTo(StaticNotification another) {
		if (read.intValue() == another.read.intValue())
			return (int) (another.timestamp.longValue() - timestamp.longValue());
		return 0;
	}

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
