// Stand-in for the Weex SDK (not served by a registry): base of a module; the instance that created it sets
// mWXSDKInstance and hands it the page screen's activity results.
package com.taobao.weex.common;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

/**
 * Keeps only onActivityResult of Weex's activity callbacks.
 */
public abstract class WXModule {
    public WXSDKInstance mWXSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
