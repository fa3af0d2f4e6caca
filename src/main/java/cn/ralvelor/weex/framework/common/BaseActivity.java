/*
 * Base screen for Weex pages. onCreate settles the page URL and registers the screen with
 * NxpActivityManager. startWeex builds a fresh WXSDKInstance and renders that URL, and the render
 * callbacks swap the progress bar for either the page view or the error text. Subclasses must set
 * mContainer, mProgressBar and mTipView before calling startWeex. The instance also gets activity
 * results, and it is destroyed with the screen or when the page renders again.
 */
package cn.ralvelor.weex.framework.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.ralvelor.weex.framework.module.alipay.NxpAliPay;
import cn.ralvelor.weex.framework.util.Tools;

import com.taobao.weex.IWXRenderListener;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXRenderStrategy;

/**
 * A page screen: renders the Weex page of its intent's data URL (else the launch URL) into mContainer, with
 * the jpush_message it was opened with as the page URL's query; hands its activity results to the page.
 */
public class BaseActivity extends AppCompatActivity implements IWXRenderListener {
    protected ViewGroup mContainer;
    protected ProgressBar mProgressBar;
    protected TextView mTipView;
    protected WXSDKInstance mInstance;
    private String mPageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NxpAliPay.getInstance(this);
        Uri data = getIntent().getData();
        mPageUrl = data != null ? data.toString() : Tools.getLaunchUrl();
        NxpActivityManager.getInstance().addActivity(this, mPageUrl);
    }

    protected void startWeex() {
        // The previous instance is torn down before it is replaced, so rendering again leaves only
        // one live page.
        if (mInstance != null) {
            mInstance.onActivityDestroy();
        }
        mContainer.removeAllViews();
        mProgressBar.setVisibility(View.VISIBLE);
        mInstance = new WXSDKInstance(this);
        mInstance.registerRenderListener(this);
        String url = mPageUrl;
        String message = getIntent().getStringExtra("jpush_message");
        if (!TextUtils.isEmpty(message)) {
            url += (url.contains("?") ? "&" : "?") + message;
        }
        mInstance.renderByUrl(getPackageName(), url, null, null, WXRenderStrategy.APPEND_ASYNC);
    }

    @Override
    public void onViewCreated(WXSDKInstance instance, View view) {
        mContainer.addView(view);
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onException(WXSDKInstance instance, String errCode, String msg) {
        mProgressBar.setVisibility(View.GONE);
        mTipView.setText(msg);
        mTipView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The first page that comes back clears the mark, so only that page renders again.
        if (NxpActivityManager.getInstance().isRefresh()) {
            NxpActivityManager.getInstance().setRefresh(false);
            startWeex();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This relies on startWeex having run, since mInstance is only set there.
        mInstance.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        NxpActivityManager.getInstance().removeActivity(this);
        if (mInstance != null) {
            mInstance.onActivityDestroy();
        }
        super.onDestroy();
    }
}
