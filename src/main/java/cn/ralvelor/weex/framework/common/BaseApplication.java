/*
 * Process-wide setup that runs once at start. The activity tracker is registered before any screen
 * opens, and Fresco and the app config are initialized. Weex then starts with an adapter factory
 * that builds a new DefaultWebSocketAdapter for each connection, and each module name the page
 * calls is bound to its class. The single JSDict is held here.
 */
package cn.ralvelor.weex.framework.common;

import android.app.Application;

import cn.ralvelor.weex.framework.module.JSDict;
import cn.ralvelor.weex.framework.module.alipay.NxpAliPay;
import cn.ralvelor.weex.framework.module.contact.NxpContact;
import cn.ralvelor.weex.framework.module.image.NxpImage;
import cn.ralvelor.weex.framework.module.navigator.NxpNavigator;
import cn.ralvelor.weex.framework.module.qrcode.NxpQrCode;
import cn.ralvelor.weex.framework.module.system.NxpSystem;
import cn.ralvelor.weex.framework.module.websocket.DefaultWebSocketAdapter;
import cn.ralvelor.weex.framework.module.websocket.NxpWebSocket;
import cn.ralvelor.weex.framework.module.wechat.NxpWeChat;

import com.alibaba.weex.commons.util.AppConfig;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.taobao.weex.InitConfig;
import com.taobao.weex.WXSDKEngine;

/**
 * Sets up Fresco, the config, Weex with the app's modules and WebSocket adapter, and holds the app-wide
 * dictionary and the activity tracker.
 */
public class BaseApplication extends Application {
    public ActivityLifeCallbacks activityLifeCallbacks = new ActivityLifeCallbacks();
    /**
     * There is one dictionary for the process, so values one page stores are seen by pages opened
     * later.
     */
    private final JSDict jsDict = new JSDict();

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(activityLifeCallbacks);
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
        AppConfig.init(this);
        WXSDKEngine.initialize(this, new InitConfig.Builder()
                .setWebSocketAdapterFactory(DefaultWebSocketAdapter::new).build());
        WXSDKEngine.registerModule("alipay", NxpAliPay.class);
        // Unlike the others, contact is registered through a factory that hands Weex whatever
        // NxpContact.getInstance returns for the application context.
        WXSDKEngine.registerModule("contact", () -> NxpContact.getInstance(this), false);
        WXSDKEngine.registerModule("image", NxpImage.class);
        WXSDKEngine.registerModule("navigator", NxpNavigator.class);
        WXSDKEngine.registerModule("qrcode", NxpQrCode.class);
        WXSDKEngine.registerModule("system", NxpSystem.class);
        WXSDKEngine.registerModule("websocket", NxpWebSocket.class);
        WXSDKEngine.registerModule("wechat", NxpWeChat.class);
    }

    public JSDict getJsDict() {
        return jsDict;
    }
}
