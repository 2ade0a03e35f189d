/*
 * Serves as the visible half of PermissionManager.request. The manager parks the callback in a
 * static slot and starts this activity with the permission names and a rationale; onCreate takes
 * the callback, toasts the rationale when the system says one is due, and asks for the
 * permissions. onRequestPermissionsResult then closes the screen and calls onGranted or onDenied.
 * A "screenshot_request" launch skips all of this and only opens the share dialog.
 */
package cn.m4399.common.permission;

import cn.m4399.operate.screenshot.ShareDialog;
import cn.m4399.operate.support.SdkCore;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * A see-through screen that asks the user for the runtime permissions a {@link PermissionManager} request
 * lacks, and tells the request's callback the answer; with "screenshot_request" it hands the game's screen
 * to the share dialog.
 */
public class AuthActivity extends Activity {
    /**
     * Package-private, so PermissionManager can use the same keys when it fills the intent.
     */
    static final String EXTRA_PERMISSIONS = "permissions";
    static final String EXTRA_RATIONALE = "rationale";
    /**
     * Taken from PermissionManager in onCreate and used once in onRequestPermissionsResult.
     */
    private PermissionCallback callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("screenshot_request", false)) {
            // The user centre closed to share the game's screen: capture it and offer the share.
            finish();
            ShareDialog.show(SdkCore.getInstance().getActivity(), true);
            return;
        }
        // takePending empties the shared slot, so each parked callback is handed to one screen
        // only.
        callback = PermissionManager.takePending();
        String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        if (callback == null || permissions == null) {
            finish();
            return;
        }
        // Stops at the first permission that needs a rationale, so onRationaleRequired runs and
        // the toast shows at most once per request.
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                callback.onRationaleRequired();
                String rationale = getIntent().getStringExtra(EXTRA_RATIONALE);
                if (!TextUtils.isEmpty(rationale)) {
                    Toast.makeText(this, rationale, Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
        ActivityCompat.requestPermissions(this, permissions, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Starts false for an empty result, which Android gives when the request is interrupted,
        // so that case counts as denied. All entries must be granted: {GRANTED, DENIED} gives
        // false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        // The screen is finished before the callback, so the callback runs with this screen
        // already closing.
        finish();
        if (granted) {
            callback.onGranted();
        } else {
            callback.onDenied();
        }
    }
}
