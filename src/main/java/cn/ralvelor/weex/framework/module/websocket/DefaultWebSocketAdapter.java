/*
 * Bridges Weex's WebSocket adapter interface to a Java-WebSocket client. connect builds a client
 * for the URL that offers the one requested subprotocol, and it forwards open, message, close and
 * error events to Weex's listener. send and close go straight to that client. connect must run
 * first, and each connect replaces the previous client.
 */
package cn.ralvelor.weex.framework.module.websocket;

import com.taobao.weex.appfram.websocket.IWebSocketAdapter;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;

import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * The WebSocket connection that Weex hands to NxpWebSocketModule, on the Java-WebSocket client.
 */
public class DefaultWebSocketAdapter implements IWebSocketAdapter {
    private WebSocketClient client;

    @Override
    public void connect(String url, String protocol, final EventListener listener) {
        // Protocol("") is the one that accepts a server that names no protocol
        List<IProtocol> protocols = Collections.<IProtocol>singletonList(new Protocol(protocol == null ? "" : protocol));
        client = new WebSocketClient(URI.create(url), new Draft_6455(Collections.emptyList(), protocols)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                listener.onOpen();
            }

            @Override
            public void onMessage(String message) {
                listener.onMessage(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // The close counts as clean unless the library reports 1006, the abnormal-close
                // code used when the connection ended without a close frame.
                listener.onClose(code, reason, code != CloseFrame.ABNORMAL_CLOSE);
            }

            @Override
            public void onError(Exception ex) {
                listener.onError(String.valueOf(ex));
            }
        };
        client.connect();
    }

    @Override
    public void send(String data) {
        client.send(data);
    }

    @Override
    public void close(int code, String reason) {
        client.close(code, reason);
    }
}
