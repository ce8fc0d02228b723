/*
 * Checks the messages tab. With no conversations, the empty panel shows its text. After a message
 * from Bruno is put into the store, a pull on the list's SwipeRefreshLayout brings one row showing
 * the day, the sender and the text. Chats supplies the two users, the tab, the pull and the row
 * text.
 */
package com.rentetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rentetia.app.activities.conversations.ConversationsFragment;
import com.rentetia.backend.Backend;
import com.rentetia.backend.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ConversationListTest {

    @Test
    public void messagesTabListsConversationsAfterAPullAndShowsTheEmptyPanelBefore() throws Exception {
        Store store = Backend.start().store();
        Store.User[] friends = Chats.annaAndBruno("list");
        Store.User anna = friends[0], bruno = friends[1];
        ConversationsFragment tab = Chats.messagesTab(Host.signedIn(anna));

        TextView empty = tab.getView().findViewById(R.id.empty_text_view);
        assertTrue(Host.settle(empty::isShown));
        assertEquals("No conversations yet", empty.getText().toString());

        Store.Message hello = store.addMessage(bruno, anna, "Ciao Anna", System.currentTimeMillis());
        ListView list = Chats.list(tab.getView());
        // The expected day is formatted from the message's own timestamp, so the check holds on
        // any date.
        String day = new SimpleDateFormat("dd/MM/yyyy").format(new Date(hello.timestamp));
        // The list's parent is the refresh layout that Chats.pull drags, and the condition
        // compares every bracketed field of the shown row.
        assertTrue(Chats.pull((SwipeRefreshLayout) list.getParent(),
                () -> Chats.shown(list).equals("[" + day + "][Bruno Verdi][Ciao Anna]")));
        // The panel hiding once a row exists is the other half of the empty-state rule.
        assertFalse(empty.isShown());
        assertEquals(1, store.conversation(anna, bruno).size());
    }
}
