package com.dortator.android.app.wxapi;

/**
 * Where WeChat answers a payment; WXEntryActivity hands it to NxpWeChat.reciverPayResult.
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
