package com.rentetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.app.models.Post;
import com.rentetia.backend.Backend;
import com.rentetia.backend.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class GuestbookTest {

    @Test
    public void readRefreshAndPageTheCityGuestbook() throws Exception {
        Store store = Backend.start().store();
        Store.User me = store.addUser("gb.read.me@example.com", "secret1", "Ada", "Neri", "f", "1990-01-01", 1);
        Store.User bruno = store.addUser("gb.read.bruno@example.com", "secret1", "Bruno", "Sala", "m", "1988-02-02", 1);
        Store.User dora = store.addUser("gb.read.dora@example.com", "secret1", "Dora", "Riva", "f", "1991-03-03", 1);
        Store.User monza = store.addUser("gb.read.monza@example.com", "secret1", "Ezio", "Brera", "m", "1987-04-04", 2);
        store.addPost(monza, "Monza news", "M5", "Bicocca - Monza", false);
        Store.Post last = null;
        for (int i = 0; i < 12; i++) last = store.addPost(bruno, "post " + i, "M1", "Duomo - Loreto", false);
        Host.act(dora, "postlike.insert?postlike={\"postId\":\"" + last.id + "\",\"authorId\":\"" + bruno.id + "\"}");
        Host.act(dora, "postcomment.insert?postcomment={\"postId\":\"" + last.id + "\",\"text\":\"so true\",\"authorId\":\"" + bruno.id + "\"}");

        org.robolectric.shadows.ShadowLog.stream = System.out;
        MainHostActivity main = Host.signedIn(me);
        ListView list = main.findViewById(R.id.guestbookListView);
        // the three badges, then the first page: the ten newest posts of Milano
        assertTrue(Host.settle(() -> list.getCount() == 13));
        View row = Host.row(list, 3);
        assertEquals("Bruno", text(row, R.id.tvPostOwnerName));
        assertEquals("post 11", text(row, R.id.postText));
        assertEquals("M1", text(row, R.id.tvLineName));
        assertEquals("1 likes", text(row, R.id.tvCountLike));
        assertEquals("1 comment", text(row, R.id.tvCountComments));
        assertFalse(text(row, R.id.postTime).isEmpty());
        assertEquals("post 2", text(Host.row(list, 12), R.id.postText));

        // the end of the list asks for the older posts: post 1 and post 0; Monza's never shows
        assertTrue(Host.settle(() -> list.getCount() == 15));
        assertEquals("post 0", text(Host.row(list, 14), R.id.postText));

        store.addPost(bruno, "meanwhile", "M1", "Duomo - Loreto", false);
        Host.row(list, 0);
        pullToRefresh(main.findViewById(R.id.swipe_container));
        assertTrue(Host.settle(() -> list.getCount() == 13 && ((Post) list.getItemAtPosition(3)).text.equals("meanwhile")));
        assertEquals("meanwhile", text(Host.row(list, 3), R.id.postText));
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.swipe_container)).isRefreshing());
    }

    /**
     * The user's swipe down on the top of the list. Robolectric draws no frames, so the frame that ends the layout's
     * spinner animation is stood for by the animation end the drawing gives the animated view (View.onAnimationEnd).
     */
    private static void pullToRefresh(ViewGroup layout) throws Exception {
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 50; y <= 450; y += 40) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, 450, 0));
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i).getAnimation() != null) animationEnd.invoke(layout.getChildAt(i));
        }
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
