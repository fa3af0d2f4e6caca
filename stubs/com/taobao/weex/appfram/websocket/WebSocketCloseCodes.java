// Stand-in for the Weex SDK (not served by a registry): WebSocket close codes (RFC 6455).
package com.taobao.weex.appfram.websocket;

/**
 * Only the normal and going-away codes, of the several Weex defines.
 */
public enum WebSocketCloseCodes {
    CLOSE_NORMAL(1000), CLOSE_GOING_AWAY(1001);

    private final int code;

    WebSocketCloseCodes(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
