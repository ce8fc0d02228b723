/*
 * Checks deleting a conversation from the chat screen. Anna opens her chat with Bruno from the
 * messages tab, asks to delete, declines and then asks again and confirms. Declining keeps the
 * chat open and the message stored. Confirming closes the chat, brings back the tab's empty panel
 * and empties Anna's side in the store, while Bruno's side still holds the message. askToDelete
 * also checks the dialog's title and message each time it is used.
 */
package com.rentetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.rentetia.app.activities.conversations.ConversationDetailActivity;
import com.rentetia.app.activities.conversations.ConversationsFragment;
import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.backend.Backend;
import com.rentetia.backend.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DeleteConversationTest {

    /** Taps the chat's discard icon and returns the confirmation it shows. */
    private static AlertDialog askToDelete(ConversationDetailActivity chat) {
        // The discard action sits on the view with id imgActionCall.
        chat.findViewById(R.id.imgActionCall).performClick();
        // The latest dialog is the one this tap opened, since nothing else shows one in between.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertEquals("Delete conversation", ((TextView) confirm.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("Are you sure?", ((TextView) confirm.findViewById(R.id.message)).getText().toString());
        return confirm;
    }

    @Test
    public void deleteAsksFirstThenTheRowGoesAndTheServerNoLongerListsIt() throws Exception {
        Store store = Backend.start().store();
        Store.User[] friends = Chats.annaAndBruno("del");
        Store.User anna = friends[0], bruno = friends[1];
        store.addMessage(bruno, anna, "Ciao Anna", System.currentTimeMillis());
        MainHostActivity main = Host.signedIn(anna);
        ConversationsFragment tab = Chats.messagesTab(main);
        ListView list = Chats.list(tab.getView());
        assertTrue(Host.settle(() -> Chats.shown(list).contains("[Bruno Verdi][Ciao Anna]")));
        ConversationDetailActivity chat = Chats.openFirst(main, list);

        AlertDialog no = askToDelete(chat);
        // The negative button must only close the dialog; the chat and the stored message stay.
        no.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(Host.settle(() -> !no.isShowing()));
        assertFalse(chat.isFinishing());
        assertEquals(1, store.conversation(anna, bruno).size());

        askToDelete(chat).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.settle(chat::isFinishing));
        TextView empty = tab.getView().findViewById(R.id.empty_text_view);
        // Both conditions are waited for together, so the panel showing and the store emptying
        // must hold at the same time.
        assertTrue(Host.settle(() -> empty.isShown() && store.conversation(anna, bruno).isEmpty()));
        // A second settle must never see the panel hidden; if a late list reply restored the row,
        // the failure message says so.
        assertFalse("the list's answer brought the row back", Host.settle(() -> !empty.isShown()));
        // Deletion is one-sided: Bruno's view of the conversation still holds the one message.
        assertEquals(1, store.conversation(bruno, anna).size());
    }
}
