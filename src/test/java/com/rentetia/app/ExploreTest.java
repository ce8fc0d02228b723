package com.rentetia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.backend.Backend;
import com.rentetia.backend.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {

    static String act(Store.User u, String actionkey) throws Exception {
        String token = Backend.start().store().issueToken(u);
        URL url = new URL("http://127.0.0.1:18080/api?actionkey=" + URLEncoder.encode(actionkey, "UTF-8").replace("+", "%20")
                + "&atoken=" + token);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void explore() throws Exception {
        ShadowLog.stream = System.out;
        Store store = Backend.start().store();
        Store.User a = store.addUser("a@x.it", "pw", "Anna", "Alba", "f", "1990-01-01", 1);
        Store.User b = store.addUser("b@x.it", "pw", "Bruno", "Bassi", "m", "1990-01-01", 1);
        System.out.println("GLANCE " + act(b, "request.sendglance?user_id=" + a.id));
        MainHostActivity main = Host.signedIn(a);
        TextView counter0 = (TextView) main.getActionBar().getTabAt(2).getCustomView().findViewById(R.id.tv_tab_title);
        Host.settle(() -> counter0.getVisibility() == View.VISIBLE);
        System.out.println("COUNTER0 " + counter0.getVisibility() + " " + counter0.getText());
        main.getActionBar().getTabAt(2).select();
        ListView list = main.findViewById(R.id.notificationsListView);
        Host.settle(() -> list.getCount() > 0);
        System.out.println("COUNT " + list.getCount());
        Host.settle(() -> false);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("ROW " + ((TextView) row.findViewById(R.id.txtNotification)).getText() + " | " + ((TextView) row.findViewById(R.id.txtNotificationTime)).getText());
        }
        TextView counter = (TextView) main.getActionBar().getTabAt(2).getCustomView().findViewById(R.id.tv_tab_title);
        System.out.println("COUNTER " + counter.getVisibility() + " " + counter.getText());
        list.getChildAt(0).performClick();
        android.content.Intent next = shadowOf(main).getNextStartedActivity();
        System.out.println("NEXT " + next + " " + next.getExtras());
        Host.settle(() -> store.notificationsOf(a).get(0).read);
        System.out.println("READ " + store.notificationsOf(a).get(0).read);
        // push
        android.content.Intent push = new android.content.Intent("com.google.android.c2dm.intent.RECEIVE");
        push.addCategory("com.rentetia.app");
        push.putExtra("type", "1");
        push.putExtra("timestamp", "" + System.currentTimeMillis() / 1000);
        push.putExtra("userFired", b.id);
        push.putExtra("id", "99");
        push.putExtra("content", store.notificationsOf(a).get(0).content.toString());
        main.sendOrderedBroadcast(push, null);
        Host.settle(() -> false);
        android.content.Intent svc;
        do { svc = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService(); System.out.println("SVC " + svc); } while (svc != null && !svc.getComponent().getClassName().endsWith("GCMService"));
        System.out.println("SVC " + svc);
        org.robolectric.Robolectric.buildService(com.rentetia.app.services.GCMService.class, svc).create().startCommand(0, 1);
        android.app.NotificationManager nm = (android.app.NotificationManager) main.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        System.out.println("NOTIFS " + shadowOf(nm).getAllNotifications());
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) System.out.println("N " + shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText());
    }
}
