package com.rentetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.backend.Backend;
import com.rentetia.backend.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void explore() throws Exception {
        ShadowLog.stream = System.out;
        Store store = Backend.start().store();
        Store.User me = store.addUser("main1@example.com", "secret1", "Anna", "Rossi", "f", "1990-04-01", 1);
        Store.User other = store.addUser("main2@example.com", "secret2", "Bruno", "Verdi", "m", "1988-04-01", 1);
        System.out.println("API " + act(other, "request.sendglance?user_id=" + me.id));
        MainHostActivity main = Host.signedIn(me);
        ActionBar bar = main.getActionBar();
        TextView badge = bar.getTabAt(2).getCustomView().findViewById(R.id.tv_tab_title);
        Host.settle(() -> main.viewPager.getChildCount() == 4);
        System.out.println("badge " + badge.getVisibility() + " " + badge.getText());
        System.out.println("tabs " + bar.getTabCount() + " sel " + bar.getSelectedNavigationIndex() + " page " + main.viewPager.getCurrentItem());
        System.out.println("pager " + main.viewPager.getWidth() + "x" + main.viewPager.getHeight());
        swipe(main.viewPager, -1);
        System.out.println("touch swipe page " + main.viewPager.getCurrentItem() + " scroll " + main.viewPager.getScrollX());
        main.viewPager.beginFakeDrag(); main.viewPager.fakeDragBy(-250); main.viewPager.endFakeDrag();
        Host.settle(() -> main.viewPager.getCurrentItem() == 1);
        System.out.println("after swipe sel " + bar.getSelectedNavigationIndex() + " page " + main.viewPager.getCurrentItem());
        View tab2 = bar.getTabAt(2).getCustomView();
        View tabView = (View) tab2.getParent();
        tabView.performClick();
        Host.settle(() -> main.viewPager.getCurrentItem() == 2);
        System.out.println("after click sel " + bar.getSelectedNavigationIndex() + " page " + main.viewPager.getCurrentItem() + " badge " + badge.getVisibility());
        main.onBackPressed();
        System.out.println("after back page " + main.viewPager.getCurrentItem());
        main.onBackPressed();
        System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        System.out.println("menu " + shadowOf(main).getOptionsMenu());
    }

    static void swipe(View v, int direction) {
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f, from = direction < 0 ? v.getWidth() * 0.9f : v.getWidth() * 0.1f;
        float step = v.getWidth() * 0.1f * -direction;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 7; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from + i * step, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, from + 7 * step, y, 0));
    }

    static String act(Store.User as, String actionkey) throws Exception {
        String token = Backend.start().store().issueToken(as);
        URL url = new URL("http://127.0.0.1:18080/api?atoken=" + token + "&actionkey=" + URLEncoder.encode(actionkey, "UTF-8"));
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
