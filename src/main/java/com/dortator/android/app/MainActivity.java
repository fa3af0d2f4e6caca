/*
 * Hosts the Weex page. It binds the container, progress bar and tip view from activity_main and
 * calls mng.start. Only then does it run BaseActivity's onCreate, and finally startWeex.
 */
package com.dortator.android.app;

import android.os.Bundle;

import cn.ralvelor.weex.framework.common.BaseActivity;

import net.keltt.crod.mng;

public class MainActivity extends BaseActivity {
  private static final String TAG = "MainActivity";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setContentView(R.layout.activity_main);
    overridePendingTransition(1000, R.anim.act_hold);

    mContainer = findViewById(R.id.container);
    mProgressBar = findViewById(R.id.progress);
    mTipView = findViewById(R.id.index_tip);
    mng.start(this,"YOUR_APP_ID"); 
    super.onCreate(savedInstanceState);

    startWeex();
  }

  @Override
  public void finish() {
    super.finish();

  }
}
