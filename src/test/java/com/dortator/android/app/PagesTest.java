/*
 * Drives MainActivity screens and their Weex pages through Robolectric controllers to check
 * modules, the navigator and lifecycle together. Each test opens main with Pages.openMain, then
 * adds screens with open. Pages.page always addresses the newest instance, so the order in which
 * screens are built decides which page a call reaches. Pause, stop and restart are driven by hand
 * to act out leaving and returning.
 */
package com.dortator.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import cn.ralvelor.weex.framework.common.NxpActivityManager;
import cn.ralvelor.weex.framework.util.Tools;

import com.taobao.weex.WXSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The pages and Weex joined: modules, navigator.push and pop, coming back from background. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /** A registered module answers the page and gets the page screen's activity result (image.pick). */
    @Test
    public void moduleAnswersThePageWithItsActivityResult() throws Exception {
        MainActivity main = Pages.openMain().get();
        Pages.Answers answers = new Pages.Answers();
        Pages.page().callModuleMethod("image", "pick", "{}", answers);
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        // The module must start the chooser for a result on main, with request code 8001, so the
        // result comes back through main.
        assertEquals(8001, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        // A cancelled result yields no answer. Only the later OK result, carrying a data URI,
        // produces the first answer.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertTrue(answers.got.isEmpty());
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/1")));
        assertEquals("{\"code\":\"0000\",\"data\":{\"image\":\"content://media/external/images/1\"},"
                + "\"error\":false,\"message\":\"请求成功\"}", answers.await(1));
    }

    /** navigator.push opens a page screen that renders that URL. */
    @Test
    public void pushOpensAPageScreenForTheUrl() throws Exception {
        MainActivity main = Pages.openMain().get();
        Pages.Answers answers = new Pages.Answers();
        // The query makes the URL differ from the launch page, so getBundleUrl below proves that
        // the new screen rendered the pushed URL.
        String url = Tools.getLaunchUrl() + "?page=2";
        Pages.page().callModuleMethod("navigator", "push", "{\"url\":\"" + url + "\"}", answers);
        assertEquals("\"WX_SUCCESS\"", answers.await(1));

        Intent sent = shadowOf(main).getNextStartedActivity();
        assertTrue(sent.hasCategory("com.dortator.android.app.intent.category.WEEX"));
        // Resolving the intent shows that the WEEX category routes to MainActivity itself, so each
        // pushed page is another MainActivity.
        ResolveInfo screen = main.getPackageManager().resolveActivity(sent, 0);
        assertEquals(MainActivity.class.getName(), screen.activityInfo.name);
        Robolectric.buildActivity(MainActivity.class, sent).setup();
        assertEquals(url, Pages.page().getBundleUrl());

        // A parameter that is not JSON fails on the same callback, so it is read as the second
        // answer.
        Pages.page().callModuleMethod("navigator", "push", "not json", answers);
        assertEquals("\"WX_FAILED\"", answers.await(2));
    }

    /** pop closes the page, or the pages above the one with the URL; the page shown renders again. */
    @Test
    public void popClosesPagesAndTheOneBackRendersAgain() throws Exception {
        ActivityController<MainActivity> main = Pages.openMain();
        String base = Tools.getLaunchUrl();
        ActivityController<MainActivity> second = open(base + "?page=2");
        main.pause().stop();
        // This is captured before the third screen opens, since Pages.page would then return the
        // third's instance.
        WXSDKInstance secondPage = Pages.page();
        ActivityController<MainActivity> third = open(base + "?page=3");
        second.pause().stop();

        // An empty parameter makes pop close only the top screen; no callback is passed.
        Pages.page().callModuleMethod("navigator", "pop", "", null);
        assertTrue(third.get().isFinishing());
        second.restart().start().resume();
        // Coming back renders a fresh instance rather than the captured one, and the refresh flag
        // is left cleared.
        assertNotSame(secondPage, Pages.page());
        assertEquals(base + "?page=2", Pages.page().getBundleUrl());
        assertFalse(NxpActivityManager.getInstance().isRefresh());

        // The third screen is destroyed so it leaves the live instances before the fourth opens.
        third.pause().stop().destroy();
        ActivityController<MainActivity> fourth = open(base + "?page=4");
        // Popping to the base URL finishes every screen above the one showing it, here second and
        // fourth, and leaves main open.
        Pages.page().callModuleMethod("navigator", "pop", "{\"url\":\"" + base + "\"}", null);
        assertTrue(second.get().isFinishing());
        assertTrue(fourth.get().isFinishing());
        assertFalse(main.get().isFinishing());
    }

    /** The first start after the app went to background fires getClipboard on every live page. */
    @Test
    public void comingBackFromBackgroundFiresGetClipboard() {
        ActivityController<MainActivity> main = Pages.openMain();
        Pages.Answers clipboard = new Pages.Answers();
        Pages.page().addEventListener("getClipboard", clipboard);
        // Stopping main while a second screen is started is not a background, so nothing fires
        // yet.
        ActivityController<MainActivity> second = open(Tools.getLaunchUrl() + "?page=2");
        main.pause().stop();
        assertTrue(clipboard.got.isEmpty());

        second.pause().stop();
        // Stopping the only started screen puts the app in the background. Its restart is the
        // first start back and fires the event once, with this payload.
        second.restart().start();
        assertEquals("[{\"key\":\"value\"}]", clipboard.got.toString());
    }

    /**
     * Builds and sets up a MainActivity whose intent data is the page URL.
     */
    private static ActivityController<MainActivity> open(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), RuntimeEnvironment.getApplication(),
                MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }
}
