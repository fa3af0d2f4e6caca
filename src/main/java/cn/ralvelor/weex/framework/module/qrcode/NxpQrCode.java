/*
 * Starts a ZXing QR scan from a Weex page and returns the decoded text to JavaScript. scan stores
 * the JS callback in mCallback and launches CustomCaptureActivity through IntentIntegrator. The
 * result comes back to onActivityResult, which wraps it in a JSResponse and invokes the stored
 * callback. callBackCode delivers a code through that same stored callback, so a scan must have
 * stored one first.
 */
package cn.ralvelor.weex.framework.module.qrcode;

import android.app.Activity;
import android.content.Intent;

import cn.ralvelor.weex.framework.activity.CustomCaptureActivity;
import cn.ralvelor.weex.framework.module.JSResponse;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.HashMap;

public class NxpQrCode extends WXModule {


    /**
     * The constructor also assigns this field, so getInstance returns the most recently
     * constructed module and creates one only when none was ever built.
     */
    private static volatile NxpQrCode instance;

    /**
     * Each scan overwrites it, so only the callback of the latest scan receives a result.
     */
    public JSCallback mCallback;

    private final String TAG = "NxpQrCode";

    public NxpQrCode() {
        instance = this;
    }

    public static NxpQrCode getInstance() {

        if (instance == null) {
            synchronized (NxpQrCode.class) {
                if (instance == null) {
                    instance = new NxpQrCode();
                }
            }
        }
        return instance;
    }

    @JSMethod(uiThread = false)
    public void scan(String param, JSCallback callback) {
        this.mCallback = callback;

        Activity activity = (Activity) mWXSDKInstance.getContext();

        IntentIntegrator intentIntegrator = new IntentIntegrator(activity);
        // 设置要扫描的条码类型，ONE_D_CODE_TYPES：一维码，QR_CODE_TYPES-二维码
        intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        // The scan screen is the app's own CustomCaptureActivity, restricted to QR formats by the
        // call above.
        intentIntegrator.setCaptureActivity(CustomCaptureActivity.class);
        intentIntegrator.setBeepEnabled(true); //设置蜂鸣声
        intentIntegrator.setOrientationLocked(false); //不锁定屏幕方向
        intentIntegrator.setBarcodeImageEnabled(true);
        intentIntegrator.setPrompt("请将二维码置于取景框内扫描");

        intentIntegrator.initiateScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results carrying other request codes belong to other activities or modules and are
        // ignored.
        if (requestCode != IntentIntegrator.REQUEST_CODE) {
            return;
        }
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        JSResponse response = new JSResponse();
        HashMap<String, Object> data = new HashMap<>();
        // A cancelled or failed scan has null contents and gets an error response with code 9999.
        // Success gives code 0000 and data {"code": <scanned text>}.
        if (scanResult != null && scanResult.getContents() != null) {
            data.put("code", scanResult.getContents());
            response.setCode("0000");
            response.setData(data);
            response.setMessage("请求成功");
        } else {
            response.setError();
            response.setCode("9999");
        }
        mCallback.invoke(response);

    }

    public void callBackCode(String code) {
        JSResponse response = new JSResponse();
        HashMap<String, Object> data = new HashMap<>();
        // A null code still invokes the callback, but with a response whose code, data and message
        // were never set here.
        if (code != null) {
            data.put("code", code);
            response.setCode("0000");
            response.setData(data);
            response.setMessage("请求成功");
        }
        mCallback.invoke(response);
    }


}
