// Stand-in for the Weex SDK (not served by a registry): keeps the host's set-up and the registered modules.
package com.taobao.weex;

import android.app.Application;

import com.taobao.weex.appfram.navigator.IActivityNavBarSetter;
import com.taobao.weex.bridge.ModuleFactory;
import com.taobao.weex.common.WXModule;

import java.util.HashMap;
import java.util.Map;

public class WXSDKEngine {
    private static final Map<String, ModuleFactory> sModules = new HashMap<>();
    private static IActivityNavBarSetter sActivityNavBarSetter;

    /**
     * Only keeps the config and ignores the application; Weex also starts its JavaScript engine
     * here.
     */
    public static void initialize(Application application, InitConfig config) {
        WXSDKManager.getInstance().setInitConfig(config);
    }

    public static void registerModule(String moduleName, Class<? extends WXModule> moduleClass) {
        registerModule(moduleName, () -> moduleClass.getDeclaredConstructor().newInstance(), false);
    }

    /**
     * The global flag is ignored, so each page builds its own module.
     */
    public static void registerModule(String moduleName, ModuleFactory factory, boolean global) {
        sModules.put(moduleName, factory);
    }

    static WXModule createModule(String moduleName) throws Exception {
        ModuleFactory factory = sModules.get(moduleName);
        if (factory == null) {
            throw new IllegalArgumentException("module not registered: " + moduleName);
        }
        return factory.buildInstance();
    }

    public static IActivityNavBarSetter getActivityNavBarSetter() {
        return sActivityNavBarSetter;
    }
}
