/*
 * Provides two static checks that callers run before using the SDK. One reports whether the
 * configuration and the game, device and user info objects are all present. The other closes an
 * Activity when the configuration is missing.
 */
package cn.m4399.operate.common;

import android.app.Activity;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.recharge.utils.common.Logger;

/**
 * SDK状态检查
 */
public class SdkStateChecker {
    /** SDK是否未就绪：
     * 游戏配置未取到、游戏信息、设备信息、用户信息未准备妥当
     */
    public static boolean isSdkNotReady() {
        return OperateCenter.getInstance().getConfig() == null ||
                SdkCore.getInstance().getGameInfo() == null ||
                SdkCore.getInstance().getDeviceInfo() == null ||
                SdkCore.getInstance().getUserInfo() == null;
    }

    /**
     * 检查配置信息，缺失时提示并结束Activity
     */
    public static boolean exitIfNoConfig(Activity context) {
        if (context == null || context.getApplicationContext() == null ||
                context.isFinishing()) {
            Logger.error("");
            return true;
        }

        if (OperateCenter.getInstance().getConfig() == null) {
            ToastUtils.show(context, "");
            context.finish();
            return true;
        }

        return false;
    }
}
