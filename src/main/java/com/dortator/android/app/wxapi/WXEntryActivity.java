/*
 * Receives WeChat's callback intent, lets the SDK's handler parse it and finishes at once. The
 * parsed answer reaches onResp, which picks the NxpWeChat receiver by the response's class.
 */
package com.dortator.android.app.wxapi;

import android.app.Activity;
import android.os.Bundle;

import cn.ralvelor.weex.framework.module.wechat.NxpWeChat;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * Where WeChat answers a login or a share (and, as WXPayEntryActivity, a payment): the answer goes to the
 * waiting NxpWeChat callback.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This uses the API object that NxpWeChat keeps in a static field, so that object must
        // exist before WeChat calls back.
        NxpWeChat.wxapi.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            NxpWeChat.getInstance().reciverAuthResult((SendAuth.Resp) resp);
        } else if (resp instanceof SendMessageToWX.Resp) {
            NxpWeChat.getInstance().reciverResult((SendMessageToWX.Resp) resp);
        } else {
            // Any response that is neither a login nor a share is treated as a payment result.
            NxpWeChat.getInstance().reciverPayResult(resp);
        }
    }
}
