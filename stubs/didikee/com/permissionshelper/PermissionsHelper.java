// Stand-in for the PermissionsHelper library (not served by a registry): checks and requests the permissions
// for real, and calls its listener from the request's result.
package didikee.com.permissionshelper;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionsHelper {
    private static final int REQUEST_CODE = 4001;
    private Activity activity;
    private final String[] permissions;
    private onAllNeedPermissionsGrantedListener listener;

    public PermissionsHelper(Activity activity, String[] permissions, String[] descriptions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    public boolean checkAllPermissions(String[] permissions) {
        return missing(permissions).isEmpty();
    }

    public void startRequestNeedPermissions() {
        ActivityCompat.requestPermissions(activity, missing(permissions).toArray(new String[0]), REQUEST_CODE);
    }

    public void setonAllNeedPermissionsGrantedListener(onAllNeedPermissionsGrantedListener listener) {
        this.listener = listener;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || listener == null) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                listener.onPermissionsDenied();
                return;
            }
        }
        listener.onAllNeedPermissionsGranted();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE && listener != null && checkAllPermissions(permissions)) {
            listener.onAllNeedPermissionsGranted();
        }
    }

    public void onDestroy() {
        activity = null;
        listener = null;
    }

    private List<String> missing(String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    public interface onAllNeedPermissionsGrantedListener {
        void onAllNeedPermissionsGranted();

        void onPermissionsDenied();

        void hasLockForever();

        void onBeforeRequestFinalPermissions(PermissionsHelper permissionsHelper);
    }
}
