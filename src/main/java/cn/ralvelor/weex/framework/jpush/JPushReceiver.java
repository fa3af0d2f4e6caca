/*
 * Routes JPush broadcasts by their action to one of four handlers. Registration and custom
 * messages are only logged. A received notification raises a launcher badge count that is kept in
 * the app's SharedPreferences. An opened notification turns the alert and extras into a
 * query-style string and passes it as the "jpush_message" extra. It goes either to the current
 * foreground activity, restarted with its own intent, or to a fresh launch of the app. Foreground
 * state comes from the ActivityLifeCallbacks held by BaseApplication.
 */
package cn.ralvelor.weex.framework.jpush;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.ralvelor.weex.framework.common.ActivityLifeCallbacks;
import cn.ralvelor.weex.framework.common.BaseApplication;

import com.alibaba.fastjson.JSON;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

public class JPushReceiver extends BroadcastReceiver {

    private static final String TAG = "JPushReceiver";
    private ActivityLifeCallbacks activityLifeCallbacks;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each action is compared against the SDK constants in turn, and any other action is only
        // logged.
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            receiveRegistration(context, intent);
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            receiveMessage(context, intent);
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            receiveNotification(context, intent);
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            openNotification(context, intent);
        } else {
            Log.d(TAG, "Unhandled intent - " + intent.getAction());
        }
    }

    /**
     * 注册
     */
    public void receiveRegistration(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        Log.d(TAG, "receiveRegistration: - " + intent.getAction());
    }

    /**
     * 收到的自定义消息（不展示）
     */
    public void receiveMessage(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // Custom messages are only read and logged here, never shown or forwarded.
        String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
        Log.d(TAG, "receiveMessage - " + message);
    }

    /**
     * 收到的通知消息（展示）
     */
    public void receiveNotification(Context context, Intent intent) {
        Log.d(TAG, "receiveNotification");
        // The preferences file is named after the package, and the count lives under "badgeCount".
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        int badgeCount = sharedPreferences.getInt("badgeCount", 0);
        // A stored 2 becomes 3, is saved with apply(), and is then passed to the badge.
        int newBadgeCount = badgeCount + 1;
        sharedPreferences.edit().putInt("badgeCount", newBadgeCount).apply();
        ShortcutBadger.applyCount(context, newBadgeCount);
    }

    public void openNotification(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        String message = "";
        Map<String, String> aps = new HashMap<>();
        // The alert is wrapped in a one-key map so it serializes as a JSON object under "alert",
        // the shape the cn.jpush.ios.aps key carries.
        aps.put("alert", bundle.getString(JPushInterface.EXTRA_ALERT));
        String alert = JSON.toJSONString(aps, false);
        String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);

        try {
            // Both values are URL-encoded so that quotes, braces or '&' inside them cannot break
            // the key=value&key=value layout. If any exception occurs, message keeps its initial
            // value.
            message = "cn.jpush.ios.aps=" + URLEncoder.encode(alert, "UTF-8")
                + "&cn.jpush.ios.EXTRA=" + URLEncoder.encode(extra, "UTF-8")
                + "&platform=android";
        } catch (Exception e) {}

        Log.d(TAG, "openNotification");
        // This clears every notification the SDK has shown, not just the tapped one.
        JPushInterface.clearAllNotifications(context);
        activityLifeCallbacks = ((BaseApplication)context.getApplicationContext()).activityLifeCallbacks;
        // In the foreground, the current activity is finished and started again from its own
        // original intent, now carrying the message.
        if(activityLifeCallbacks.isFront()) {
            Activity activity = activityLifeCallbacks.current();
            Intent nextIntent = activity.getIntent();
            activity.finish();
            nextIntent.putExtra("jpush_message", message);
            activity.startActivity(nextIntent);
        } else {
            Intent nextIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // NEW_TASK is needed because the receiver's context is not an Activity.
            nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            nextIntent.putExtra("jpush_message", message);
            context.startActivity(nextIntent);
        }
    }
}
