/*
 * Maps a wanted duration in milliseconds onto the two toast lengths; for example, 3000 gives the
 * long toast, while exactly 2000 gives the short one.
 */
package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {
    /** Shows the text for about the given time: the long toast above 2 s, else the short one. */
    public static void show(Context context, String text, int millis) {
        Toast.makeText(context, text, millis > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
