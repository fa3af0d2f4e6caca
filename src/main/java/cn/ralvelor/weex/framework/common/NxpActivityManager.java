/*
 * Process-wide registry of the open page screens. BaseActivity adds itself on create and removes
 * itself on destroy, and the LinkedHashMap's insertion order keeps the screens oldest first.
 * finishToActivity walks that order. The refresh mark is a plain flag that BaseActivity.onRestart
 * reads.
 */
package cn.ralvelor.weex.framework.common;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The open pages, oldest first, each with the URL that it renders. The refresh mark tells the page that
 * comes back to render again.
 */
public class NxpActivityManager {
    private static final NxpActivityManager instance = new NxpActivityManager();
    private final Map<Activity, String> pages = new LinkedHashMap<>();
    private boolean refresh;

    public static NxpActivityManager getInstance() {
        return instance;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public void addActivity(Activity activity, String pageUrl) {
        pages.put(activity, pageUrl);
    }

    public void removeActivity(Activity activity) {
        pages.remove(activity);
    }

    public void endActivity(Activity activity) {
        activity.finish();
    }

    /** Finishes the pages above the newest page with that URL; none when no page has it. */
    public void finishToActivity(String pageUrl) {
        List<Activity> above = null;
        for (Map.Entry<Activity, String> page : pages.entrySet()) {
            // Each match starts the list over, so the newest page with the URL wins: for pages A,
            // B, A, C and URL A, only C is finished.
            if (page.getValue().equals(pageUrl)) {
                above = new ArrayList<>();
            } else if (above != null) {
                above.add(page.getKey());
            }
        }
        if (above != null) {
            for (Activity activity : above) {
                activity.finish();
            }
        }
    }
}
