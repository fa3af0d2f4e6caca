// Stand-in for the Weex SDK (not served by a registry): the navigator module that the app's own replaces.
package com.taobao.weex.appfram.navigator;

import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

/**
 * Abstract here, unlike Weex's concrete module, which implements push and pop itself.
 */
public abstract class WXNavigatorModule extends WXModule {
    public abstract void push(String param, JSCallback callback);

    public abstract void pop(String param, JSCallback callback);
}
