/*
 * Integer codes for notification kinds, grouped by range: 0 to 4, 10 to 15, 20 and 21, then 30 and
 * 100. The values are not contiguous, so they work as lookup keys, as in
 * ApplicationContext.NOTIFICATIONS, not as array indexes. The class is abstract and holds only
 * constants.
 */
package com.rentetia.app.utils;

/**
 * Notification type codes. They match the keys of ApplicationContext.NOTIFICATIONS, but 14
 * has no label there, and 21 reuses the label of 1.
 */
public abstract class NotificationsTypes {
  
  public static final int NOTIFICATION_FB_ADD_FRIEND = 0;
  public static final int NOTIFICATION_GLANCE = 1;
  public static final int NOTIFICATION_SEARCH_U = 2;
  public static final int NOTIFICATION_ANSWER_UR_SEARCH = 3;
  public static final int NOTIFICATION_IS_UR_FRIENDS = 4;

  public static final int NOTIFICATION_SENT_FRIEND_GLANCE = 21;
  
  public static final int NOTIFICATION_COMMENT_POST_OF = 10;
  public static final int NOTIFICATION_COMMENTS_HIS_POST = 11;
  public static final int NOTIFICATION_COMMENTS_YOUR_POST = 12;
  public static final int NOTIFICATION_LIKES_YOUR_POST = 13;
  public static final int NOTIFICATION_LIKES_YOUR_POST_COMMENT = 14;
  public static final int NOTIFICATION_WROTE_REPORT_POST = 15;

  public static final int NOTIFICATION_SENT_MESSAGE = 20;
  public static final int NOTIFICATION_SUBSCRIBE_TO_RENTETIA = 30;
  public static final int NOTIFICATION_USER_CHECKED_IN_YOUR_ROUTE = 100;
}
