/*
 * A singleton for process-wide values. init must run before getAppContext is used, because
 * appContext is null until then. Before their setters run, readers get "{}" for the device info
 * and an empty string for the phone.
 */
package cn.m4399.recharge.core;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/** The recharge SDK's app context, device info (JSON) and the user's phone number. */
public class SdkContext {
    private static final SdkContext instance = new SdkContext();
    private Context appContext;
    private String deviceInfo = "{}";
    private String phone = "";

    public static SdkContext getInstance() {
        return instance;
    }

    public void init(Context context) {
        // The application context is kept rather than the one passed in, so the static field does
        // not hold on to an activity.
        appContext = context.getApplicationContext();
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    public void setPhoneNumber(String phone) {
        this.phone = phone;
    }

    public static String getPhone() {
        return instance.phone;
    }

    public static Context getAppContext() {
        return instance.appContext;
    }

    public static ImageLoader getImageLoader() {
        return ImageLoader.getInstance();
    }

    public static DisplayImageOptions getDisplayOptions() {
        // Each call builds a new options object, which caches images both in memory and on disk.
        return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
    }
}
