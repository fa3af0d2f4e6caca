/*
 * Checks the wechat Weex module. Requests go out through the WeChat SDK. Answers come back when a
 * response intent starts WXEntryActivity or WXPayEntryActivity, which hand them to the page's
 * pending callback. fromWeChat builds such an intent from a response bundle plus the message
 * fields the SDK reads, so creating the entry activity is enough to deliver a result. Failures
 * that need no reply, such as bad parameters or a missing image, are answered at once through
 * Pages.call.
 */
package com.dortator.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** WeChat requests through the SDK, its answers back through the entry activities. */
@RunWith(RobolectricTestRunner.class)
public class WeChatTest {
    private WXSDKInstance page;

    @Before
    public void setUp() {
        Pages.openMain();
        page = Pages.page();
    }

    private JSONObject call(String method, String param) throws Exception {
        return Pages.call(page, "wechat", method, param);
    }

    /** The intent with which WeChat answers the app at the entry activity. */
    private static Intent fromWeChat(String activity, BaseResp resp) throws Exception {
        Bundle extras = new Bundle();
        // The response writes its fields into the bundle, so the entry activity can read it back
        // as a response.
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=wx0000000000000000";
        ComponentName entry = new ComponentName(RuntimeEnvironment.getApplication(), activity);
        // getActivityInfo throws if the entry activity is not declared, so a missing declaration
        // fails here rather than later.
        RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(entry, 0);
        return new Intent().setComponent(entry).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content).putExtra("_mmessage_sdkVersion", 0x28000000)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, 0x28000000, "com.tencent.mm"));
    }

    @Test
    public void loginIsAnsweredThroughWXEntryActivity() throws Exception {
        Pages.Answers answers = new Pages.Answers();
        page.callModuleMethod("wechat", "userLogin", "{}", answers);
        SendAuth.Resp resp = new SendAuth.Resp();
        // errCode 0 is success, and the auth code must come back to the page as data.code.
        resp.errCode = 0;
        resp.code = "auth-code";
        resp.state = "wechat_user_login";
        Robolectric.buildActivity(com.dortator.android.app.wxapi.WXEntryActivity.class,
                fromWeChat("com.dortator.android.app.wxapi.WXEntryActivity", resp)).create();
        JSONObject answer = JSON.parseObject(answers.await(1));
        assertEquals("0000", answer.getString("code"));
        assertEquals("auth-code", answer.getJSONObject("data").getString("code"));
    }

    @Test
    public void payIsAnsweredThroughWXPayEntryActivity() throws Exception {
        Pages.Answers answers = new Pages.Answers();
        page.callModuleMethod("wechat", "pay", "{\"appId\":\"wx0000000000000000\",\"prepayId\":\"p1\"}", answers);
        PayResp resp = new PayResp();
        // A failing errCode is answered with the code prefixed by WX, with error set: here -2
        // becomes "WX-2".
        resp.errCode = -2;
        Robolectric.buildActivity(com.dortator.android.app.wxapi.WXPayEntryActivity.class,
                fromWeChat("com.dortator.android.app.wxapi.WXPayEntryActivity", resp)).create();
        JSONObject answer = JSON.parseObject(answers.await(1));
        assertEquals("WX-2", answer.getString("code"));
        assertTrue(answer.getBooleanValue("error"));
    }

    /** A webpage share whose image is already thumbnail-sized is sent, not answered with an error. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as Android does: immutable, so scaling to its size gives it back
    public void shareWithAThumbnailSizedImage() throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "thumb.png");
        try (OutputStream out = new FileOutputStream(image)) {
            // A 150 by 150 PNG goes into the cache dir, so the share has to load it from a file
            // URI.
            Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Pages.Answers answers = new Pages.Answers();
        page.callModuleMethod("wechat", "share", "{\"url\":\"http://127.0.0.1/\",\"image\":\"" + image.toURI() + "\"}",
                answers);
        // The answer list is the failure message, so any error that came back shows. With no entry
        // activity created, a share that was sent leaves the list empty.
        assertTrue(answers.got.toString(), answers.got.isEmpty());
    }

    @Test
    public void errorsAnswerAtOnce() throws Exception {
        // isSupport fails with 9999 here.
        assertEquals("9999", call("isSupport", "{}").getString("code"));
        // Parameters that are not JSON give WXS01. An image file that does not exist gives 9999
        // for both share and shareImage.
        assertEquals("WXS01", call("shareText", "not json").getString("code"));
        String missingImage = "{\"url\":\"http://127.0.0.1/\",\"image\":\"file:///nowhere.png\"}";
        assertEquals("9999", call("share", missingImage).getString("code"));
        assertEquals("9999", call("shareImage", missingImage).getString("code"));
    }
}
