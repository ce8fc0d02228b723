/*
 * Starts a new chat from the messages tab's plus button. A friend is picked in the friends screen,
 * which is opened with a new-conversation request code, and that opens an empty conversation where
 * the first message is sent. A second client for the chosen friend, built from a token the store
 * issues, reads the message from the chat socket. The store's conversation record confirms that
 * the server kept it.
 */
package com.rentetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.rentetia.app.activities.conversations.ConversationDetailActivity;
import com.rentetia.app.activities.conversations.ConversationsFragment;
import com.rentetia.app.activities.friends.FriendsActivity;
import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.app.services.ConversationService.NodeResponse;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.backend.Backend;
import com.rentetia.backend.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class NewConversationTest {

    @Test
    public void plusPicksAFriendAndOpensAnEmptyChatWithThem() throws Exception {
        Store store = Backend.start().store();
        // Only the first of the two seeded users is used directly; the second appears in the
        // friends list next to the new friend.
        Store.User anna = Chats.annaAndBruno("new")[0];
        Store.User carla = store.addUser("carla.new@example.com", "secret1", "Carla", "Bianchi", "f", "1992-03-03", 1);
        store.makeFriends(anna, carla);
        // The partner's client exists before the message is sent, so it can receive the frame.
        Chats.Partner carlaApp = new Chats.Partner(store.issueToken(carla));
        MainHostActivity main = Host.signedIn(anna);
        ConversationsFragment tab = Chats.messagesTab(main);

        ArrayList<View> plus = new ArrayList<>();
        // The plus button is found by its text rather than by an id, and the first match is
        // clicked.
        tab.getView().findViewsWithText(plus, "+", View.FIND_VIEWS_WITH_TEXT);
        plus.get(0).performClick();
        Intent pick = Host.nextStarted(main, FriendsActivity.class);
        // The requestForAction extra tells the friends screen that it is picking a chat partner; 0
        // is the default for a missing extra, so a missing extra fails the check.
        assertEquals(ConversationsFragment.NEW_CONVERSATION_KEY, pick.getIntExtra("requestForAction", 0));
        // Robolectric only records started intents, so the friends screen is built from the
        // recorded intent.
        FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class, pick).setup().get();
        ListView list = friends.findViewById(R.id.friendsListView);
        assertTrue(Host.settle(() -> Chats.shown(list).contains("Bruno") && Chats.shown(list).contains("Carla")));
        // The row is chosen by its text, not by a fixed index: 0 if the first child shows the new
        // friend, otherwise 1.
        int row = Chats.shown(list.getChildAt(0)).contains("Carla") ? 0 : 1;
        shadowOf(list).performItemClick(row);

        Intent open = Host.nextStarted(friends, ConversationDetailActivity.class);
        // Picking passes the partner's user id as a plain string extra and finishes the friends
        // screen.
        assertEquals(carla.id, open.getStringExtra(friends.getString(R.string.input_object)));
        assertTrue(friends.isFinishing());
        ConversationDetailActivity chat = Robolectric.buildActivity(ConversationDetailActivity.class, open).setup().get();
        assertEquals("Carla", ((TextView) chat.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(0, ((ListView) chat.findViewById(R.id.conversationMessagesListView)).getCount());

        // the first message, once the chat is on screen (its send button listens from then on) and the chat
        // socket has shaken hands (a frame sent before that is dropped)
        assertTrue(Host.settle(() -> chat.getWindow().getDecorView().isAttachedToWindow()
                && ApplicationContext.conversationSRV().getStatus() == NodeResponse.RESULT_SERVER_HANDSHAKE_OK));
        ((EditText) chat.findViewById(R.id.editTextMessage)).setText("Ciao Carla");
        chat.findViewById(R.id.btnSendMsg).performClick();
        // The conversation is looked up by both participants, and the wait ends once the server
        // holds one message.
        assertTrue(Host.settle(() -> !store.conversation(carla, anna).isEmpty()));
        // The partner receives the message nested under data, then data again.
        JsonObject got = carlaApp.next().getAsJsonObject("data").getAsJsonObject("data");
        assertEquals("Ciao Carla", got.get("text").getAsString());
        assertEquals(anna.id, got.get("sender").getAsString());
        assertEquals("Ciao Carla", store.conversation(carla, anna).get(0).text);
    }
}
