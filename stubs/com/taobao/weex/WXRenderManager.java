// Stand-in for the Weex SDK (not served by a registry): the instances that rendered and are not destroyed.
package com.taobao.weex;

import java.util.ArrayList;
import java.util.List;

public class WXRenderManager {
    private final List<WXSDKInstance> mInstances = new ArrayList<>();

    public synchronized List<WXSDKInstance> getAllInstances() {
        return new ArrayList<>(mInstances);
    }

    synchronized void registerInstance(WXSDKInstance instance) {
        if (!mInstances.contains(instance)) {
            mInstances.add(instance);
        }
    }

    synchronized void removeInstance(WXSDKInstance instance) {
        mInstances.remove(instance);
    }
}
