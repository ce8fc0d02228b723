/*
 * Shows one chat thread with a single friend: it loads the thread's messages from the API, lists
 * them, and sends new ones through the conversation socket service. onCreate takes the friend id
 * from the intent, finds the stored conversation or starts an empty one, attaches to the service
 * and asks for the newest messages. Pulling the list down asks for older ones. Typed text is sent
 * at once, or queued in messagesLineUp while the socket reconnects; the service's success() and
 * failed() callbacks then drain or trim that queue. Rows are built by one shared MessageHolder,
 * which hides the date header, sender details and time whenever they repeat the row above. On
 * stop, trailing messages with no delivery timestamp and empty conversations are dropped, and the
 * socket is disconnected.
 */
package com.rentetia.app.activities.conversations;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cg.AutoMap;
import com.cg.utils.net.GlanceResponse;
import com.rentetia.app.R;
import com.rentetia.app.activities.generic.GlanceActionBarBehaviourAttacher;
import com.rentetia.app.activities.generic.regular.GlanceActionBarFragmentActivity;
import com.rentetia.app.activities.guestbook.adapterHolders.builders.HolderBuilder;
import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.app.dto.Conversation;
import com.rentetia.app.managers.ConversationManager;
import com.rentetia.app.managers.Me;
import com.rentetia.app.models.GlanceUser;
import com.rentetia.app.models.Message;
import com.rentetia.app.models.StaticNotificationMsg;
import com.rentetia.app.services.ConversationService;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.CgDialogFactory;
import com.rentetia.app.utils.mapper.ConversationUtils;
import com.rentetia.app.utils.net.GlanceImagesManager;
import com.rentetia.app.utils.network.RentetiaCallBack;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Chat screen for one friend. As the connection listener it is registered with the conversation
 * service in onResume and unregistered in onStop, so socket results only reach it while it is in
 * the foreground.
 */
public class ConversationDetailActivity extends GlanceActionBarFragmentActivity implements ConversationService.IConnectListener {
    static private final String sTag = "ConvDetailActivity";
    /**
     * Direction flags for apiCallConversationMessages. AHEAD asks for messages newer than the last
     * known one; BACKWARD asks for messages older than the first known one.
     */
    private static final boolean BACKWARD = false;
    private static final boolean AHEAD = true;
    /**
     * Set in onCreate from the user pool by the selected id. It is static so the static
     * MessageHolder can read the friend's name, and it holds whichever friend was opened last.
     */
    private static GlanceUser sFriend;

    public Conversation mConversation;
    public ListView mConversationMessagesListView;
    /**
     * Friend id from the intent extras. It is also the key of this conversation in
     * ConversationManager and in the stored Conversation pool.
     */
    public String mSelectedId;
    private ImageButton mSendButton;
    private ConversationMessagesCB cbConversationMessages;
    private SwipeRefreshLayout mSwipeLayout;
    private EditText editTextMessage;
    private View.OnClickListener mDeleteMe  = new DeleteMe();
    /**
     * Texts typed while the socket was disconnected or in server error, kept in typing order.
     * success() sends them through shotMessages and then empties the list; failed() drops the
     * newest one.
     */
    private List<String> messagesLineUp = new LinkedList<>();
    private AlertDialog serverErrorWindow;
    private boolean mOriginFriendsList = false;

    @Override
    public String TAG() {
        return sTag;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown; the action bar is driven by
        // mActionBarDriver instead.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_detail);

        // BINDINGS /////////////////////////////////////////////////////////////////////////////////////////////////////////
        mConversationMessagesListView = (ListView) findViewById(R.id.conversationMessagesListView);
        mSendButton = (ImageButton) findViewById(R.id.btnSendMsg );
        editTextMessage = (EditText) findViewById(R.id.editTextMessage);

        // The starting intent must carry extras. The id is read under the key string stored in
        // R.string.input_object.
        mSelectedId = getIntent().getExtras().getString(getResources().getString(R.string.input_object));
        getActionBar().setDisplayHomeAsUpEnabled(true);

        //creation of the customListView:
        mConversationMessagesListView.setAdapter(new MessagesAdapter());
        // The attacher takes over the action bar. The logo is hidden and the discard button is
        // shown and wired to the delete confirmation.
        mActionBarDriver = new GlanceActionBarBehaviourAttacher(this);
        mActionBarDriver.getLogoImageView().setVisibility(View.GONE);
        mActionBarDriver.getActionButton(R.drawable.icon_discard).setVisibility(View.VISIBLE);
        mActionBarDriver.getActionButton().setOnClickListener(mDeleteMe);

        // When the screen was opened from a notification, this friend's unread notifications are
        // marked read both locally and on the server.
        if (getIntent().getExtras().containsKey(ConversationsFragment.OPENED_FROM_NOTIFICATION)) {
            apiCallMarkNotificationsAsRead(mSelectedId);
        }
        // Get conversation
        mConversation = ConversationManager.getInstance().collection().get(mSelectedId);
        // An unknown friend gets a fresh, empty Conversation. setmWith is always called, so
        // getWith() yields the friend id for the API calls even when nothing was stored before.
        mConversation = mConversation == null ? new Conversation() : mConversation;
        mConversation.setmWith(mSelectedId);
        // Prepare mapping for bind friend at messages
        sFriend = ApplicationContext.cgpool().find(GlanceUser.class).get(mSelectedId);

        // Gives the service a reference to this screen.
        ApplicationContext.conversationSRV().attachConversationDetailActivity(this);
        // create callback handler
        cbConversationMessages = new ConversationMessagesCB(ConversationDetailActivity.this);
        //init error dialog

        serverErrorWindow = CgDialogFactory.getInstance().messageDialog(
                R.string.NEW_POST_BUTTON_ALERT, com.rentetia.app.R.string.CONVERSATIONS_ALERT_WEBSOCKET_ERROR_TEXT, this);
        // The first load asks for messages newer than the last cached one; with fewer than two
        // cached messages that timestamp is "0".
        apiCallConversationMessages(AHEAD);

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container_p);

        mSwipeLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // Shows the cached messages at once, before the request answers.
        refreshConversationListView();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Pulling the list down loads older messages. The refresh indicator is switched off again
        // by the callback or by refreshConversationListView.
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                apiCallConversationMessages(BACKWARD);
            }
        });

        // send message directly
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both checks reject an empty field, so blank sends do nothing.
                if (!editTextMessage.getText().toString().equals("") && editTextMessage.length() != 0) {
                    // If the socket is unusable, the text is queued and a reconnect is started. It
                    // stays in the field until the queue is flushed, because shotMessage is what
                    // clears the input.
                    if (ApplicationContext.conversationSRV().getStatus() == ConversationService.NodeResponse.RESULT_SERVER_ERROR || ApplicationContext.conversationSRV().getStatus() == ConversationService.NodeResponse.DISCONNECTED) {
                        Log.v(sTag, "TRY to attach to chat server");
                        Log.v(sTag, "message put in lineup");
                        messagesLineUp.add(editTextMessage.getText().toString());
                        ApplicationContext.conversationSRV().socketAttach();
                    } else {
                        Log.v(sTag, "direct shoot message");
                        shotMessage(editTextMessage.getText().toString());
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reconnects only from the DISCONNECTED state, then registers this screen for connection
        // callbacks before the GUI mapping runs.
        if(ApplicationContext.conversationSRV().getStatus() == ConversationService.NodeResponse.DISCONNECTED){
            ApplicationContext.conversationSRV().socketAttach();
        }
        ApplicationContext.conversationSRV().setConnectionListener(this);
        mapObjectsOnGui();
    }

    /**
     * Requests one page of messages around the known range. Timestamps come from the ends of the
     * ordered message map, and only when at least two messages are held; otherwise "0" is sent.
     * Example: with five messages stamped 1000 to 9000, AHEAD sends newest_timestamp=9000 and
     * BACKWARD sends oldest_timestamp=1000. With one message, either direction sends "0".
     */
    public void apiCallConversationMessages(boolean ahead) {

        // A socket in server error is reattached as a side effect of every history request.
        if (ApplicationContext.conversationSRV().getStatus() == ConversationService.NodeResponse.RESULT_SERVER_ERROR) {
            ApplicationContext.conversationSRV().socketAttach();
        }
        HashMap<String, String> params = new HashMap<>();

        params.put("friendid", mConversation.getWith());


        String ifNoMessages = "0";
        String ifSomeMessages = (!mConversation.messages().isEmpty()) && ((mConversation.messages().size() >= 2)) ? "" + mConversation.messages().lastEntry().getValue().timestamp : "";
        String ifNoMessagesRev = "0";
        String ifSomeMessagesRev = (!mConversation.messages().isEmpty()) && ((mConversation.messages().size() >= 2)) ? "" + mConversation.messages().firstEntry().getValue().timestamp : "";
        params.put(ahead ? "newest_timestamp" : "oldest_timestamp", !ahead ? (!ifSomeMessagesRev.equals("") ? ifSomeMessagesRev : ifNoMessagesRev) : (!ifSomeMessages.equals("") ? ifSomeMessages : ifNoMessages));
        // The page is always "0"; the direction and the timestamp alone decide which messages come
        // back.
        params.put("page", "0");

        //take messages
        ApplicationContext.api().requestAction("message", params, cbConversationMessages, true);
    }

    public void apiCallDeleteConversation() {
        HashMap<String, String> params = new HashMap<>();
        params.put("friendid", mConversation.getWith());

        // The local copy is removed and persisted first, then the server delete is sent; the screen
        // is left (which asks for the list) once the server answered. A conversation that is not
        // stored locally is never deleted on the server.
        if (ApplicationContext.cgpool().collectionExist(Conversation.class) && ApplicationContext.cgpool().find(Conversation.class).containsKey(mConversation.getWith())) {
            ApplicationContext.cgpool().find(Conversation.class).remove(mConversation.getWith());
            ApplicationContext.cgpool().persist(Conversation.class);
            ApplicationContext.api().requestAction("conversation.delete", params, new ConversationDeleteCB(ConversationDetailActivity.this));
        } else {
            onBackPressed();
        }
    }



    /**
     * Notifications Marked As Read Callback class.
     */
    private class NotificationsMarkedReadCB extends RentetiaCallBack {
        /**
         * The base class shows no loader spinner for this call, but it handles errors itself.
         */
        public NotificationsMarkedReadCB(Context context, AutoMap... mappers) {
            super(context, mappers);
            this.mAutoHandleLoaderSpinning = false;
            this.mAutoHandleErrors = true;
        }

        @Override
        public void success(GlanceResponse response) {
            Log.v(sTag, "salvataggio effettivo notifica letta");
            // The badge is only updated when the main pager activity exists.
            if (ApplicationContext.mainPagerActivity != null) {
                ApplicationContext.mainPagerActivity.background().updateNotificationsBadgeMsg();
            }
        }

        @Override
        public void failure(GlanceResponse response) {
            Log.v(sTag, "mark notification as read failed");
        }
    }

    /**
     * Marks every unread notification fired by this user as read, persists the pool, then tells
     * the server with as few calls as possible. One id uses pushnotification.read with an "id"
     * parameter. Several ids use pushnotification.readmany with a JSON list. None sends nothing.
     * Each id is parsed as JSON, so ids "12" and "15" give list={"ids":[12,15]}.
     */
    public void apiCallMarkNotificationsAsRead(String userID) {
        Log.v(sTag, "setting notification as read");
        // Runs on the UI thread so the pool is read and changed from the same thread as the rest
        // of the screen.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LinkedHashMap<String, StaticNotificationMsg> msgList = ApplicationContext.cgpool().find(StaticNotificationMsg.class);
                ArrayList<String> notificationsIds = new ArrayList<>();
                for (StaticNotificationMsg msg : msgList.values()) {
                    // Only notifications from this user that are still unread (read == 0) are
                    // changed and reported.
                    if (msg.userFired.equals(userID) && msg.read == 0) {
                        msg.read = 1;
                        notificationsIds.add(msg.id);
                    }
                }
                // Persists even when no notification changed.
                ApplicationContext.cgpool().persist(StaticNotificationMsg.class);
                String[] excludedNotifications = notificationsIds.toArray(new String[0]);

                if (excludedNotifications.length == 1) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("id", excludedNotifications[0].toString());
                    ApplicationContext.api().requestAction("pushnotification.read", params, new NotificationsMarkedReadCB(ConversationDetailActivity.this));
                } else if (excludedNotifications.length != 0) {
                    HashMap<String, String> params = new HashMap<>();
                    JsonObject jsonIdsList = new JsonObject();
                    JsonArray jsonArray = new JsonArray();
                    JsonParser jsonParser = new JsonParser();
                    for(String notificationId : excludedNotifications) {
                        jsonArray.add(jsonParser.parse(notificationId));
                    }
                    jsonIdsList.add("ids", jsonArray);
                    params.put("list", jsonIdsList.toString());
                    ApplicationContext.api().requestAction("pushnotification.readmany", params, new NotificationsMarkedReadCB(ConversationDetailActivity.this));
                }
            }
        });
    }

    /**
     * Update the title and the messages list view.
     */
    public void refreshConversationListView() {
        // Posted to the UI thread because network callbacks call it. The title is taken from the
        // conversation's with().name.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mConversation != null) {
                    mActionBarDriver.getTitleTextView().setText(mConversation.with().name);
                    // After a pull-down load, the older messages sit at the top of the list, so
                    // the list scrolls to position 0.
                    if (mSwipeLayout.isRefreshing()) {
                        mSwipeLayout.setRefreshing(false);
                        mConversationMessagesListView.smoothScrollToPosition(0);
                        ((MessagesAdapter) mConversationMessagesListView.getAdapter()).refresh();
                    } else {
                        // The target index comes from the adapter count after refresh() swapped in
                        // the new list, so the newest message shows. An empty list gives position -1.
                        ((MessagesAdapter) mConversationMessagesListView.getAdapter()).refresh();
                        mConversationMessagesListView.smoothScrollToPosition(mConversationMessagesListView.getAdapter().getCount() - 1);
                    }
                }
            }
        });
    }

    /**
     * Shows the message at once and then sends it in the background. The message is built and
     * added to the conversation, the input is cleared, and the list is redrawn before the socket
     * send starts. While sendMessage runs, a Timer reports the elapsed milliseconds once a second.
     * A report above 5000 ms cancels the task and the timer.
     */
    protected void shotMessage(final String messageTxt){
        final Message message = mConversation.buildMessage(messageTxt);
        mConversation.addMessage(message);
        Log.d(sTag, "ADD direct in list message with key localtimestamp:" + message.localTimestamp);
        editTextMessage.getText().clear();
        refreshConversationListView();
        new AsyncTask<Void, Integer, Void>(){
            private long time;
            private Timer timer;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The start time is taken on the UI thread before the background work begins; each
                // timer tick measures from here.
                time = System.currentTimeMillis();
            }

            @Override
            protected Void doInBackground(Void... params) {
                Log.d(sTag, "sending message...");
                timer = new Timer();
                // First tick at 0 ms, then every 1000 ms. publishProgress hands the value to
                // onProgressUpdate on the UI thread.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Integer[] integers = new Integer[] {(int) (System.currentTimeMillis() - time)};
                        publishProgress(integers);
                    }
                }, 0, 1000);
                ApplicationContext.conversationSRV().sendMessage(message);
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                // Example: ticks report 0, 1000 and onward; the tick at about 6000 ms is the first
                // above 5000, so it cancels.
                if (values[0] > 5000) {
                    cancel(true);
                    Log.d(sTag, "INVIO MESSAGGIO NON RIUSCITO");
                    timer.cancel();
                }
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Stops the ticks once sendMessage has returned.
                timer.cancel();
                Log.d(sTag, "MESSAGE SENDED To Nodejs!!");
            }
        }.execute();
    }

    /**
     * Sends the queued texts in the order they were typed. The list is cleared only after the
     * loop, so it is never changed while being iterated.
     */
    protected void shotMessages(){
        for (String message : messagesLineUp) {
            shotMessage(message);
        }
        messagesLineUp.clear();
    }

    //connection callback from conversation server:

    @Override
    public void failed() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
        // case of attempt fail or error in connection:
        if(messagesLineUp.size() > 0) {
            Log.d(sTag, "removing message from lineup");
            messagesLineUp.remove(messagesLineUp.size() - 1);
            Log.d(sTag, "lineup size :" + messagesLineUp.size());
        }
    }

    @Override
    public void success() {
        // The socket is up again, so the queued texts are sent now.
        shotMessages();
    }

    @Override
    public void onBackPressed() {
        // Calls apiCallConversationHiddenAsync on the list fragment, but only when one exists.
        if (ConversationsFragment.me != null){
            ConversationsFragment.me.apiCallConversationHiddenAsync();
        }
        // With no main pager activity alive, MainHostActivity is started before finishing and the
        // service is detached from the conversation activity. Otherwise the screen just finishes.
        if (ApplicationContext.mainPagerActivity == null) {
            startActivity(new Intent(ConversationDetailActivity.this, MainHostActivity.class));
            ApplicationContext.conversationSRV().attachConversationActivity(null);
            ConversationDetailActivity.this.finish();
        } else {
            ConversationDetailActivity.this.finish();
        }
    }

    /**
     * Cleans up the conversation and the socket when leaving the screen. Everything is wrapped in
     * the try block, so a failure is only logged and super.onStop still runs.
     */
    @Override
    public void onStop() {
        try {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // A conversation with no messages is removed from the stored pool, so it does
                    // not appear as an empty entry.
                    if (mConversation.messages().isEmpty()) {
                        // remove conversation if haven't message
                        ApplicationContext.cgpool().find(Conversation.class).remove(mConversation.getWith());
                    } else {
                        // remember that in messages we storage fake messages
                        // socket reason.
                        // clean messages which has deliverTS == -1
                        while (mConversation.messages().size() > 0 && mConversation.messages().lastKey().deliveredTimestamp == -1) {
                            mConversation.messages().remove(mConversation.messages().lastKey());
                        }
                    }
                    return null;
                }
            }.execute();
            // Unregisters first, so socket callbacks stop reaching this stopped screen.
            ApplicationContext.conversationSRV().setConnectionListener(null);
            if (ApplicationContext.conversationSRV().getStatus() != ConversationService.NodeResponse.DISCONNECTED)
                ApplicationContext.conversationSRV().mClient.disconnect();
            // Sorting and saving runs right after the background cleanup has been started, not
            // after it finishes.
            ApplicationContext.conversationSRV().sortConversationsAndSave();
        } catch (Exception e) {
            Log.w(sTag, "Pobblema ci fun on stop conversation DetailActivity:" + e.toString());
        }
        super.onStop();
    }

    /**
     * Click listener for the delete button.
     */
    private class DeleteMe implements View.OnClickListener {

        /**
         * Asks for confirmation before deleting. Only the positive button deletes; the negative
         * button and any other choice leave everything unchanged.
         */
        @Override
        public void onClick(View view) {
            String title, message;

            title = getResources().getString(
                    R.string.CONVERSATIONS_BUTTON_BAR_DELETE_CONVERSATION);


            message = getResources().getString(R.string.confirm);

            AlertDialog mConfirmCheckInDialog = CgDialogFactory.getInstance().askDialog(
                    title, message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    apiCallDeleteConversation();
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                            }

                        }
                    }, ConversationDetailActivity.this);
            CgDialogFactory.getInstance().show(mConfirmCheckInDialog, R.drawable.cg_button_light_selector,
                    ConversationDetailActivity.this);
        }
    }

    /**
     * Callback for the conversation messages request.
     */
    private class ConversationMessagesCB extends RentetiaCallBack {
        /**
         * The loader spinner is handled by the base class only when fewer than two messages were
         * known at construction time, which is once, in onCreate. The cache discriminator is the
         * friend id.
         */
        public ConversationMessagesCB(Context context) {
            super(context);
            this.mAutoHandleLoaderSpinning = mConversation.messagesList().size() < 2;
            this.mCacheDiscriminator = mConversation.getWith();
        }

        @Override
        public void success(GlanceResponse response) {
            ArrayList<Message> messages = ConversationUtils
                    .mapResponseToMessages(response, mConversation);
            // An empty result changes nothing stored. Otherwise the conversation is put in the
            // stored pool under the friend id, so a later delete finds it and reaches the server.
            if (messages.size() > 0) {
                LinkedHashMap<String, Conversation> storedConversations = ApplicationContext.cgpool()
                        .find(Conversation.class);
                // Be sure record exist as reference
                storedConversations.put(mSelectedId, mConversation);
                refreshConversationListView();
            }
            // Stops the pull-down indicator whether or not messages came back.
            mSwipeLayout.setRefreshing(false);
        }

        @Override
        public void failure(GlanceResponse caught) {
              mSwipeLayout.setRefreshing(false);
        }
    }

    /**
     * Class Conversation Delete CallBack.
     */
    private class ConversationDeleteCB extends RentetiaCallBack {

        /**
         * Instantiates a new conversation delete cb.
         *
         * @param context
         *            the context
         */
        public ConversationDeleteCB(Context context) {
            // Sets the skipMutiResponces flag of the base class.
            super(context);
            this.skipMutiResponces = true;
        }

        @Override
        public void success(GlanceResponse response) {
            // Success and failure both leave the screen. The local copy was already removed before
            // the request, so a failed server delete still ends with the conversation gone from
            // the device.
            onBackPressed();
        }

        @Override
        public void failure(GlanceResponse caught) {
            onBackPressed();
        }
    }

    /**
     * Adapter for the conversation messages.
     */
    class MessagesAdapter extends BaseAdapter {
        /**
         * Empty until refresh() replaces it with the list returned by the conversation's
         * messagesList().
         */
        ArrayList<Message> mMessagesList = new ArrayList<>();
        /**
         * One map reused for every row. Key 0 holds the message above the row being drawn, and it
         * is passed to the holder as its parameters.
         */
        HashMap<Integer, Object> previousMessageParams =new HashMap<>();

        public MessagesAdapter() { }

        /**
         * Swaps in the current message list and tells the ListView to redraw. Any change to the
         * conversation needs this call to become visible.
         */
        public void refresh() {
            mMessagesList = mConversation.messagesList();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mMessagesList.size();
        }

        @Override
        public Message getItem(int position) {
            return mMessagesList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports the id -1.
            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row 0 gets null, so it always shows its date header and sender details. Example:
            // position 3 gets item 2 as its previous message.
            Message previousMessage = (((position-1) >= 0) && ((position-1) <= mMessagesList.size())) ? mMessagesList.get(position-1) : null;
            previousMessageParams.put(0, previousMessage);
            // Return a View
            return
                    MessageHolder.instance(parent.getContext()).
                            build(parent, convertView, this.getItem(position), -1, previousMessageParams);
        }

    }

    /**
     * Builds and fills one chat row. The views made by createView are kept in instance fields,
     * inflateComponents hands them to a MessageRowView, and init fills them for one message. One
     * shared instance serves every row.
     */
    static class MessageHolder extends HolderBuilder<MessageHolder.MessageRowView, Message>{
        private RelativeLayout mHeaderLayout;
        private RelativeLayout mContentRelativeChildBody;
        private ImageView mLeftShoulderProfileImageView;
        private TextView mNameTextView, mTextMessageView, mTimeTextView, mHeaderDateTextView;

        /**
         * Static and replaced on every instance() call with the parent's context. Used for
         * dimensions, colors and text styles.
         */
        private static Context mCtx;
        private static MessageHolder sINSTANCE;

        private MessageHolder() {
        }

        /**
         * Creates the shared holder on first use and returns the same one afterwards. Every call
         * updates mCtx.
         */
        public static MessageHolder instance(Context ctx) {
            mCtx = ctx;
            MessageHolder holder;
            if (sINSTANCE == null) {
                holder = new MessageHolder();
            } else {
                holder = sINSTANCE;
            }
            sINSTANCE = holder;

            return holder;
        }

        @Override
        protected View createView(ViewGroup parent, final int layoutResource) {
            // Sizes are given in dp and turned into pixels for the current screen. Example: at a
            // density of 2.0, 70 dp is 140 px and 1 dp is 2 px.
            int widthHeaderLines = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, mCtx.getResources().getDisplayMetrics());
            int borderHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, mCtx.getResources().getDisplayMetrics());
            int widthTimeTextView = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, mCtx.getResources().getDisplayMetrics());
            int shoulderPanelWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, mCtx.getResources().getDisplayMetrics());

            int rootMargins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, mCtx.getResources().getDisplayMetrics());
            int profileImageMargins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, mCtx.getResources().getDisplayMetrics());

            // CREATIONS:
            // --------------------------------------------------------------------------
            RelativeLayout rootLayout = new RelativeLayout(parent.getContext());
            mHeaderLayout = new RelativeLayout(parent.getContext());
            RelativeLayout contentRelativePanel = new RelativeLayout(parent.getContext());
            RelativeLayout contentRelativeChildLeftShoulder = new RelativeLayout(parent.getContext());
            mContentRelativeChildBody = new RelativeLayout(parent.getContext());

            // Ids are set because the RelativeLayout BELOW and RIGHT_OF rules below refer to these
            // views by id.
            mHeaderLayout.setId(com.rentetia.app.R.id.message_header_panel);
            contentRelativePanel.setId(R.id.message_content_panel);
            contentRelativePanel.setPadding(rootMargins, 0, rootMargins, 0);
            contentRelativeChildLeftShoulder.setId(R.id.message_content_panel_shoulder);
            mContentRelativeChildBody.setId(R.id.message_content_panel_body);

            ImageView headerBorderRightImageView = new ImageView(parent.getContext());
            headerBorderRightImageView.setId(R.id.message_header_border_right);
            ImageView headerBorderLeftImageView = new ImageView(parent.getContext());
            headerBorderLeftImageView.setId(R.id.message_header_border_left);
            mHeaderDateTextView = new TextView(parent.getContext());
            mHeaderDateTextView.setId(R.id.message_header_date_text);
            mLeftShoulderProfileImageView = new ImageView(parent.getContext());
            mLeftShoulderProfileImageView.setId(R.id.message_profile_image_view);
            mLeftShoulderProfileImageView.setPadding(0, profileImageMargins, 0, 0);
            mTimeTextView = new TextView(parent.getContext());
            mTimeTextView.setId(R.id.message_time_text);
            mNameTextView = new TextView(parent.getContext());
            mNameTextView.setId(R.id.message_name_text_view);
            mTextMessageView = new TextView(parent.getContext());
            mTextMessageView.setId(R.id.message_content_text_view);


            // PROPERTIES:
            //--------------------------------------------------------------------------

            // HEADERS SECTION
            mHeaderLayout.setPadding(rootMargins, rootMargins, rootMargins, rootMargins);
            RelativeLayout.LayoutParams headerPanelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mHeaderLayout.setLayoutParams(headerPanelParams);

            RelativeLayout.LayoutParams headerBorderLeftImageViewLP = new RelativeLayout.LayoutParams(widthHeaderLines, borderHeight);
            RelativeLayout.LayoutParams headerDateTextViewLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            RelativeLayout.LayoutParams headerBorderRightImageViewLP = new RelativeLayout.LayoutParams(widthHeaderLines, borderHeight);


            headerBorderRightImageView.setBackgroundColor(resources().getColor(R.color.border_light));
            headerBorderLeftImageView.setBackgroundColor(resources().getColor(R.color.border_light));


            headerBorderLeftImageViewLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            headerBorderLeftImageViewLP.addRule(RelativeLayout.CENTER_VERTICAL);
            headerDateTextViewLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
            headerDateTextViewLP.addRule(RelativeLayout.CENTER_VERTICAL);
            headerBorderRightImageViewLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            headerBorderRightImageViewLP.addRule(RelativeLayout.CENTER_VERTICAL);

            headerBorderRightImageView.setLayoutParams(headerBorderRightImageViewLP);
            headerBorderLeftImageView.setLayoutParams(headerBorderLeftImageViewLP);
            mHeaderDateTextView.setLayoutParams(headerDateTextViewLP);
            mHeaderDateTextView.setTextAppearance(mCtx, R.style.timelineGray);
            mHeaderDateTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCtx.getResources().getDimension(R.dimen.h4_textsize));


            // BODY SECTION
            RelativeLayout.LayoutParams contentRelativePanelLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // Places the content panel under the header, whose visibility init switches per row.
            contentRelativePanelLp.addRule(RelativeLayout.BELOW, mHeaderLayout.getId());
            contentRelativePanel.setLayoutParams(contentRelativePanelLp);

            RelativeLayout.LayoutParams contentRelativePanelShoulderLp = new RelativeLayout.LayoutParams(shoulderPanelWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
            contentRelativePanelShoulderLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            RelativeLayout.LayoutParams contentRelativePanelBodyLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // The body sits right of the 60 dp picture column.
            contentRelativePanelBodyLp.addRule(RelativeLayout.RIGHT_OF, contentRelativeChildLeftShoulder.getId());
            contentRelativePanelBodyLp.addRule(RelativeLayout.CENTER_VERTICAL);

            contentRelativeChildLeftShoulder.setLayoutParams(contentRelativePanelShoulderLp);
            mContentRelativeChildBody.setLayoutParams(contentRelativePanelBodyLp);

            RelativeLayout.LayoutParams nameTextViewLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            RelativeLayout.LayoutParams timeTextViewLp = new RelativeLayout.LayoutParams(widthTimeTextView, RelativeLayout.LayoutParams.WRAP_CONTENT);
            RelativeLayout.LayoutParams messageTextViewLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            // The right margin equals the time column width, so long text does not run under the
            // time shown at the right edge.
            messageTextViewLp.setMargins(0,0,widthTimeTextView,0);

            nameTextViewLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            timeTextViewLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // The text goes under the name line; when init hides the name, the text moves up.
            messageTextViewLp.addRule(RelativeLayout.BELOW, mNameTextView.getId());

            mTimeTextView.setTextAppearance(mCtx, R.style.textViewDarkLight);
            mTimeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCtx.getResources().getDimension(R.dimen.h5_textsize));
            mTimeTextView.setLayoutParams(timeTextViewLp);
            mNameTextView.setTextAppearance(mCtx, R.style.textViewDarkBold);
            mNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCtx.getResources().getDimension(R.dimen.h3_textsize));
            mNameTextView.setLayoutParams(nameTextViewLp);
            mNameTextView.setPadding(rootMargins,0,0,0);

            mTextMessageView.setTextAppearance(mCtx, R.style.textViewDarkRegular);
            mTextMessageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCtx.getResources().getDimension(R.dimen.h4_textsize));
            mTextMessageView.setLayoutParams(messageTextViewLp);
            mTextMessageView.setPadding(rootMargins,0,0,0);

            // CONNECTIONS
            // --------------------------------------------------------------------------
            mHeaderLayout.addView(headerBorderLeftImageView);
            mHeaderLayout.addView(mHeaderDateTextView);
            mHeaderLayout.addView(headerBorderRightImageView);

            contentRelativeChildLeftShoulder.addView(mLeftShoulderProfileImageView);

            mContentRelativeChildBody.addView(mNameTextView);
            mContentRelativeChildBody.addView(mTimeTextView);
            mContentRelativeChildBody.addView(mTextMessageView);

            contentRelativePanel.addView(contentRelativeChildLeftShoulder);
            contentRelativePanel.addView(mContentRelativeChildBody);

            rootLayout.addView(mHeaderLayout);
            rootLayout.addView(contentRelativePanel);

            return rootLayout;
        }

        /**
         * Copies the views stored by the most recent createView call into the row holder.
         */
        @Override
        protected void inflateComponents(MessageRowView holder, View v) {
            holder.contentBody = mContentRelativeChildBody;
            holder.headerPanel = mHeaderLayout;
            holder.dateHeaderTextView = mHeaderDateTextView;
            holder.leftShoulderProfileImageView = mLeftShoulderProfileImageView;
            holder.messageTextView = mTextMessageView;
            holder.nameTextView = mNameTextView;
            holder.timeTextView = mTimeTextView;
        }

        @Override
        protected void reset() {
            // Clears the previous picture before reuse, so another sender's picture does not show
            // while the new one loads.
            mHolder.leftShoulderProfileImageView.setBackground(null);
            mHolder.leftShoulderProfileImageView.setImageDrawable(null);
            mHolder.leftShoulderProfileImageView.invalidate();
        }

        /**
         * Hides whatever repeats the row above. The header shows on a new date, the name and
         * picture on a new sender, and the time on a new time string. Example: same sender, same
         * date and same time as the row above leaves only the text. A timestamp of -1 gives an
         * empty time string and orange text.
         */
        @Override
        protected void init(Message model) {
            Message previousMessage =   ((mParameters.get(0) != null) ?  (Message) mParameters.get(0) : null);
            String time = "";
            String previousTime = "";
            boolean renderDetails, renderTime, renderHeader;

            if (model.timestamp != -1)
                time = model.timeString;
            if (previousMessage != null && previousMessage.timestamp != -1) {
                previousTime = previousMessage.timeString;
            }

            // Conditional renders
            renderDetails   = ((previousMessage == null) || !previousMessage.sender.equals(model.sender)) ? true : false;
            // Two rows with timestamp -1 both compare "" with "", so neither shows a time.
            renderTime      = !time.equals(previousTime) ? true : false;
            renderHeader    = ((previousMessage == null) || !previousMessage.dateString.equals(model.dateString)) ? true : false;

            // Renders
            if (renderHeader) {
                mHolder.headerPanel.setVisibility(View.VISIBLE);
                mHolder.dateHeaderTextView.setText(model.dateString);
            } else {
                mHolder.headerPanel.setVisibility(View.GONE);
            }

            if (renderDetails) {
                ApplicationContext.imagesManager().injectProfilePicInImage(
                        model.sender, GlanceImagesManager.ImageSize.IMG_120x120, mHolder.leftShoulderProfileImageView);
                mHolder.nameTextView.setText(model.isMine() ? Me.getInstance().username() : sFriend.getCompleteName());
                mHolder.nameTextView.setVisibility(View.VISIBLE);
            } else {
                // Rows that skip the sender details get a wrapping time view with no gravity, and
                // the name is hidden.
                mHolder.timeTextView.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                mHolder.timeTextView.setGravity(Gravity.NO_GRAVITY);
                mHolder.nameTextView.setVisibility(View.GONE);

            }

            if (model.timestamp == -1) {
                mHolder.messageTextView.setTextColor(mCtx.getResources().getColor(R.color.orange_light));
            } else {
                mHolder.messageTextView.setTextAppearance(mCtx, R.style.textViewDarkRegular);
            }

            // The literal two-character sequence "/n" in the text is turned into the platform line
            // separator.
            mHolder.messageTextView.setText(model.text.replace("/n", System.getProperty("line.separator")));
            mHolder.timeTextView.setText(renderTime ? time : "");
        }

        /**
         * Plain holder for the views of one row, filled by inflateComponents and read through
         * mHolder in reset and init.
         */
        static public class MessageRowView {
            public TextView dateHeaderTextView;
            public RelativeLayout headerPanel;
            public RelativeLayout contentBody;
            public ImageView leftShoulderProfileImageView;
            public TextView nameTextView;
            public TextView timeTextView;
            public TextView messageTextView;
        }

    }
}
