/*
 * Implements the Weex navigator module's push and pop for JavaScript pages. push first offers the
 * raw argument to the SDK's activity nav-bar setter. If that does not take it, push parses the
 * argument as JSON, reads its "url", gives it http when it has no scheme, and starts an
 * ACTION_VIEW activity tagged with an app-specific Weex category and the calling instance id. pop
 * sets the refresh flag on the shared NxpActivityManager, then either ends the current activity or
 * unwinds to the activity for a given url. Both answer the JS callback with WX_SUCCESS or
 * WX_FAILED.
 */
package cn.ralvelor.weex.framework.module.navigator;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.ralvelor.weex.framework.common.NxpActivityManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.appfram.navigator.WXNavigatorModule;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.utils.WXLogUtils;

public class NxpNavigator extends WXNavigatorModule{

    private static final String URL = "url";

	private static final String INSTANCE_ID = "instanceId";
	public static final String MSG_SUCCESS = "WX_SUCCESS";
	private static final String TAG = "NxpNavigator";

	private JSCallback mCallback;

    @JSMethod(uiThread = true)
    @Override
    public void push(String url,JSCallback callback) {
		if(!TextUtils.isEmpty(url)) {
            // A setter that returns true has handled the navigation, so the JSON parsing and the
            // intent below are skipped and success is reported at once.
            if (null != WXSDKEngine.getActivityNavBarSetter() && WXSDKEngine.getActivityNavBarSetter().push(url)) {
                if (null != callback) {
                    callback.invoke(MSG_SUCCESS);
                }
                return;
            }
            try {
                // The argument must be a JSON string such as {"url":"host/page.js"}. A non-JSON
                // string throws here and ends in WX_FAILED through the catch block.
                JSONObject params = JSON.parseObject(url);
                String finalUrl = params.getString(URL);
                if (!TextUtils.isEmpty(finalUrl)) {
                    Uri uri = Uri.parse(finalUrl);
                    String scheme = uri.getScheme();
                    Uri.Builder builder = uri.buildUpon();
                    if (TextUtils.isEmpty(scheme)) {
                        builder.scheme("http");
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, builder.build());
                    // The category is the package name plus ".intent.category.WEEX", so only
                    // activities that declare this category in their intent filter match the
                    // intent.
                    intent.addCategory(mWXSDKInstance.getContext().getApplicationContext().getPackageName() + ".intent.category.WEEX");
                    intent.putExtra(INSTANCE_ID, mWXSDKInstance.getInstanceId());
                    mWXSDKInstance.getContext().startActivity(intent);
                    if (null != callback) {
                        callback.invoke(MSG_SUCCESS);
                    }
                } else if (null != callback) {
                    callback.invoke("WX_FAILED");
                }
            } catch (Exception e) {
                WXLogUtils.eTag(TAG, e);
                if (null != callback) {
                    callback.invoke("WX_FAILED");
                }
            }
        }else{
			if (null != callback) {
				callback.invoke("WX_FAILED");
			}
		}
    }

    //关闭后跳转到指定的页面，不填pageUrl则直接关闭当前页面
	@JSMethod(uiThread = true)
    @Override
    public void pop(String param,JSCallback callback) {
		JSONObject params = JSON.parseObject(param);
		String pageUrl = params == null ? null : params.getString(URL);

		// The refresh flag is set on every pop, before either branch runs.
		NxpActivityManager.getInstance().setRefresh(true);
		// A null or non-object param, a missing "url" or an empty url closes only the current
		// page. Any other value is passed to finishToActivity as the target page.
		if (pageUrl == null || pageUrl.equals("")) {
			Activity activity = (Activity) mWXSDKInstance.getContext();
			NxpActivityManager.getInstance().endActivity(activity);
		} else {
			NxpActivityManager.getInstance().finishToActivity(pageUrl);
		}
		if (null != callback) {
			callback.invoke(MSG_SUCCESS);
		}

    }
}
