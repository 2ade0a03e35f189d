/*
 * Answers whether an app is running or installed, given its package name. A null name gives false
 * in both methods without touching a system service.
 */
package com.calsator.libs.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.List;

public class PackageUtils {
    public static boolean isAppRunning(Context context, String pkg) {
        if (pkg == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only a process whose name equals the package name exactly counts, so a
                // separately named process of the same app does not match.
                if (pkg.equals(process.processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isAppInstalled(Context context, String pkg) {
        if (pkg == null) {
            return false;
        }
        try {
            // Flags 0 asks for no extra package detail; only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
