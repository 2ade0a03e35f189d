/*
 * Starts a runtime-permission request. request() calls onGranted at once when every permission is
 * already held. Otherwise it parks the callback in a static field and starts AuthActivity, which
 * collects the callback through takePending and gives the answer.
 */
package cn.m4399.common.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Asks for runtime permissions: at once granted when the app holds them, else through {@link AuthActivity}.
 */
public class PermissionManager {
    /**
     * Holds one waiting request only: a second request made before AuthActivity takes this slot
     * overwrites the first callback.
     */
    private static PermissionCallback pending;

    public boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void request(Context context, PermissionCallback callback, String rationale, String... permissions) {
        // Every permission must be held; an empty permissions list counts as granted and calls
        // onGranted at once.
        boolean granted = true;
        for (String permission : permissions) {
            granted &= hasPermission(context, permission);
        }
        if (granted) {
            callback.onGranted();
            return;
        }
        pending = callback;
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as the application context,
        // start the screen.
        Intent intent = new Intent(context, AuthActivity.class)
                .putExtra(AuthActivity.EXTRA_PERMISSIONS, permissions)
                .putExtra(AuthActivity.EXTRA_RATIONALE, rationale)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Takes the callback of the request that AuthActivity is answering. */
    static PermissionCallback takePending() {
        // Read and cleared together, so a second call returns null until the next request.
        PermissionCallback callback = pending;
        pending = null;
        return callback;
    }
}
