/*
 * Handles a push message handed over by GCMBroadcastReceiver. When the intent has extras and the
 * message type is a regular message, it builds a PushNotification from the intent and sends it;
 * send-error and deleted types are ignored. On every path that reaches the end, the intent is
 * passed back to GCMBroadcastReceiver.completeWakefulIntent.
 */
package com.rentetia.app.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.rentetia.app.activities.notifications.behaviours.NotificationsBehaviour;
import com.rentetia.app.dto.PushNotification;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMService extends IntentService {
  private static final String sTAG = "GCMService";

  public static final int NOTIFICATION_ID = 1;

  NotificationsBehaviour notificationsBehaviour = new NotificationsBehaviour();

  public GCMService() {
    super("GCMService");
  }

  @Override protected void onHandleIntent(Intent intent) {
    /**
     * Notification arrives here
     */
    Bundle extras = intent.getExtras();
    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
    String messageType = gcm.getMessageType(intent);

    if (!extras.isEmpty()) {

      if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

      } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

      } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

        // If it's a regular GCM message, do some work.
        Log.v(sTAG, "Completed work @ " + SystemClock.elapsedRealtime());
        // Failures while building or sending the notification are caught and logged, so control
        // still reaches completeWakefulIntent below.
        try {
          PushNotification push = new PushNotification(intent, this);
          push.send();
        } catch (Exception e) {
          Log.e(sTAG, "errore ci fu nella creazione o nel send della notifica");
          e.printStackTrace();
        }
        Log.v(sTAG, "Received: " + extras.toString());
      }
    }
    GCMBroadcastReceiver.completeWakefulIntent(intent);
  }
}
