/*
 * Exposes a WebSocket API to Weex JavaScript by forwarding every call to the single process-wide
 * NxpWebSocketModule. Before each call it rebinds that module to this module's Weex instance, so
 * the instance of the most recent caller is the one used for global events and adapter lookup. The
 * handlers set by onopen, onmessage, onclose and onerror only take effect after create has run,
 * because they attach to the listener that create builds.
 */
package cn.ralvelor.weex.framework.module.websocket;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.utils.WXLogUtils;

public class NxpWebSocket extends WXModule{
    private static final String TAG = "NxpWebSocket";

    /**
     * Logs at error level each time Weex builds a module instance, which makes repeated
     * construction visible in the log.
     */
    public NxpWebSocket(){
        WXLogUtils.e(TAG,"create new NxpWebSocket instance");
    }

    /**
     * Runs off the UI thread. Opening a new socket closes the previous one, because all callers
     * share one adapter.
     */
    @JSMethod(uiThread = false)
    public void create(String url, String protocols) {
        NxpWebSocketModule.getInstance().setWXSDKInstance(mWXSDKInstance).create(url, protocols);
    }

    @JSMethod(uiThread = false)
    public void send(String data) {
        NxpWebSocketModule.getInstance().setWXSDKInstance(mWXSDKInstance).send(data);
    }

    @JSMethod(uiThread = false)
    public void close(String code, String reason) {
        NxpWebSocketModule.getInstance().setWXSDKInstance(mWXSDKInstance).close(code, reason);
    }

    /**
     * Must follow create: the handler is stored on the listener that create makes, and it is
     * dropped silently if there is none yet.
     */
    @JSMethod(uiThread = false)
    public void onopen(JSCallback callback) {
        NxpWebSocketModule.getInstance().setWXSDKInstance(mWXSDKInstance).onopen(callback);
    }

    @JSMethod(uiThread = false)
    public void onmessage(JSCallback callback) {
        NxpWebSocketModule.getInstance().setWXSDKInstance(mWXSDKInstance).onmessage(callback);
    }

    @JSMethod(uiThread = false)
    public void onclose(JSCallback callback) {
        NxpWebSocketModule.getInstance().setWXSDKInstance(mWXSDKInstance).onclose(callback);
    }

    @JSMethod(uiThread = false)
    public void onerror(JSCallback callback) {
        NxpWebSocketModule.getInstance().setWXSDKInstance(mWXSDKInstance).onerror(callback);
    }
}
