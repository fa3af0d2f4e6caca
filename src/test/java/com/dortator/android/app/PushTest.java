/*
 * Sends JPush broadcast intents to the app and checks what follows: the badge count in
 * SharedPreferences, the cancelled notifications, the activity started when a notification is
 * opened, and the alias and tags kept in the jpush preferences. broadcast attaches the same alert,
 * extra and message to every action and idles the main looper, so the receiver has run before any
 * assertion. An opened notification acts differently when MainActivity is in front or stopped, so
 * the tests set the lifecycle before broadcasting.
 */
package com.dortator.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashSet;

/** Push: the receiver's broadcasts, the badge, an opened notification; alias and tags. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The jpush_message string the app is expected to build from the broadcast's alert and extra.
     */
    private static final String MESSAGE = "cn.jpush.ios.aps=%7B%22alert%22%3A%22Hi%22%7D"
            + "&cn.jpush.ios.EXTRA=%7B%22id%22%3A1%7D&platform=android";
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action).putExtra(JPushInterface.EXTRA_ALERT, "Hi")
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"id\":1}").putExtra(JPushInterface.EXTRA_MESSAGE, "m"));
        // Delivery goes through the main looper; idling it runs the receiver before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    /** A shown notification adds one to the badge; clearBadge sets 0. */
    @Test
    public void shownNotificationCountsTheBadge() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        // Starting at 3 shows that the count is raised, not set. Only the notification-received
        // broadcast adds one, giving 4; the registration and message broadcasts leave it
        // unchanged.
        prefs.edit().putInt("badgeCount", 3).commit();
        broadcast(JPushInterface.ACTION_REGISTRATION_ID);
        broadcast(JPushInterface.ACTION_MESSAGE_RECEIVED);
        broadcast(JPushInterface.ACTION_NOTIFICATION_RECEIVED);
        assertEquals(4, prefs.getInt("badgeCount", 0));

        Pages.openMain();
        Pages.page().callModuleMethod("system", "clearBadge");
        // The default of -1 shows that 0 was actually written, not just missing.
        assertEquals(0, prefs.getInt("badgeCount", -1));
    }

    /** Opened in front, the front page restarts with the message, which its page gets. */
    @Test
    public void openedNotificationRestartsTheFrontPageWithTheMessage() {
        MainActivity main = Pages.openMain().get();
        // A posted notification lets the test see that opening one clears every shown
        // notification.
        notifications.notify(1, new Notification());
        broadcast(JPushInterface.ACTION_NOTIFICATION_OPENED);
        assertEquals(0, shadowOf(notifications).size());
        // With the screen in front, the receiver finishes it and starts a replacement that carries
        // the message.
        assertTrue(main.isFinishing());

        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MESSAGE, restart.getStringExtra("jpush_message"));
        Robolectric.buildActivity(MainActivity.class, restart).setup();
        // The restarted page's bundle URL is the launch script with the message appended as its
        // query.
        assertTrue(Pages.page().getBundleUrl().endsWith("/main/index.js?" + MESSAGE));
    }

    /** Opened in background, the app is launched with the message. */
    @Test
    public void openedNotificationInBackgroundLaunchesTheApp() {
        ActivityController<MainActivity> main = Pages.openMain();
        main.pause().stop();
        broadcast(JPushInterface.ACTION_NOTIFICATION_OPENED);
        // A stopped screen is left alone. The start goes through the application context, hence
        // the NEW_TASK flag.
        assertFalse(main.get().isFinishing());

        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(MESSAGE, launch.getStringExtra("jpush_message"));
    }

    /** Alias and tags reach JPush, and are removed; notifications off ask for them first. */
    @Test
    public void aliasAndTagsWithNotificationsOnAndOff() throws Exception {
        MainActivity main = Pages.openMain().get();
        SharedPreferences jpush = app.getSharedPreferences("jpush", Context.MODE_PRIVATE);
        String params = "{\"userId\":\"u1\",\"userTagger\":[\"a\",\"b\"]}";
        Pages.page().callModuleMethod("system", "setJPushAliasAndTags", params);
        // With notifications enabled, no dialog appears and the alias and tags are saved at once.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("u1", jpush.getString("alias", null));
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), jpush.getStringSet("tags", null));

        Pages.page().callModuleMethod("system", "removeJPushAliasAndTags");
        // Removing leaves an empty alias and an empty set, not deleted keys, so the null defaults
        // are not returned.
        assertEquals("", jpush.getString("alias", null));
        assertTrue(jpush.getStringSet("tags", null).isEmpty());

        shadowOf(notifications).setNotificationsEnabled(false);
        Pages.page().callModuleMethod("system", "setJPushAliasAndTags", params);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Declining closes the dialog and starts no activity.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());

        Pages.page().callModuleMethod("system", "setJPushAliasAndTags", params);
        // Accepting opens this package's notification settings screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }
}
