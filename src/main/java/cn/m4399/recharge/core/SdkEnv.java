/*
 * Reads both values from SdkState on each call. pay_mode is 0 when the config lacks the key or no
 * config has loaded yet.
 */
package cn.m4399.recharge.core;

/** The mode the recharge runs in. */
public class SdkEnv {
    /** 0 opens the recharge page on 67; any other mode on the last pay type that still fits. */
    public static int getPayMode() {
        return SdkState.getInstance().getConfig().optInt("pay_mode", 0);
    }

    public static int getLastPayId() {
        return SdkState.getInstance().getPayId();
    }

    /** Told when the pay config could not be had; nothing in the SDK reads the mode. */
    public static void setOfflineMode(boolean offline) {
    }
}
