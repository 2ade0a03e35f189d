/*
 * AlertDialog that cannot be dismissed by back or an outside touch, offering two choices mapped to
 * the listener. The negative button calls onLeft to continue watching, and the positive one calls
 * onRight to leave. A null desc falls back to the default exit text.
 */
package com.calsator.libs.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.calsator.libs.R;

/**
 * Asks whether to leave a rewarded video before its end: left continues, right leaves.
 */
public class ExitDialog extends AlertDialog {

    public interface ExitDialogListener {
        void onLeft();

        void onRight();
    }

    public static ExitDialog getInstance(Context context, String desc, ExitDialogListener listener) {
        return new ExitDialog(context, desc, listener);
    }

    private ExitDialog(Context context, String desc, final ExitDialogListener listener) {
        super(context);
        setMessage(desc == null ? context.getString(R.string.qys_exit_desc) : desc);
        // Without this, back would close the dialog without calling either listener method.
        setCancelable(false);
        setButton(BUTTON_NEGATIVE, context.getString(R.string.qys_exit_continue), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onLeft();
            }
        });
        setButton(BUTTON_POSITIVE, context.getString(R.string.qys_exit_leave), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onRight();
            }
        });
    }
}
