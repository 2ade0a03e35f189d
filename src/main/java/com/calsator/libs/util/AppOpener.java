/*
 * Opens an installed app by asking the package manager for its launcher Intent, holding only the
 * application context so no Activity is kept alive.
 */
package com.calsator.libs.util;

import android.content.Context;
import android.content.Intent;

/**
 * Opens an advertised app that is already on the device.
 */
public class AppOpener {
    private final Context context;

    private AppOpener(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Each call builds a new instance; none is cached or shared.
     */
    public static AppOpener getInstance(Context context) {
        return new AppOpener(context);
    }

    public void openApp(String packageName) {
        // This is null when the package is missing or has no launcher activity, and then nothing
        // happens.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
