/*
 * Tests the invite screen reached from the friends screen, using a newly signed-in user who has no
 * Facebook session. The first pass checks that the screen shows no friends, hides the WhatsApp
 * option and stays open after a Facebook tap. The test then registers a WhatsApp send target with
 * the package manager and reopens the screen. A WhatsApp tap must then start a chooser that wraps
 * a text send to WhatsApp carrying the invite text and the app link.
 */
package com.rentetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;

import com.rentetia.app.activities.friends.FriendsActivity;
import com.rentetia.app.activities.invite.InviteFriendsActivity;
import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.backend.Backend;
import com.rentetia.backend.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Inviting friends from the friends screen: Facebook (nobody signed in there) and WhatsApp. */
@RunWith(RobolectricTestRunner.class)
public class InviteFriendsTest {

    @Test
    public void withoutFacebookTheScreenStaysUsableAndWhatsAppSendsTheInvite() throws Exception {
        // A mail address of its own keeps this user apart from those of other tests in the shared
        // store.
        Store.User me = Backend.start().store().addUser("invite@example.com", "secret1", "Ida", "Bianchi", "f", "1993-05-06", 1);
        MainHostActivity main = Host.signedIn(me);
        shadowOf(main).clickMenuItem(R.id.menu_friends);
        FriendsActivity friends = Host.next(FriendsActivity.class);
        friends.findViewById(R.id.btnInvite).performClick();
        InviteFriendsActivity invite = Host.next(InviteFriendsActivity.class);
        // With no Facebook session there are no friends to list, so the empty view shows.
        assertEquals(0, ((ListView) invite.findViewById(R.id.inviteFriendsListView)).getCount());
        assertEquals(View.VISIBLE, invite.findViewById(R.id.noresultWrapper).getVisibility());
        // Nothing resolves a WhatsApp send yet, so the WhatsApp option stays hidden.
        assertEquals(View.GONE, invite.findViewById(R.id.whatsappInviteLayout).getVisibility());
        invite.findViewById(R.id.facebookInviteLayout).performClick();
        // The Facebook tap must leave the screen open.
        assertFalse(invite.isFinishing());

        // a device with WhatsApp
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.whatsapp");
        // Only package and class name are set, enough for the package manager to resolve the send
        // intent.
        ResolveInfo whatsapp = new ResolveInfo();
        whatsapp.activityInfo = new ActivityInfo();
        whatsapp.activityInfo.packageName = "com.whatsapp";
        whatsapp.activityInfo.name = "com.whatsapp.ContactPicker";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, whatsapp);
        // Opens a new invite screen so that it is built after the WhatsApp target exists.
        friends.findViewById(R.id.btnInvite).performClick();
        invite = Host.next(InviteFriendsActivity.class);
        invite.findViewById(R.id.whatsappInviteLayout).performClick();
        Intent chooser = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send as its EXTRA_INTENT.
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", shared.getPackage());
        assertEquals(invite.getString(R.string.WHATSAPP_LABEL_INVITE_WHATSAPP), shared.getStringExtra(Intent.EXTRA_TEXT));
        // The invite text must contain the app link string.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(invite.getString(R.string.applink)));
    }
}
