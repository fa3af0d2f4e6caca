/*
 * Lets Weex JavaScript use WeChat OpenSDK for login, an install check, sharing text, images and
 * webpages, and payment. A static IWXAPI is created lazily by registerApp, using the "wxappid"
 * config value and the current instance's context. Each JS method stores its callback in the
 * single mCallback slot and then sends a request. Only local failures are answered at once. The
 * SDK outcome arrives later through the reciver* methods, which build a JSResponse and invoke
 * whichever callback was stored last, so overlapping requests share one answer slot.
 */
package cn.ralvelor.weex.framework.module.wechat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.ralvelor.weex.framework.module.JSResponse;
import cn.ralvelor.weex.framework.util.Tools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

public class NxpWeChat extends WXModule {

    private static final String TAG = "NxpWeChat";
    /**
     * One slot for every request type. Each JS call replaces it, and every result method answers
     * through it.
     */
    private JSCallback mCallback;

    private static volatile NxpWeChat instance;

    /**
     * Each module Weex constructs becomes the object that getInstance returns, so result delivery
     * goes to the most recently created module.
     */
    public NxpWeChat() {
        instance = this;
    }

    public static NxpWeChat getInstance() {
        if (instance == null) {
            synchronized (NxpWeChat.class) {
                if (instance == null) {
                    instance = new NxpWeChat();
                }
            }
        }
        return instance;
    }

    /**
     * Shared across all module instances and null until registerApp first runs. Every JS method
     * checks it before use.
     */
    public static IWXAPI wxapi;

    /**
     * Needs mWXSDKInstance to be set, since both the config lookup and the API factory use its
     * context.
     */
    public void registerApp() {
        Context context = mWXSDKInstance.getContext();
        String appId = Tools.getConfig(context, "wxappid");
        wxapi = WXAPIFactory.createWXAPI(context, appId, true);
        wxapi.registerApp(appId);
    }

    @JSMethod
    public void userLogin(String data, JSCallback callback) {
        mCallback = callback;
        final SendAuth.Req req = new SendAuth.Req();
        // The state value comes back unchanged in the "state" field built by reciverAuthResult.
        req.scope = "snsapi_userinfo";
        req.state = "wechat_user_login";
        if(wxapi==null){
            registerApp();
        }
        wxapi.sendReq(req);
    }

    @JSMethod
    public void isSupport(String data, JSCallback callback) {
        mCallback = callback;

        if(wxapi==null){
            registerApp();
        }
        // Answered synchronously with "0000" or "9999". No SDK round trip is involved.
        Boolean support = wxapi.isWXAppInstalled();

        JSResponse response = new JSResponse();
        if (support) {
            response.setCode("0000");
            response.setMessage("支持微信");
        }else{
            response.setCode("9999");
            response.setError();
            response.setMessage("没有安装微信,或者微信版本不支持");
        }
        mCallback.invoke(response);

    }

    @JSMethod
    public void shareText(String data, JSCallback callback) {

        if(wxapi==null){
            registerApp();
        }
        mCallback = callback;

        getAppInfo();

        // 初始化一个WXTextObject对象，填写分享的文本内容
        WXTextObject textObj;
        String text;
        String desc;
        // Bad JSON is reported at once as WXS01. Missing keys do not throw and simply leave text
        // or description null.
        try {
            JSONObject response = JSON.parseObject(data);
            text = response.getString("text");
            desc = response.getString("description");
        } catch (Exception e) {
            e.getStackTrace();
            JSResponse response = new JSResponse();
            response.setError();
            response.setCode("WXS01");
            response.setMessage("分享内容有错误");
            mCallback.invoke(response);
            return;
        }


        textObj = new WXTextObject();
        textObj.text = text;

        // 用WXTextObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = desc;

        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("text"); // transaction字段用于唯一标识一个请求
        req.message = msg;
        // Parses data a second time just to read the "scene" key.
        req.scene = getShareScene(data);
        // 调用api接口发送数据到微信
        wxapi.sendReq(req);
    }

    /**
     * Runs off the UI thread because the image URL is downloaded synchronously here.
     */
    @JSMethod(uiThread = false)
    public void shareImage(String data, JSCallback callback) {
        if(wxapi==null){
            registerApp();
        }
        mCallback = callback;

        JSResponse response = new JSResponse();

        try {
            JSONObject json = JSON.parseObject(data);

            String img = json.getString("image");

            InputStream is = new URL(img).openStream();

            Bitmap bmp = BitmapFactory.decodeStream(is);
            is.close();
            // The thumbnail is forced to 150x150 whatever the source aspect ratio. It is built
            // before bmp is recycled.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
            WXImageObject imgObj = new WXImageObject(bmp);

            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;

            String desc = json.getString("description");
            msg.description = desc;
            msg.thumbData = Tools.bmpToByteArray(thumbBmp, true);
            bmp.recycle();

            // 构造一个Req
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("img"); // transaction字段用于唯一标识一个请求
            req.message = msg;
            req.scene = getShareScene(data);
            wxapi.sendReq(req);
        } catch (Exception e) {
            e.getStackTrace();

            response.setError();
            response.setMessage("分享出错");
            response.setCode("9999");
            mCallback.invoke(response);
        }
    }

    @JSMethod(uiThread = false)
    public void share(String data, JSCallback callback) {

        if(wxapi==null){
            registerApp();
        }
        mCallback = callback;

        JSResponse response = new JSResponse();
        try {
            JSONObject json = JSON.parseObject(data);
            WXWebpageObject webpageObject = new WXWebpageObject();
            // Same flow as shareImage, but the shared object is a link. The downloaded image
            // serves only as its thumbnail.
            webpageObject.webpageUrl = json.getString("url");
            WXMediaMessage message = new WXMediaMessage(webpageObject);
            message.title = json.getString("title");
            message.description = json.getString("description");
            String img = json.getString("image");

            InputStream is = new URL(img).openStream();

            Bitmap bmp = BitmapFactory.decodeStream(is);
            is.close();
            Bitmap thumb = Bitmap.createScaledBitmap(bmp, 150, 150, true);
            message.thumbData = Tools.bmpToByteArray(thumb, true);
            bmp.recycle();

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("webpage");
            req.message = message;
            req.scene = getShareScene(data);
            wxapi.sendReq(req);

        } catch (Exception e) {
            response.setError();
            response.setMessage("分享出错");
            response.setCode("9999");
            mCallback.invoke(response);
        }
    }

    @JSMethod(uiThread = false)
    public void pay(String data, JSCallback callback) {
        if(wxapi==null){
            registerApp();
        }
        mCallback = callback;

        JSResponse response = new JSResponse();
        try {
            // Every PayReq field is copied verbatim from the JSON, and absent keys become null.
            // The outcome arrives later through reciverPayResult.
            JSONObject json = JSON.parseObject(data);
            PayReq req = new PayReq();

            req.appId = json.getString("appId");
            req.partnerId = json.getString("partnerId");
            req.prepayId = json.getString("prepayId");
            req.nonceStr = json.getString("nonceStr");
            req.timeStamp = json.getString("timeStamp");
            req.packageValue = json.getString("packageValue");
            req.sign = json.getString("sign");
            req.extData = json.getString("extData");

            wxapi.sendReq(req);
        } catch (Exception e) {
            response.setError();
            response.setMessage("支付失败");
            response.setCode("9999");
            mCallback.invoke(response);
        }
    }

    /**
     * Maps "session", "timeline" and "favorite" to the SDK scene constants. An unknown value, a
     * missing key (switching on null throws and is caught) or unparsable data all give session.
     */
    private int getShareScene(String data) {
        try {
            JSONObject response = JSON.parseObject(data);
            String scene = response.getString("scene");

            switch (scene) {
                case "session":
                    return SendMessageToWX.Req.WXSceneSession;
                case "timeline":
                    return SendMessageToWX.Req.WXSceneTimeline;
                case "favorite":
                    return SendMessageToWX.Req.WXSceneFavorite;
                default:
                    return SendMessageToWX.Req.WXSceneSession;
            }

        } catch (Throwable e) {
        }
        return SendMessageToWX.Req.WXSceneSession;
    }

    /**
     * errCode 0 maps to "0000". Any other value is prefixed, so -2 becomes "WX-2" with the error
     * flag set. The raw response fields are returned as data either way.
     */
    public void reciverAuthResult(SendAuth.Resp resp) {
        HashMap<String, Object> ret = new HashMap<String, Object>();
        ret.put("errCode", resp.errCode);
        ret.put("code", resp.code);
        ret.put("state", resp.state);
        ret.put("lang", resp.lang);
        ret.put("country", resp.country);

        JSResponse response = new JSResponse();
        if (resp.errCode == 0) {
            response.setCode("0000");
            response.setMessage("认证成功");
        } else {
            response.setCode("WX" + resp.errCode);
            response.setError();
            response.setMessage("认证失败");
        }
        response.setData(ret);
        mCallback.invoke(response);
    }

    /**
     * Same code mapping as reciverAuthResult, carrying openid, errStr and errCode from the share
     * response.
     */
    public void reciverResult(SendMessageToWX.Resp resp) {
        HashMap<String, Object> ret = new HashMap<String, Object>();

        ret.put("openid", resp.openId);
        ret.put("errStr", resp.errStr);
        ret.put("errCode", resp.errCode);

        JSResponse response = new JSResponse();
        if (resp.errCode == 0) {
            response.setCode("0000");
            response.setMessage("分享成功");
        } else {
            response.setCode("WX" + resp.errCode);
            response.setError();
            response.setMessage("分享失败");
        }
        response.setData(ret);
        mCallback.invoke(response);
    }

    /**
     * Same code mapping for payment results. Only fields common to BaseResp are returned.
     */
    public void reciverPayResult(BaseResp resp) {
        HashMap<String, Object> ret = new HashMap<String, Object>();

        ret.put("openid", resp.openId);
        ret.put("errStr", resp.errStr);
        ret.put("errCode", resp.errCode);

        JSResponse response = new JSResponse();
        if (resp.errCode == 0) {
            response.setCode("0000");
            response.setMessage("支付成功");
        } else {
            response.setCode("WX" + resp.errCode);
            response.setMessage("支付失败");
            response.setError();
        }
        response.setData(ret);
        mCallback.invoke(response);
    }

    /**
     * Prefixes the current time in milliseconds with the type, such as "img" followed by the
     * millis. Two calls of one type in the same millisecond get the same id.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) :
                type + System.currentTimeMillis();
    }

    /**
     * Returns the package name, or null if the package-manager lookup throws.
     */
    private String getAppInfo() {

        try {
            String pkgName = mWXSDKInstance.getContext().getPackageName();
            String versionName = mWXSDKInstance.getContext().getPackageManager().getPackageInfo(
                    pkgName, 0).versionName;
            int versionCode = mWXSDKInstance.getContext().getPackageManager().getPackageInfo(
                    pkgName, 0).versionCode;
            return pkgName;
        } catch (Exception e) {
            return null;
        }
    }
}
