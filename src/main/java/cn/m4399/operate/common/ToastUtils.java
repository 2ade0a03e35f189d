/*
 * Shows short toasts after checking that the context can still show one.
 */
package cn.m4399.operate.common;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts of the operate SDK; nothing is shown for a missing or finishing activity.
 */
public class ToastUtils {

    public static void show(Context context, String text) {
        // A null context or a finishing activity shows nothing; any other context, including the
        // application context, always toasts.
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return;
        }
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
