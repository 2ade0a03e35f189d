/*
 * Keeps one process-wide bitmap that the share dialog shows and shares; it is either set from
 * outside or drawn from an activity's window by capture.
 */
package cn.m4399.operate.screenshot;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/** The screenshot of the game that the user centre shares. */
public class ScreenshotHelper {
    private static Bitmap screenshot;

    public static void setScreenshot(Bitmap bitmap) {
        screenshot = bitmap;
    }

    public static Bitmap getScreenshot() {
        return screenshot;
    }

    /** Draws the activity's window into the screenshot. */
    static void capture(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // A window not yet laid out has zero size, and createBitmap rejects zero dimensions, so
        // capture then leaves the previous screenshot in place.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            screenshot = bitmap;
        }
    }
}
