/*
 * Tracks the foreground activity through the lifecycle callbacks it is registered for: it is set
 * on resume and cleared on stop, and the other callbacks do nothing.
 */
package cn.ralvelor.weex.framework.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Knows the activity of the app that is in front: the last one resumed, until it stops.
 */
public class ActivityLifeCallbacks implements Application.ActivityLifecycleCallbacks {
    private Activity current;

    public boolean isFront() {
        return current != null;
    }

    public Activity current() {
        return current;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        current = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The check keeps the stop of a screen that has already been replaced from clearing the
        // newer one, as when one screen opens another.
        if (current == activity) {
            current = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
