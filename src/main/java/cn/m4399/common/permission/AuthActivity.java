package cn.m4399.common.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * A see-through screen that asks the user for the runtime permissions a {@link PermissionManager} request
 * lacks, and tells the request's callback the answer.
 */
public class AuthActivity extends Activity {
    static final String EXTRA_PERMISSIONS = "permissions";
    static final String EXTRA_RATIONALE = "rationale";
    private PermissionCallback callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callback = PermissionManager.takePending();
        String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        if (callback == null || permissions == null) {
            finish();
            return;
        }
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
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        finish();
        if (granted) {
            callback.onGranted();
        } else {
            callback.onDenied();
        }
    }
}
