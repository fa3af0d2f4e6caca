// Stand-in for the Weex SDK (not served by a registry): the adapters that the host hands to Weex.
package com.taobao.weex;

import com.taobao.weex.appfram.websocket.IWebSocketAdapterFactory;

/**
 * Carries only the WebSocket factory, unlike Weex's, which also holds image, HTTP and other
 * adapters.
 */
public class InitConfig {
    private IWebSocketAdapterFactory webSocketAdapterFactory;

    public IWebSocketAdapterFactory getWebSocketAdapterFactory() {
        return webSocketAdapterFactory;
    }

    public static class Builder {
        private final InitConfig config = new InitConfig();

        public Builder setWebSocketAdapterFactory(IWebSocketAdapterFactory factory) {
            config.webSocketAdapterFactory = factory;
            return this;
        }

        public InitConfig build() {
            return config;
        }
    }
}
