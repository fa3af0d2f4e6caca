/*
 * Holds the one WebSocket connection for the process on top of Weex's IWebSocketAdapter. The
 * shared state is the adapter, the Weex instance last passed to setWXSDKInstance, and one event
 * listener. create replaces the connection, and any earlier one is closed with a going-away code.
 * The adapter reports events to the inner listener, which turns each event into a map and passes
 * it to the JavaScript callback registered for it. send and close report an error and do nothing
 * when no adapter is available.
 */
package cn.ralvelor.weex.framework.module.websocket;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.appfram.websocket.IWebSocketAdapter;
import com.taobao.weex.appfram.websocket.WebSocketCloseCodes;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.utils.WXLogUtils;

import java.util.HashMap;
import java.util.Map;

public class NxpWebSocketModule {
    private final String TAG = "NxpWebSocketModule";
    private IWebSocketAdapter webSocketAdapter;
    private WXSDKInstance mWXSDKInstance;
    private WebSocketEventListener eventListener;
    private static final String KEY_DATA = "data";
    private static final String KEY_CODE = "code";
    private static final String KEY_REASON = "reason";
    private static final String KEY_WAS_CLEAN = "wasClean";

    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built object.
     */
    private static volatile NxpWebSocketModule instance;

    public static NxpWebSocketModule getInstance(){
        if (instance == null) {
            synchronized (NxpWebSocketModule.class) {
                if (instance == null) {
                    instance = new NxpWebSocketModule();
                }
            }
        }
        return instance;
    }

    public NxpWebSocketModule(){
    }

    /**
     * Returns this so that callers can chain it with the actual operation. The value is
     * overwritten by every caller, and the listener reads it later for global events.
     */
    public NxpWebSocketModule setWXSDKInstance(WXSDKInstance mWXSDKInstance) {
        this.mWXSDKInstance = mWXSDKInstance;
        return this;
    }

    public void create(String url, String protocols) {
        // An open connection is closed first with the going-away code and its enum name as the
        // reason, so at most one connection exists.
        if(webSocketAdapter!=null){
            WXLogUtils.w(TAG, "close");
            webSocketAdapter.close(WebSocketCloseCodes.CLOSE_GOING_AWAY.getCode(), WebSocketCloseCodes.CLOSE_GOING_AWAY.name());
        }
        // The adapter comes from the current Weex instance and may be null. reportErrorIfNoAdapter
        // then reports through the old listener, if there is one, before any new listener is made.
        webSocketAdapter = mWXSDKInstance.getWXWebSocketAdapter();
        if (reportErrorIfNoAdapter()) {
            return;
        }
        // A fresh listener drops all callbacks registered for the previous connection. Handlers
        // must be registered again after each create.
        eventListener = new WebSocketEventListener();
        webSocketAdapter.connect(url, protocols,eventListener);
    }


    public void send(String data) {
        if (reportErrorIfNoAdapter()) {
            return;
        }
        webSocketAdapter.send(data);
    }

    public void close(String code, String reason) {
        if (reportErrorIfNoAdapter()) {
            return;
        }
        // A code that is missing or not numeric falls back to the normal-closure code. For
        // example, "4000" closes with 4000, while "abc" or null closes with CLOSE_NORMAL.
        int c = WebSocketCloseCodes.CLOSE_NORMAL.getCode();
        if (code != null) {
            try {
                c = Integer.parseInt(code);
            } catch (NumberFormatException e) {
                // use default value
            }
        }
        webSocketAdapter.close(c, reason);
    }

    public void onopen(JSCallback callback) {
        if (eventListener != null) {
            eventListener.onOpen = callback;
        }
    }

    public void onmessage(JSCallback callback) {
        if (eventListener != null) {
            eventListener.onMessage = callback;
        }
    }

    public void onclose(JSCallback callback) {
        if (eventListener != null) {
            eventListener.onClose = callback;
        }
    }

    public void onerror(JSCallback callback) {
        if (eventListener != null) {
            eventListener.onError = callback;
        }
    }

    /**
     * Returns true when there is no adapter. It then tells JavaScript through the error callback,
     * if one is registered, and always writes to the log.
     */
    private boolean reportErrorIfNoAdapter() {
        if (webSocketAdapter == null) {
            if (eventListener != null) {
                eventListener.onError("No implementation found for IWebSocketAdapter");
            }
            WXLogUtils.e(TAG, "No implementation found for IWebSocketAdapter");
            return true;
        }
        return false;
    }

    /**
     * Bridges adapter events to JavaScript. Each event has its own callback slot, filled by the
     * on* methods of the outer class.
     */
    private class WebSocketEventListener implements IWebSocketAdapter.EventListener {

        private JSCallback onOpen;
        private JSCallback onMessage;
        private JSCallback onClose;
        private JSCallback onError;

        @Override
        public void onOpen() {
            if (onOpen != null) {
                Map<String, Object> meta = new HashMap<>(0);
                // Uses invoke for open and close, which Weex treats as single-use callbacks.
                // Message and error use invokeAndKeepAlive so they can fire repeatedly.
                onOpen.invoke(meta);
            }
        }

        @Override
        public void onMessage(String data) {
            if (onMessage != null) {
                Map<String, Object> meta = new HashMap<>(1);
                meta.put(KEY_DATA, data);
                onMessage.invokeAndKeepAlive(meta);
            } else {
                Map<String, Object> msg = new HashMap<>();
                msg.put(KEY_DATA, data);
                mWXSDKInstance.fireGlobalEventCallback("websocketEvent", msg);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean wasClean) {
            if (onClose != null) {
                Map<String, Object> meta = new HashMap<>(3);
                meta.put(KEY_CODE, code);
                meta.put(KEY_REASON, reason);
                meta.put(KEY_WAS_CLEAN, wasClean);
                onClose.invoke(meta);
            }
        }

        @Override
        public void onError(String error) {
            if (onError != null) {
                Map<String, Object> meta = new HashMap<>(1);
                meta.put(KEY_DATA, error);
                onError.invokeAndKeepAlive(meta);
            }
        }
    }
}
