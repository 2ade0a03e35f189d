/*
 * Finishes a login for the game. On success it creates the floating ball and may open one
 * follow-up screen, then it hands the result to the pending login listener.
 */
package cn.m4399.operate.control.accountcenter;

import android.app.Activity;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.info.UserInfo;
import cn.m4399.operate.support.SdkCore;

/**
 * Hands a login's result to the listener that OperateCenter.login / switchAccount kept; a logged-in
 * user gets the floating ball, or first the ID check or the activation that the ball waits for.
 */
public class LoginResultHelper {

    /**
     * The listener is told once: a later result (a second close of the screen) finds none.
     * Without a user (failure) it gets the current account.
     */
    public static void deliverResult(boolean success, int code, UserInfo userInfo, Activity activity) {
        OperateCenter center = OperateCenter.getInstance();
        if (success) {
            SdkCore.getInstance().getFloatBall().create();
            // At most one follow-up screen opens, and an unchecked ID wins: a user who is both
            // unchecked and not activated sees only the ID check.
            if (!userInfo.isIdChecked()) {
                AccountCenterHelper.showIdCheck(activity);
            } else if (!userInfo.isActivated()) {
                AccountCenterHelper.showActivation(activity);
            }
        }
        OperateCenter.OnLoginFinishedListener listener = center.takeLoginListener();
        if (listener != null) {
            listener.onLoginFinished(success, code, userInfo == null ? center.getCurrentAccount() : userInfo.toUser());
        }
    }
}
