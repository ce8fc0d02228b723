/*
 * Checks paging in a chat. Thirty-five messages alternate between Anna and Bruno, each one
 * millisecond after the previous one, starting a minute ago. The chat opens on the newest 30
 * (Message 6 to Message 35), scrolled so the last row is wholly in view. After scrolling to the
 * top, a pull loads the 5 older messages, and Message 1 becomes the first row.
 */
package com.rentetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import com.rentetia.app.activities.conversations.ConversationDetailActivity;
import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.backend.Backend;
import com.rentetia.backend.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatHistoryTest {

    @Test
    public void chatOpensOnTheLatestPageAndAPullLoadsTheOlderMessages() throws Exception {
        Store store = Backend.start().store();
        Store.User[] friends = Chats.annaAndBruno("old");
        Store.User anna = friends[0], bruno = friends[1];
        long sent = System.currentTimeMillis() - 60_000;
        // Even i goes from Anna to Bruno and odd i from Bruno to Anna, so Message 35 comes from
        // Bruno.
        for (int i = 1; i <= 35; i++) store.addMessage(i % 2 == 0 ? anna : bruno, i % 2 == 0 ? bruno : anna, "Message " + i, sent + i);
        MainHostActivity main = Host.signedIn(anna);
        ListView list = Chats.list(Chats.messagesTab(main).getView());
        assertTrue(Host.settle(() -> Chats.shown(list).contains("[Bruno Verdi][Message 35]")));
        ConversationDetailActivity chat = Chats.openFirst(main, list);

        ListView messages = chat.findViewById(R.id.conversationMessagesListView);
        // 35 messages minus a page of 30 leaves 5 unloaded, so the first row is Message 6.
        assertTrue(Host.settle(() -> messages.getCount() == 30));
        assertEquals("Message 6", Chats.row(messages, 0).getText().toString());
        // it opens on the newest message, wholly in view; the user scrolls up to the oldest, then pulls
        assertTrue(Host.settle(() -> messages.getLastVisiblePosition() == 29
                && messages.getChildAt(messages.getChildCount() - 1).getBottom() <= messages.getHeight()));
        // A first visible row above 0 proves that the page overflows the list, so the bottom
        // position comes from scrolling.
        assertTrue(messages.getFirstVisiblePosition() > 0);
        Host.row(messages, 0);
        // pull retries up to three times until all 35 messages are loaded.
        assertTrue(Chats.pull((SwipeRefreshLayout) chat.findViewById(R.id.swipe_container_p), () -> messages.getCount() == 35));
        assertEquals("Message 1", Chats.row(messages, 0).getText().toString());
    }
}
