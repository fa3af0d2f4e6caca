// Stand-in for Weex's commons AppConfig (not served by a registry): the launch URL from the app's own config
// file (assets/app_config.json, read by Tools.getConfig).
package com.alibaba.weex.commons.util;

import android.content.Context;

import cn.ralvelor.weex.framework.util.Tools;

public class AppConfig {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static String getLaunchUrl() {
        return Tools.getConfig(sContext, "launch_url");
    }
}
