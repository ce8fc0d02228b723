/*
 * Local replacement of the app's backend (not a defect: a stand-in for a server that can't be had).
 * The chat socket (backend-contract.md section 3): {"status":99} on connect, {"status":100} after a
 * handshake with a valid token ({"status":400} and close otherwise), and each message sent delivered
 * as {"status":2,"data":{"key":...,"data":Message}} to every socket of the receiver and of the sender
 * (a receiver with no socket gets a notification instead).
 */
package com.rentetia.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.rentetia.backend.Views.keyed;
import static com.rentetia.backend.Views.obj;

class Chat extends WebSocketServer {

    private final Backend backend;
    private final CountDownLatch started = new CountDownLatch(1);

    Chat(Backend backend, InetSocketAddress address) {
        super(address);
        this.backend = backend;
        setReuseAddr(true);
        setDaemon(true);
    }

    /** Waits (up to 5 s) until the socket is bound. */
    void awaitStarted() throws InterruptedException {
        started.await(5, TimeUnit.SECONDS);
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        if (!handshake.getResourceDescriptor().startsWith("/chat")) {
            conn.close(1008, "unknown path");
            return;
        }
        conn.send("{\"status\":99}");
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonObject frame;
        int type;
        try {
            frame = JsonParser.parseString(text).getAsJsonObject();
            type = frame.get("messageType").getAsInt();
        } catch (RuntimeException e) {
            return;
        }
        Store s = backend.store;
        if (type == 0) {
            Store.User u = s.userByToken(AccountActions.str(frame, "token"));
            if (u == null) {
                conn.send("{\"status\":400}");
                conn.close();
                return;
            }
            conn.setAttachment(u.id);
            conn.send("{\"status\":100}");
        } else if (type == 1 && conn.getAttachment() != null) {
            Store.Message m;
            Set<Object> online = new HashSet<>();
            for (WebSocket ws : getConnections()) online.add(ws.getAttachment());
            try {
                synchronized (s) {
                    m = ConversationActions.send(s, s.user(conn.<String>getAttachment()), frame, online);
                }
            } catch (RuntimeException e) {
                return;
            }
            if (m == null) return;
            String out = obj("status", 2, "data", keyed(String.valueOf(m.id), Views.message(m))).toString();
            for (WebSocket ws : getConnections()) {
                Object who = ws.getAttachment();
                if (m.sender.equals(who) || m.receiver.equals(who)) ws.send(out);
            }
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            System.err.println("backend: chat socket: " + ex);
            started.countDown();
        }
    }
}
