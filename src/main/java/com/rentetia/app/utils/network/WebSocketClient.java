package com.rentetia.app.utils.network;

import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * A websocket client that reports its events to a Listener. It hands on to the Java-WebSocket
 * client: the socket is read on that client's own thread, and every Listener callback arrives on
 * it. An instance connects once.
 */
public class WebSocketClient {

    /**
     * Receives the events of the socket.
     */
    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    /** trust managers for wss connections; null means the default ones */
    private static TrustManager[] sTrustManagers;

    private final URI mURI;
    private final Listener mListener;
    private final org.java_websocket.client.WebSocketClient mClient;

    /**
     * @param extraHeaders further HTTP headers of the opening handshake, or null
     */
    public WebSocketClient(URI uri, Listener listener, Map<String, String> extraHeaders) {
        mURI = uri;
        mListener = listener;
        mClient = new org.java_websocket.client.WebSocketClient(uri, extraHeaders) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                mListener.onConnect();
            }

            @Override
            public void onMessage(String message) {
                mListener.onMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                mListener.onMessage(data);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                mListener.onDisconnect(code, reason);
            }

            @Override
            public void onError(Exception ex) {
                mListener.onError(ex);
            }
        };
    }

    /**
     * Applies to the wss connections opened after this call.
     */
    public static void setTrustManagers(TrustManager[] tm) {
        sTrustManagers = tm;
    }

    /**
     * Opens the connection in the background; the Listener hears onConnect or onError.
     */
    public void connect() {
        if (sTrustManagers != null && "wss".equals(mURI.getScheme())) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, sTrustManagers, null);
                mClient.setSocketFactory(context.getSocketFactory());
            } catch (Exception e) {
                mListener.onError(e);
            }
        }
        mClient.connect();
    }

    /**
     * Closes the connection; the Listener hears onDisconnect.
     */
    public void disconnect() {
        mClient.close();
    }

    /**
     * Sends a text frame. It may be called from any thread.
     */
    public void send(String data) {
        mClient.send(data);
    }
}
