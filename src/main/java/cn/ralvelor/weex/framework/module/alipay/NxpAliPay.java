/*
 * Exposes aliPay to Weex JavaScript. The JSON param's "order" string is paid with the Alipay
 * PayTask on a new thread. The result map is posted to a Handler, which answers the JS callback
 * with resultStatus as the code and memo as the message. Payment uses the static mActivity set
 * through getInstance, so getInstance(activity) has to run before aliPay. Each call replaces
 * mCallback, so every reply goes to the callback stored last.
 */
package cn.ralvelor.weex.framework.module.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.ralvelor.weex.framework.module.JSResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.HashMap;
import java.util.Map;

public class NxpAliPay extends WXModule {

    private final static String TAG = "NxpAliPay";
    private static volatile NxpAliPay instance;
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;
    private static Activity mActivity;
    private JSCallback mCallback;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the module, so
     * replies are delivered on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.e(TAG, "handleMessage: " + msg);
            JSResponse resp = new JSResponse();
            Log.e(TAG, "handleMessage: " + msg.obj);
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    HashMap<String, String> payResult = (HashMap<String, String>)msg.obj;
                    String resultStatus = payResult.get("resultStatus");
                    String memo = payResult.get("memo");
                    resp.setCode(resultStatus);
                    resp.setMessage(memo);
                    mCallback.invoke(resp);
                    break;
                }
                // This case answers a fixed code 9999 with an Alipay error message.
                case SDK_AUTH_FLAG: {
                    Log.e(TAG, "aliPay: 我失败了");
                    resp.setCode("9999");
                    resp.setMessage("支付宝报错");
                    mCallback.invoke(resp);
                    break;
                }
                default:
                    break;
            }
        }
    };

    public NxpAliPay() {
        // Each constructed module becomes the shared instance and replaces any earlier one.
        instance = this;
    }

    public static NxpAliPay getInstance(Activity activity) {
        if (instance == null) {
            synchronized (NxpAliPay.class) {
                if (instance == null) {
                    instance = new NxpAliPay();
                }
            }
        }
        // This is updated on every call, even when the instance already exists, so the latest
        // activity is the one PayTask uses.
        mActivity = activity;
        return instance;
    }

    /**
     * 支付宝支付
     */
    @JSMethod
    public void aliPay(final String param, final JSCallback callback) {
        mCallback = callback;
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    PayTask alipay = new PayTask(mActivity);
                    JSONObject params = JSON.parseObject(param);
                    String order = params.getString("order");
                    // payV2 blocks until the user finishes paying, which is why it runs off the
                    // calling thread. The true flag asks the SDK to show its loading indicator.
                    Map<String, String> result = alipay.payV2(order, true);
                    Message msg = new Message();
                    msg.what = SDK_PAY_FLAG;
                    msg.obj = result;
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    Log.e(TAG, "run: 支付宝支付错误");
                    JSResponse resp = new JSResponse();
                    resp.setCode("9999");
                    resp.setMessage("支付取消");
                    mCallback.invoke(resp);
                }
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
}
