package com.rentetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rentetia.app.activities.conversations.ConversationDetailActivity;
import com.rentetia.app.activities.conversations.ConversationsFragment;
import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.backend.Backend;
import com.rentetia.backend.Store;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.net.URI;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The conversation tests' helpers: the partner's chat socket, two friends, the Messages tab, a chat, a pull, the texts shown. */
final class Chats {

    private Chats() {
    }

    /** The partner's app reduced to its chat socket, speaking the chat protocol with the partner's token. */
    static final class Partner extends WebSocketClient {
        private final LinkedBlockingQueue<JsonObject> frames = new LinkedBlockingQueue<>();
        private final String token;

        Partner(String token) throws Exception {
            super(new URI("ws://127.0.0.1:18081/chat"));
            this.token = token;
            connectBlocking();
            assertEquals(99, next().get("status").getAsInt());
            send("{\"token\":\"" + token + "\",\"messageType\":0}");
            assertEquals(100, next().get("status").getAsInt());
        }

        /** The next frame the server sends (10 s at most). */
        JsonObject next() throws InterruptedException {
            JsonObject frame = frames.poll(10, TimeUnit.SECONDS);
            assertNotNull("no frame from the chat server", frame);
            return frame;
        }

        /** Sends a text to the friend as the app does, and returns the server's copy. */
        JsonObject say(String friendId, String text) throws InterruptedException {
            long local = System.currentTimeMillis();
            JsonObject inner = new JsonObject();
            inner.addProperty("text", text);
            inner.addProperty("local_timestamp", local);
            inner.addProperty("friendid", friendId);
            JsonObject api = new JsonObject();
            api.addProperty("message", inner.toString());
            JsonObject frame = new JsonObject();
            frame.addProperty("local_timestamp", local);
            frame.addProperty("token", token);
            frame.addProperty("messageType", 1);
            frame.addProperty("friendId", friendId);
            frame.add("messageToApi", api);
            send(frame.toString());
            return next().getAsJsonObject("data").getAsJsonObject("data");
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            frames.add(JsonParser.parseString(message).getAsJsonObject());
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }

    /** Anna and her friend Bruno, whom the backend knows; each test gives their mails a word of its own. */
    static Store.User[] annaAndBruno(String test) {
        Store store = Backend.start().store();
        Store.User anna = store.addUser("anna." + test + "@example.com", "secret1", "Anna", "Rossi", "f", "1990-01-01", 1);
        Store.User bruno = store.addUser("bruno." + test + "@example.com", "secret1", "Bruno", "Verdi", "m", "1989-02-02", 1);
        store.makeFriends(anna, bruno);
        return new Store.User[] {anna, bruno};
    }

    /** Taps the first conversation of the list and returns the chat screen it opens. */
    static ConversationDetailActivity openFirst(MainHostActivity main, ListView list) throws InterruptedException {
        shadowOf(list).performItemClick(0);
        return Robolectric.buildActivity(ConversationDetailActivity.class,
                Host.nextStarted(main, ConversationDetailActivity.class)).setup().get();
    }

    /** Taps the Messages tab (tab 4) and returns its page. */
    static ConversationsFragment messagesTab(MainHostActivity main) throws InterruptedException {
        main.getActionBar().getTabAt(MainHostActivity.TAB_MESSAGE).select();
        Host.settle(() -> ConversationsFragment.me != null && ConversationsFragment.me.getView() != null);
        return ConversationsFragment.me;
    }

    /** The first list in the view tree. */
    static ListView list(View root) {
        if (root instanceof ListView) return (ListView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ListView found = list(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The message text of a chat row as the list draws it. */
    static TextView row(ListView chat, int position) {
        return chat.getAdapter().getView(position, null, chat).findViewById(R.id.message_content_text_view);
    }

    /** The texts the view shows, each in brackets, in layout order. */
    static String shown(View root) {
        StringBuilder texts = new StringBuilder();
        if (root instanceof TextView && root.isShown()) texts.append('[').append(((TextView) root).getText()).append(']');
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) texts.append(shown(((ViewGroup) root).getChildAt(i)));
        }
        return texts.toString();
    }

    /**
     * A finger pulls the list down from its top and lets go; the spinner's animation runs. Robolectric steps a view
     * animation but never tells the view that it ended, which the spinner waits for before it refreshes: this does
     * what Android's drawing does then. Pulls again (as a person would) when an answer still on its way stopped the
     * spinner, until the screen shows what is awaited.
     */
    static boolean pull(SwipeRefreshLayout swipe, BooleanSupplier awaited) throws Exception {
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        for (int attempt = 0; attempt < 3; attempt++) {
            long t = SystemClock.uptimeMillis();
            float x = swipe.getWidth() / 2f;
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
            for (int y = 30; y <= 1200; y += 30) {
                swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y / 10, MotionEvent.ACTION_MOVE, x, y, 0));
            }
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 130, MotionEvent.ACTION_UP, x, 1200, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            for (int i = 0; i < swipe.getChildCount(); i++) {
                if (!(swipe.getChildAt(i) instanceof ListView)) animationEnd.invoke(swipe.getChildAt(i));
            }
            if (Host.settle(awaited)) return true;
        }
        return false;
    }
}
