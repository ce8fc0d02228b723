/*
 * Keeps one WebSocket connection to a chat server and routes its traffic either to the
 * conversation screens or to stored notifications. socketAttach reads the endpoint from
 * application metadata, installs trust managers built from a bundled certificate when the endpoint
 * is wss, and connects. The server answers with status codes that drive onMessage: the connected
 * code triggers doHandshake with the access token, the handshake code reports success to the
 * IConnectListener, and the message code parses a Message and passes it to
 * notifyDatasAreChangedOnConversationContext. mStatus is shared state written by socketAttach,
 * onMessage, onDisconnect and onError, and bound clients reach the instance through
 * ConversationServiceBinder.
 */
package com.rentetia.app.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.cg.utils.GlanceUtility;
import com.rentetia.app.activities.conversations.ConversationDetailActivity;
import com.rentetia.app.activities.conversations.ConversationsFragment;
import com.rentetia.app.dto.Conversation;
import com.rentetia.app.managers.ConversationManager;
import com.rentetia.app.models.Message;
import com.rentetia.app.models.StaticNotificationMsg;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.mapper.ConversationUtils;
import com.rentetia.app.utils.network.WebSocketClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.TrustManagerFactory;

public class ConversationService extends IntentService implements WebSocketClient.Listener {

  private static final String TAG = "ConversationService";
  private static final String NODE_CHAT_END_POINT = "com.cg.chatserver.endpoint";
  final private IBinder mBinder = new ConversationServiceBinder();
  /**
   * Replaced by a new client on every socketAttach that connects; until the first one it is null,
   * so a send before then throws inside the try blocks of doHandshake or sendMessage and is only
   * logged.
   */
  public WebSocketClient mClient;
  private ConversationsFragment mConversationActivityList;
  private ConversationDetailActivity mConversationDetailActivity;
  private IConnectListener mIConnecting = null;
  /**
   * Starting at DISCONNECTED lets the first socketAttach pass its guard and connect.
   */
  private NodeResponse mStatus = NodeResponse.DISCONNECTED;

  public ConversationService() {
    super("ConversationService");
  }

  public ConversationService(String name) {
    super(name);
  }

  public NodeResponse getStatus() {
    return mStatus;
  }

  public void onCreate() {
    super.onCreate();
  }

  /**
   * Opens a connection only when the status is null, RESULT_SERVER_ERROR or DISCONNECTED, so
   * repeated calls while CONNECTING or after a handshake leave the current client alone.
   */
  public void socketAttach() {
    if (mStatus == null || mStatus == NodeResponse.RESULT_SERVER_ERROR
        || mStatus == NodeResponse.DISCONNECTED) {
      String endPoint =
          GlanceUtility.getMetadataApplication(ApplicationContext.getInstance(), NODE_CHAT_END_POINT);

      // try to setting certificate for ssl authentication
      // only if uri contain wss:// else continue without problem
      mClient = new WebSocketClient(URI.create(endPoint), this, null);
      try {
        // Any failure while building the trust store is caught and only logged, and the connection
        // attempt below still goes ahead.
        if (endPoint.contains("wss:")) {

          // Load CA
          CertificateFactory cf = null;
          cf = CertificateFactory.getInstance("X.509");
          InputStream caInput = ApplicationContext.getInstance().getAssets().open("certificates/chat.crt");
          Certificate ca;
          try {
            ca = cf.generateCertificate(caInput);
            System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
          } finally {
            caInput.close();
          }

          // Create a KeyStore containing our trusted CAs
          String keyStoreType = KeyStore.getDefaultType();
          KeyStore keyStore = KeyStore.getInstance(keyStoreType);
          // Loading with null arguments creates an empty keystore, which must be initialized this
          // way before setCertificateEntry can add the bundled CA.
          keyStore.load(null, null);
          keyStore.setCertificateEntry("ca", ca);

          // Create a TrustManager that trusts the CAs in our KeyStore
          String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
          TrustManagerFactory tmf = null;

          tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
          tmf.init(keyStore);
          WebSocketClient.setTrustManagers(tmf.getTrustManagers());
        }
      } catch (Exception e) {
        Log.e(TAG, "certificate exception");
      }

      // CONNECTING lets onError tell a failed first connect (reported to the listener) apart from
      // later errors. It is set before connect(), whose thread may already report back.
      mStatus = NodeResponse.CONNECTING;
      mClient.connect();
    }
  }

  /**
   * Runs when onMessage sees the server's connected code (99); sends the access token with
   * messageType 0, and the server is expected to reply with the handshake code (100).
   */
  protected void doHandshake() {
    try {
      Log.v(TAG, "start handshake");
      JsonObject jsonObj = new JsonObject();
      jsonObj.addProperty("token", ApplicationContext.api().mGlanceToken.accessToken);
      jsonObj.addProperty("messageType", MessageType.OPERATION_MESSAGE_HANDSHAKE.code);

      mClient.send(jsonObj.toString());
      Log.v(TAG, jsonObj.toString() + "is sended");
    } catch (Exception exception) {
      Log.w(TAG, "error in handshake:" + exception.toString());
    }
  }

  /**
   * The peer is the receiver for the user's own messages and the sender for incoming ones; the
   * same rule picks the conversation key in notifyDatasAreChangedOnConversationContext.
   */
  public void sendMessage(Message message) {
    try {
      String receiver;

      if (message.isMine()) {
        receiver = message.receiver;
      } else {
        receiver = message.sender;
      }
      // With HTML escaping disabled, characters such as < or = in the text stay literal in the
      // inner JSON string instead of becoming Gson's unicode escapes.
      Gson gson = new GsonBuilder().disableHtmlEscaping().create();
      JsonObject jsonObjectWrapper = new JsonObject();
      JsonObject messageToApi = new JsonObject();
      JsonObject messageGson = new JsonObject();
      messageGson.addProperty("text", message.text);
      messageGson.addProperty("local_timestamp", message.localTimestamp);
      messageGson.addProperty("friendid", receiver);

      // The message body travels as a JSON string nested in messageToApi.message, not as a nested
      // object.
      messageToApi.addProperty("message", gson.toJson(messageGson));

      jsonObjectWrapper.addProperty("local_timestamp", message.localTimestamp);
      jsonObjectWrapper.addProperty("token", ApplicationContext.api().mGlanceToken.accessToken);
      jsonObjectWrapper.addProperty("messageType", MessageType.OPERATION_MESSAGE_SEND.code);
      jsonObjectWrapper.addProperty("friendId", receiver);
      jsonObjectWrapper.add("messageToApi", messageToApi);

      mClient.send(jsonObjectWrapper.toString());
    } catch (Exception e) {
      Log.w(TAG, "errore in sendMessage");
    }
  }

  /**
   * Attaching the list clears the detail activity, and attaching the detail clears the list, so at
   * most one screen receives updates at a time.
   */
  public void attachConversationActivity(ConversationsFragment conversationActivity) {
    this.mConversationActivityList = conversationActivity;
    this.mConversationDetailActivity = null;
  }

  public boolean iAmInConversationsContext() {
    return this.mConversationDetailActivity != null || this.mConversationActivityList != null;
  }

  public void attachConversationDetailActivity(ConversationDetailActivity activity) {
    this.mConversationDetailActivity = activity;
    this.mConversationActivityList = null;
  }

  /**
   * Stores the message, then refreshes the list if it is attached, or refreshes the detail screen
   * only when its open conversation has the same peer, or otherwise records an unread notification
   * and updates the badge.
   */
  public void notifyDatasAreChangedOnConversationContext(final Message lastMessage) {
    String conversationKey;
    if (lastMessage.isMine()) {
      conversationKey = lastMessage.receiver;
    } else {
      conversationKey = lastMessage.sender;
    }

    // store message in the pool instance
    ConversationUtils.addMessages(lastMessage);
    if (this.mConversationActivityList != null) {
      // if we have ConversationActivity attached
      this.mConversationActivityList.apiCallConversationHiddenAsync();
    } else if (this.mConversationDetailActivity != null) {
      /*
       * It could be we are in ConversationDetailsActivity but not in conversationId=conversationKey
       */
      Conversation converMessageOwner =
          ConversationManager.getInstance().collection().get(conversationKey);
      // Compares by getWith() rather than by key because the detail screen may show a different
      // conversation than the one the message belongs to.
      if (mConversationDetailActivity.mConversation.getWith().equals(converMessageOwner.getWith())) {
        this.mConversationDetailActivity.mConversation = converMessageOwner;
        this.mConversationDetailActivity.refreshConversationListView();
      }
    } else {

      StaticNotificationMsg staticNotification = new StaticNotificationMsg();
      staticNotification.content = null;
      staticNotification.userFired = lastMessage.sender;
      staticNotification.id = System.nanoTime() + "";
      staticNotification.read = 0; // still not read

      // The new notification is put first and the stored ones are appended after it, so the
      // LinkedHashMap saved back to the pool lists the newest notification first.
      Map<String, StaticNotificationMsg> tempMap = new LinkedHashMap<>();
      Map<String, StaticNotificationMsg> alreadyStoredNotifications =
          ApplicationContext.cgpool().find(StaticNotificationMsg.class);
      tempMap.put(staticNotification.id, staticNotification);
      tempMap.putAll(alreadyStoredNotifications);
      ApplicationContext.cgpool().put(tempMap, StaticNotificationMsg.class);
      ApplicationContext.cgpool().persist(StaticNotificationMsg.class);

      ApplicationContext.mainPagerActivity.background().updateNotificationsBadgeMsg();
    }
  }

  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  /**
   * Does nothing with started intents; the service is used through onBind and the binder.
   */
  protected void onHandleIntent(Intent intent) {
    return;
  }

  @Override public void onConnect() {
    Log.v(TAG, "CONNECTED TO NODEJS");
  }

  @Override public void onMessage(String message) {
    try {
      Log.v(TAG, "SERVERCHAT:" + message);
      int status;
      JsonElement jsonData = null;
      Gson gson = new Gson();
      JsonObject responseElement = gson.fromJson(message, JsonObject.class);
      status = responseElement.get("status").getAsInt();
      if (responseElement.get("data") != null && responseElement.get("data").isJsonObject()) {
        jsonData = responseElement.get("data").getAsJsonObject();
      }
      // Each test assigns mStatus before comparing, so mStatus ends at the first matching value;
      // for example, status 100 sets it to 99 and then to 100 and matches there, while a code that
      // matches nothing leaves it at RESULT_MESSAGE_RECEIVED.
      if ((mStatus = NodeResponse.RESULT_SERVER_CONNECTED_OK).status == status) {
        Log.v(TAG, "RESULT_SERVER_CONNECTED_OK");
        this.doHandshake();
      } else if ((mStatus = NodeResponse.RESULT_SERVER_HANDSHAKE_OK).status == status) {
        Log.d(TAG, "RESULT_SERVER_HANDSHAKE_OK");

        if (this.mIConnecting != null) {
          this.mIConnecting.success();
        }
      } else if ((mStatus = NodeResponse.RESULT_SERVER_ERROR).status == status) {
        Log.v(TAG, "server error");
      } else if ((mStatus = NodeResponse.RESULT_MESSAGE_RECEIVED).status == status) {
        Log.v(TAG, "Message BACK FROM SERVER" + message);
        jsonData.getAsJsonObject().get("key").getAsString();
        // A received message arrives as status 2 with data.data holding the Message JSON, which
        // Gson maps directly onto the Message model.
        JsonElement internalData = jsonData.getAsJsonObject().get("data");
        Log.i("json data 1st level", "data: \n" + internalData.toString());
        Gson gson2 = new Gson();
        Message messageObj = gson2.fromJson(internalData, Message.class);
        Log.v(TAG, "RECEIVED localtimestamp: " + messageObj.localTimestamp);
        this.notifyDatasAreChangedOnConversationContext(messageObj);
      }
    } catch (Exception exception) {
      Log.e(TAG, "errore ricezione mexz from server chat" + exception.getMessage());
    }
  }

  public void setConnectionListener(IConnectListener connectListener) {
    this.mIConnecting = connectListener;
  }

  @Override public void onMessage(byte[] data) {
    // No-op.
  }

  @Override public void onDisconnect(int code, String reason) {
    Log.i(TAG, "disconnected code:" + code + " reason:" + reason);
    mStatus = NodeResponse.DISCONNECTED;
  }

  @Override public void onError(Exception error) {
    try {
      // A failure while CONNECTING with a listener is reported through failed() and then falls
      // through to RESULT_SERVER_ERROR, which lets a later socketAttach retry; otherwise a "Socket
      // closed" error marks the socket DISCONNECTED and returns early.
      if (mIConnecting != null && mStatus == NodeResponse.CONNECTING) {
        Log.d(TAG,"connessione al server chat fallita ");
        mIConnecting.failed();
      } else if ("Socket closed".equals(error.getMessage())) {
        mStatus = NodeResponse.DISCONNECTED;
        Log.w(TAG, "socket close unaspected:" + error.getMessage());
        return;
      }
      Log.e(TAG, "errore ci fu server chat:" + error.getMessage());
      mStatus = NodeResponse.RESULT_SERVER_ERROR;
    } catch (Exception e) {
      Log.e(TAG, "on socket error:" + e.toString());
    }
  }

  /**
   * Reorders the stored conversations by the time of their last message, newest first, writes them
   * back as an insertion-ordered map and saves the collection to disk; each conversation needs at
   * least one message, because lastEntry() is dereferenced.
   */
  public void sortConversationsAndSave() {
    LinkedHashMap<String, Conversation> storedConversations =
        ApplicationContext.cgpool().find(Conversation.class);

    List<Map.Entry<String, Conversation>> entries =
        new ArrayList<Map.Entry<String, Conversation>>(storedConversations.entrySet());

    Collections.sort(
        entries,
        new Comparator<Map.Entry<String, Conversation>>() {

          @Override public int compare(Map.Entry<String, Conversation> left,
              Map.Entry<String, Conversation> right) {

            long ta = 0;
            long tb = 0;

            // A delivered message (mDelivered == 1) uses the server timestamp and any other uses
            // localTimestamp; for example, A delivered at 500 and B pending with local time 700
            // sort as B, then A.
            if (left.getValue().messages().lastEntry().getValue().mDelivered == 1) {
              ta = left.getValue().messages().lastEntry().getValue().timestamp;
            } else {
              ta = left.getValue().messages().lastEntry().getValue().localTimestamp;
            }

            if (right.getValue().messages().lastEntry().getValue().mDelivered == 1) {
              tb = right.getValue().messages().lastEntry().getValue().timestamp;
            } else {
              tb = right.getValue().messages().lastEntry().getValue().localTimestamp;
            }
            // newest first
            return Long.compare(tb, ta);
          }
        });

    LinkedHashMap<String, Conversation> sortedMap = new LinkedHashMap<>();

    for (Map.Entry<String, Conversation> entry : entries) {
      sortedMap.put(entry.getKey(), entry.getValue());
    }
    ApplicationContext.cgpool().put(sortedMap, Conversation.class);
    ConversationManager.getInstance().saveMyCollectionToDisk();
  }

  /**
   * The code is sent as the messageType field of outgoing frames.
   */
  public enum MessageType {
    OPERATION_MESSAGE_HANDSHAKE(0),
    OPERATION_MESSAGE_SEND(1);

    public final int code;

    MessageType(int code) {
      this.code = code;
    }
  }

  public interface IConnectListener {
    void success();

    void failed();
  }

  /**
   * CONNECTING and DISCONNECTED are local states set by this service, while the other codes are
   * matched against the status field of server frames in onMessage.
   */
  public enum NodeResponse {
    CONNECTING(0),
    RESULT_MESSAGE_RECEIVED(2),
    RESULT_SERVER_CONNECTED_OK(99),
    RESULT_SERVER_HANDSHAKE_OK(100),
    RESULT_SERVER_ERROR(400),
    DISCONNECTED(-1);

    public final int status;

    NodeResponse(int status) {
      this.status = status;
    }
  }

  public class ConversationServiceBinder extends Binder {
    public ConversationService getService() {
      return ConversationService.this;
    }
  }
}
