/*
 * Test helpers shared by the Robolectric tests. openMain runs the splash's framework setup and
 * then builds MainActivity. page picks the newest Weex instance, so tests call openMain first.
 * call sends a module call through an Answers callback and parses its first reply. Answers keeps
 * every payload as fastjson text, and its await pumps the main looper while it polls.
 */
package com.dortator.android.app;

import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.bridge.JSCallback;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test help: the main screen as the app opens it, and the page's side of the Weex calls. */
class Pages {

    /** The main screen after the splash unpacked the package. */
    static ActivityController<MainActivity> openMain() {
        // frameworkInit runs on a bare SplashActivity, so the package is in place before
        // MainActivity renders from it.
        new SplashActivity().frameworkInit(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The newest live page. */
    static WXSDKInstance page() {
        List<WXSDKInstance> all = WXSDKManager.getInstance().getWXRenderManager().getAllInstances();
        // This throws on an empty list, so some page must already be live; the last entry counts
        // as the newest.
        return all.get(all.size() - 1);
    }

    /** Calls a module method as the page does and waits for its first answer, as JSON. */
    static JSONObject call(WXSDKInstance page, String module, String method, String param) throws Exception {
        Answers answers = new Answers();
        page.callModuleMethod(module, method, param, answers);
        return JSON.parseObject(answers.await(1));
    }

    /** A page callback that keeps what it got as the JSON that the page would read. */
    static class Answers implements JSCallback {
        /**
         * Copy-on-write because answers may be added off the test thread while await reads the
         * list.
         */
        final List<String> got = new CopyOnWriteArrayList<>();

        @Override
        public void invoke(Object data) {
            got.add(JSON.toJSONString(data));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            // Kept-alive calls, such as event listeners, land in the same list.
            invoke(data);
        }

        /** The n-th answer (from 1), waiting up to 10 s for it. */
        String await(int n) throws InterruptedException {
            // 500 rounds of 20 ms give the 10 s limit. Idling the main looper lets posted
            // callbacks run. For example, await(2) returns got.get(1) once two answers are in.
            for (int i = 0; i < 500 && got.size() < n; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            if (got.size() < n) {
                fail("no answer " + n + "; got " + got);
            }
            return got.get(n - 1);
        }
    }
}
