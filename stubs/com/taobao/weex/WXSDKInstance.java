// Stand-in for the Weex SDK (not served by a registry). One page: it "renders" a bundle URL by reading it and
// handing a plain view of its text to the render listener (an error when unreadable), creates the modules that
// the page calls from what the app registered, hands them the activity results, and fires global events to
// the page's listeners.
package com.taobao.weex;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.appfram.websocket.IWebSocketAdapter;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.common.WXRenderStrategy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class WXSDKInstance {
    private static final AtomicInteger sNextId = new AtomicInteger();
    private final String mInstanceId = String.valueOf(sNextId.incrementAndGet());
    private final Context mContext;
    private final Map<String, WXModule> mModules = new HashMap<>();
    private final Map<String, JSCallback> mGlobalEventListeners = new ConcurrentHashMap<>();
    private IWXRenderListener mRenderListener;
    private String mBundleUrl;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public String getInstanceId() {
        return mInstanceId;
    }

    public String getBundleUrl() {
        return mBundleUrl;
    }

    public void registerRenderListener(IWXRenderListener listener) {
        mRenderListener = listener;
    }

    /**
     * Reads the whole bundle on the calling thread and shows its raw text in a TextView, unlike
     * Weex, which runs the JavaScript and builds the page's views asynchronously; pageName,
     * options, init data and flag are ignored.
     */
    public void renderByUrl(String pageName, String url, Map<String, Object> options, String jsonInitData,
                            WXRenderStrategy flag) {
        mBundleUrl = url;
        ByteArrayOutputStream bundle = new ByteArrayOutputStream();
        try (InputStream in = new URL(url).openStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bundle.write(buffer, 0, n);
            }
        } catch (IOException e) {
            mRenderListener.onException(this, "wx_network_error", "cannot read " + url + ": " + e);
            return;
        }
        TextView view = new TextView(mContext);
        view.setText(bundle.toString());
        WXSDKManager.getInstance().getWXRenderManager().registerInstance(this);
        mRenderListener.onViewCreated(this, view);
    }

    /** What the page's JavaScript does for {@code weex.requireModule(module)[method](args)}. */
    public Object callModuleMethod(String module, String method, Object... args) throws Exception {
        WXModule target;
        synchronized (mModules) {
            target = mModules.get(module);
            if (target == null) {
                target = WXSDKEngine.createModule(module);
                target.mWXSDKInstance = this;
                mModules.put(module, target);
            }
        }
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(JSMethod.class)
                    && m.getParameterTypes().length == args.length) {
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(module + "." + method);
    }

    /** What the page's JavaScript does for {@code globalEvent.addEventListener(event, callback)}. */
    public void addEventListener(String eventName, JSCallback callback) {
        // Keeps one callback per event, so a later registration replaces the earlier one, whereas
        // Weex keeps every listener added for an event.
        mGlobalEventListeners.put(eventName, callback);
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        JSCallback callback = mGlobalEventListeners.get(eventName);
        if (callback != null) {
            callback.invokeAndKeepAlive(params);
        }
    }

    public IWebSocketAdapter getWXWebSocketAdapter() {
        return WXSDKManager.getInstance().getIWXWebSocketAdapter();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        synchronized (mModules) {
            for (WXModule module : mModules.values()) {
                module.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public void onActivityDestroy() {
        WXSDKManager.getInstance().getWXRenderManager().removeInstance(this);
        synchronized (mModules) {
            mModules.clear();
        }
    }
}
