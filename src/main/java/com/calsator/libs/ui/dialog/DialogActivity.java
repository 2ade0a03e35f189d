/*
 * Shows a confirm dialog for an AdvertModel passed as extra "bean". Confirming starts
 * InstallManager's download. Any dismissal, by either button or back, finishes the activity, so it
 * lives only as long as the dialog.
 */
package com.calsator.libs.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.calsator.libs.R;
import com.calsator.libs.bean.AdvertModel;
import com.calsator.libs.download.InstallManager;

/**
 * Asks before an ad's app is downloaded without Wi-Fi (extra "bean", an AdvertModel).
 */
public class DialogActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AdvertModel model = (AdvertModel) getIntent().getSerializableExtra("bean");
        // Without a model there is nothing to ask about, so the activity closes without showing
        // anything.
        if (model == null) {
            finish();
            return;
        }
        // A null app name shows as an empty string in the message rather than as the text null.
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.qys_download_confirm, model.appName == null ? "" : model.appName))
                .setPositiveButton(R.string.qys_download_app, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        InstallManager.getInstance().download(model);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
