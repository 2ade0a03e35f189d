/*
 * Stateless helpers that read connectivity, telephony, package and screen facts from system
 * services, and store one device flag. The telephony getters turn any runtime failure, such as a
 * missing permission or a missing service, into an empty string. A null value from the service
 * becomes the text "null" through String.valueOf.
 */
package cn.m4399.recharge.utils.common;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

/**
 * Device, network and package facts the SDKs send or check.
 */
public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager and having no active network both count as unavailable.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** "wifi", "mobile" (or the mobile subtype's name), or "none". */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        // Subtype names come from the platform, for example "LTE"; an empty one falls back to
        // "mobile".
        return StringUtils.isEmpty(info.getSubtypeName()) ? "mobile" : info.getSubtypeName();
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImsi(Context context) {
        try {
            // A null id gives the text "null", not null; a SecurityException without the phone
            // permission gives "".
            return String.valueOf(telephony(context).getSubscriberId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getDeviceId(Context context) {
        try {
            return String.valueOf(telephony(context).getDeviceId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getPhoneNumber(Context context) {
        try {
            return String.valueOf(telephony(context).getLine1Number());
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getDefaultSmsApp(Context context) {
        return Telephony.Sms.getDefaultSmsPackage(context);
    }

    public static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Null when the package manager cannot find the app's own package.
            return null;
        }
    }

    public static ApplicationInfo getApplicationInfo(Context context) {
        return context.getApplicationInfo();
    }

    public static boolean hasNavigationBar(Context context) {
        Resources res = context.getResources();
        // getIdentifier returns 0 when the platform lacks the resource, and that counts as no bar.
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        return id != 0 && res.getBoolean(id);
    }

    public static int getNavigationBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        // The pixel height comes from the platform dimension, or 0 when it is absent; it does not
        // check whether a bar is actually shown.
        return id == 0 ? 0 : res.getDimensionPixelSize(id);
    }

    /** Remembers the server environment chosen in the user centre; it applies from the next start. */
    public static void setTestMode(Context context, boolean test) {
        // Stores "true" or "false" under test_mode in the "device" property store; nothing else is
        // changed by this call.
        new PropertyStore(context, "device").setProperty("test_mode", String.valueOf(test));
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text doubles as the clip's label.
        cm.setPrimaryClip(ClipData.newPlainText(text, text));
    }
}
