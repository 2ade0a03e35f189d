/*
 * Resolves resource names to ids in the host app's package through one static application context.
 * This lets the code find its layouts, strings and ids without compiled R constants.
 */
package cn.m4399.recharge.utils.common;

import android.content.Context;

/**
 * Looks the SDKs' resources up by name in the app's package. {@link #init(Context)} is called where an SDK starts.
 */
public class ResUtils {
    /**
     * Null until init runs; every lookup dereferences it, so any call before init throws
     * NullPointerException.
     */
    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static int getResourceId(String name, String type) {
        // 0 when no resource of that name and type exists.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static String getString(String name) {
        // An unknown name gives id 0, which getString rejects with Resources.NotFoundException.
        return context.getString(getStringRes(name));
    }

    public static int getStringRes(String name) {
        return getResourceId(name, "string");
    }

    public static int getId(String name) {
        return getResourceId(name, "id");
    }

    public static int getLayoutId(String name) {
        return getResourceId(name, "layout");
    }

    public static int getDrawableId(String name) {
        return getResourceId(name, "drawable");
    }

    public static int getColorId(String name) {
        return getResourceId(name, "color");
    }

    public static int getStyleId(String name) {
        return getResourceId(name, "style");
    }

    public static int getAnimId(String name) {
        return getResourceId(name, "anim");
    }

    public static int dipToPx(float dip) {
        // Adds 0.5 before truncating in order to round: 3 dip at density 1.5 is 4.5, plus 0.5
        // gives 5 px.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
