/*
 * Tracks whether any of the app's activities is visible and, when the app comes back to the
 * foreground, sends a "getClipboard" global event to every Weex instance. A lifecycle callback
 * counts activity starts and stops. When the count falls to zero, leaveApp sets the background
 * flag. The next start sees that flag, and back2App clears it and broadcasts the event with a
 * fixed one-entry map.
 */
package com.dortator.android.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import cn.ralvelor.weex.framework.common.BaseApplication;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;

import java.util.HashMap;
import java.util.List;

public class Application extends BaseApplication {
    /**
     * Activities started but not yet stopped. For example, one activity goes 0→1 on start and 1→0
     * on stop. When switching screens, the new one starts (count 2) before the old one stops
     * (count 1), so leaving is not triggered.
     */
    int appCount = 0;
    /**
     * Set only by leaveApp and cleared only by back2App, so the event fires once per return to the
     * foreground.
     */
    boolean isRunInBackground;

    public void onCreate() {
        super.onCreate();
        initBackgroundCallBack();
    }

    private void initBackgroundCallBack() {

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            public void onActivityStopped(Activity activity) {
                appCount--;
                if (appCount == 0) {
                    leaveApp(activity);
                }
            }

            public void onActivityStarted(Activity activity) {
                Log.e("onActivityStarted", "后台启动2111");
                // The increment comes before the flag check, and back2App clears the flag, so
                // later starts do not fire again.
                appCount++;
                if (isRunInBackground) {
                    back2App(activity);
                }

            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            public void onActivityResumed(Activity activity) {

            }

            public void onActivityPaused(Activity activity) {

            }

            public void onActivityDestroyed(Activity activity) {

            }

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }
        });
    }

    private void back2App(Activity activity) {
        isRunInBackground = false;
        HashMap<String, Object> data = new HashMap<>();
        data.put("key", "value");
        // The same map instance is passed to every instance registered with the render manager at
        // this moment.
        List<WXSDKInstance> instances = WXSDKManager.getInstance().getWXRenderManager().getAllInstances();
        for (int i = 0; i < instances.size(); i++) {
            instances.get(i).fireGlobalEventCallback("getClipboard", data);
        }
    }

    private void leaveApp(Activity activity) {
        isRunInBackground = true;
    }

}
