// Stand-in for the Weex SDK (not served by a registry): the WebSocket connection that the host provides.
package com.taobao.weex.appfram.websocket;

/**
 * Lacks Weex's destroy method.
 */
public interface IWebSocketAdapter {
    void connect(String url, String protocol, EventListener listener);

    void send(String data);

    void close(int code, String reason);

    interface EventListener {
        void onOpen();

        void onMessage(String data);

        void onClose(int code, String reason, boolean wasClean);

        void onError(String msg);
    }
}
