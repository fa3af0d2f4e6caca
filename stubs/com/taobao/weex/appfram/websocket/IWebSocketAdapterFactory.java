// Stand-in for the Weex SDK (not served by a registry): makes the host's WebSocket adapters.
package com.taobao.weex.appfram.websocket;

public interface IWebSocketAdapterFactory {
    IWebSocketAdapter createWebSocketAdapter();
}
