// Stand-in for the Weex SDK (not served by a registry): the live instances and the host's adapters.
package com.taobao.weex;

import com.taobao.weex.appfram.websocket.IWebSocketAdapter;

public class WXSDKManager {
    private static final WXSDKManager sInstance = new WXSDKManager();
    private final WXRenderManager mRenderManager = new WXRenderManager();
    private InitConfig mInitConfig = new InitConfig();

    public static WXSDKManager getInstance() {
        return sInstance;
    }

    public WXRenderManager getWXRenderManager() {
        return mRenderManager;
    }

    void setInitConfig(InitConfig config) {
        mInitConfig = config;
    }

    IWebSocketAdapter getIWXWebSocketAdapter() {
        return mInitConfig.getWebSocketAdapterFactory() == null ? null
                : mInitConfig.getWebSocketAdapterFactory().createWebSocketAdapter();
    }
}
