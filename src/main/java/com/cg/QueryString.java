/*
 * Holds the query names the app sends as string constants, mostly in resource.action form, grouped
 * loosely into reads, write actions, request handling and social or post updates.
 */
package com.cg;

public class QueryString {
/**
 * The index action of the me resource.
 */
public final static String ME = "me.index";

public final static String ME_NEARBYSEARCH      = "me.nearbysearch";
public final static String ME_SITUATION      = "me.situation";
/**
 * MESSAGE and CONVERSATION carry only a resource name with no action suffix.
 */
public final static String MESSAGE = "message";
public final static String CONVERSATION = "conversation";
public final static String STATION_LIST = "station.list";
public final static String STATION_AROUND = "station.around";
/**
 * Notification constants use the pushnotification resource prefix, not notifications.
 */
public final static String NOTIFICATIONS_LIST = "pushnotification.list";

public final static String REQUEST_INDEX = "request.index";
public final static String FRIEND_LIST = "friend.list";

/**
 * The constant name differs from its value, which targets the me action of the registration
 * resource.
 */
public final static String ME_UNSUBSCRIBE = "registration.me";
public final static String CONVERSATION_DELETE = "conversation.delete";
public final static String MESSAGE_INSERT = "message.insert";
public final static String NOTIFICATIONS_READ = "pushnotification.read";
public final static String NOTIFICATIONS_READ_MANY = "pushnotification.readmany";
public final static String SEARCH_INSERT = "search.insert";

/**
 * These six constants cover ignoring or accepting glance, sent and received requests under the
 * request resource.
 */
public static final String REQUEST_IGNOREGLANCEREQUEST = "request.ignoreglancerequest";
public static final String REQUEST_IGNORESENDREQUEST = "request.ignoresendrequest";
public static final String REQUEST_ACCEPTGLANCEREQUEST = "request.acceptglancerequest";
public static final String REQUEST_ACCEPTSENDREQUEST = "request.acceptsendrequest";
public static final String REQUEST_IGNORECEIVEDREQUEST = "request.ignorereceivedrequest";
public static final String REQUEST_ACCEPTRECEIVEDREQUEST = "request.acceptreceivedrequest";

public final static String FRIEND_FACEBOOK = "friend.facebook";
public final static String FRIEND_FACEBOOKINVITE = "friend.facebookinvite";

// REQUEST
public final static String REQUEST_SENDGLANCE = "request.sendglance";
public final static String REQUEST_IGNOREFACEBOOKREQUEST = "request.ignorefacebookrequest";
public final static String REQUEST_ACCEPTFACEBOOKREQUEST = "request.acceptfacebookrequest";


/**
 * REGISTRATION, like MESSAGE, has no action part.
 */
public final static String REGISTRATION = "registration";
public final static String CHECKIN_INSERT = "checkin.insert";
/**
 * CHECKIN_EVENT's value is the insertevent action of checkin.
 */
public final static String CHECKIN_EVENT = "checkin.insertevent";
public final static String POST_INSERT = "post.insert";
/**
 * Like and comment-like constants pair an insert value with a delete value.
 */
public final static String POSTLIKE_INSERT = "postlike.insert";
public final static String POSTLIKE_DELETE = "postlike.delete";
public final static String POSTCOMMENTLIKE_INSERT = "postcommentlike.insert";
public final static String POSTCOMMENTLIKE_DELETE = "postcommentlike.delete";
public final static String POSTCOMMENT_INSERT = "postcomment.insert";
}
