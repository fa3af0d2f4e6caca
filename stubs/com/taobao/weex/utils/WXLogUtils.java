// Stand-in for the Weex SDK (not served by a registry): Weex's log calls, written to the Android log.
package com.taobao.weex.utils;

import android.util.Log;

public class WXLogUtils {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void eTag(String tag, Throwable e) {
        Log.e(tag, Log.getStackTraceString(e));
    }
}
