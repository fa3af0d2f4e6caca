// Stand-in for an outside SDK that is not served by a registry: it is only started, with the app's id.
package net.keltt.crod;

import android.content.Context;
import android.util.Log;

public class mng {
    public static void start(Context context, String appId) {
        Log.i("mng", "started for " + context.getPackageName() + " with app id " + appId);
    }
}
