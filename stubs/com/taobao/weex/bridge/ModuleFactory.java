// Stand-in for the Weex SDK (not served by a registry): builds a registered module for a page.
package com.taobao.weex.bridge;

import com.taobao.weex.common.WXModule;

public interface ModuleFactory {
    WXModule buildInstance() throws Exception;
}
