/*
 * Checks a chat through Bruno's chat socket and Anna's app. The first test checks the unread badge
 * and the notification being marked read. It then checks the date headers, a sent message turning
 * from pending to confirmed, and a live incoming message. The second test feeds Conversation
 * directly and checks its ordering: messages dated by the server come first in time order, then
 * pending ones in local order. Adding a message with an existing local timestamp updates that
 * entry in place.
 */
package com.rentetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.rentetia.app.activities.conversations.ConversationDetailActivity;
import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.app.dto.Conversation;
import com.rentetia.app.models.Message;
import com.rentetia.backend.Backend;
import com.rentetia.backend.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Text colour of a sent message the server has not yet confirmed.
     */
    private static final int PENDING = Color.parseColor("#FF8737");

    @Test
    public void chatShowsDaysSendsPendingThenConfirmedAndReceivesLive() throws Exception {
        Store store = Backend.start().store();
        Store.User[] friends = Chats.annaAndBruno("chat");
        Store.User anna = friends[0], bruno = friends[1];
        Store.Message yesterday = store.addMessage(bruno, anna, "Ieri", System.currentTimeMillis());
        // Moved 90,000,000 ms (25 hours) back, which puts it on an earlier date than today's
        // message.
        yesterday.timestamp -= 90_000_000L;
        Chats.Partner brunoApp = new Chats.Partner(store.issueToken(bruno));
        // Bruno sends through the server, which stores the message, notifies Anna and returns its
        // dated copy.
        JsonObject today = brunoApp.say(anna.id, "Ciao Anna");
        Store.Notification unread = store.notificationsOf(anna).get(0);
        assertEquals(20, unread.type);

        MainHostActivity main = Host.signedIn(anna);
        TextView badge = main.tvMessageNotificationsCounter;
        assertTrue(Host.settle(() -> badge.isShown() && badge.getText().toString().equals("1")));
        ListView list = Chats.list(Chats.messagesTab(main).getView());
        // Opening the Messages tab hides the unread badge.
        assertFalse(badge.isShown());
        assertTrue(Host.settle(() -> list.getChildCount() == 1));
        ConversationDetailActivity chat = Chats.openFirst(main, list);
        // Opening the chat marks the notification read in the store.
        assertTrue(Host.settle(() -> unread.read));

        ListView messages = chat.findViewById(R.id.conversationMessagesListView);
        SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy"), time = new SimpleDateFormat("HH:mm");
        long todayTime = today.get("timestamp").getAsLong();
        // Each date header comes before its day's messages. Bruno's name and the time come before
        // "Ieri", and only a time comes before "Ciao Anna".
        String days = "[" + day.format(new Date(yesterday.timestamp)) + "][Bruno Verdi][" + time.format(new Date(yesterday.timestamp))
                + "][Ieri][" + day.format(new Date(todayTime)) + "][" + time.format(new Date(todayTime)) + "][Ciao Anna]";
        assertTrue(Host.settle(() -> Chats.shown(messages).equals(days)));

        ((EditText) chat.findViewById(R.id.editTextMessage)).setText("Come stai?");
        chat.findViewById(R.id.btnSendMsg).performClick();
        assertEquals("", ((EditText) chat.findViewById(R.id.editTextMessage)).getText().toString());
        // The field is cleared and the row is shown at once, in the pending colour, before the
        // server answers.
        assertEquals("Come stai?", Chats.row(messages, 2).getText().toString());
        assertEquals(PENDING, Chats.row(messages, 2).getCurrentTextColor());
        // Bruno's socket receives the message, with Anna's id as sender.
        JsonObject received = brunoApp.next().getAsJsonObject("data").getAsJsonObject("data");
        assertEquals("Come stai?", received.get("text").getAsString());
        assertEquals(anna.id, received.get("sender").getAsString());
        // Once the server confirms, the same row changes colour and no extra row is added.
        assertTrue(Host.settle(() -> messages.getCount() == 3 && Chats.row(messages, 2).getCurrentTextColor() != PENDING));
        assertEquals("Come stai?", Chats.row(messages, 2).getText().toString());
        assertEquals(3, store.conversation(anna, bruno).size());

        brunoApp.say(anna.id, "Bene!");
        assertTrue(Host.settle(() -> Chats.shown(messages).endsWith("[Bene!]")));
        assertEquals(4, messages.getCount());
        // A message that arrives while the chat is open adds no notification to the store.
        assertEquals(1, store.notificationsOf(anna).size());
    }

    /** Pending messages keep their local order; one the server has dated since moves among the dated ones. */
    @Test
    public void aChatKeepsItsMessagesInTimeOrder() {
        Conversation chat = new Conversation();
        chat.addMessage(message("b", 2_000, -1));
        chat.addMessage(message("a", 1_000, -1));
        chat.addMessage(message("d", 500, 5_000));
        // The dated d (5,000) comes first, then the pending a (local 1,000) and b (local 2,000) by
        // local time.
        assertEquals("[d, a, b]", texts(chat));
        chat.addMessage(message("p", 600, 7_000));
        // This copy has a's local timestamp and a server time of 6,000. The list stays at four
        // entries, so it replaced the pending a, now placed between d (5,000) and p (7,000); b,
        // still pending, stays last.
        chat.addMessage(message("a", 1_000, 6_000));
        assertEquals("[d, a, p, b]", texts(chat));
    }

    /**
     * The tests pass -1 as timestamp for a message the server has not dated.
     */
    private static Message message(String text, long localTimestamp, long timestamp) {
        Message m = new Message();
        m.text = text;
        m.localTimestamp = localTimestamp;
        m.timestamp = timestamp;
        return m;
    }

    private static String texts(Conversation chat) {
        StringBuilder sb = new StringBuilder();
        // Joins the texts in list order with ", ", e.g. "[d, a, b]".
        for (Message m : chat.messagesList()) sb.append(sb.length() == 0 ? "" : ", ").append(m.text);
        return "[" + sb + "]";
    }
}
