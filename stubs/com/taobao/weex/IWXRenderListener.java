// Stand-in for the Weex SDK (not served by a registry): told when a page's view is made or its render fails.
package com.taobao.weex;

import android.view.View;

/**
 * Lacks Weex's onRenderSuccess and onRefreshSuccess callbacks.
 */
public interface IWXRenderListener {
    void onViewCreated(WXSDKInstance instance, View view);

    void onException(WXSDKInstance instance, String errCode, String msg);
}
