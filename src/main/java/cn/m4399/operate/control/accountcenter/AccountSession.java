/*
 * Tears down the logged-in state in a fixed order, then notifies the game's global listener, which
 * may be absent.
 */
package cn.m4399.operate.control.accountcenter;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.info.UserInfo;
import cn.m4399.operate.support.SdkCore;

/**
 * Ends the user's session: the one logout path of the game (OperateCenter.logout), the user centre and
 * the captcha screen.
 */
public class AccountSession {

    /**
     * Clears the user, removes the floating ball, stops the coupon countdown and tells the game (onUserAccountLogout(fromUserCenter, code)); code is 1 when the
     * SDK ended the session (forced), 0 when the user asked.
     */
    public static void logout(boolean fromUserCenter, boolean forced) {
        UserInfo userInfo = SdkCore.getInstance().getUserInfo();
        if (userInfo != null) {
            userInfo.clearUser();
        }
        // The user is cleared and the ball destroyed before the game is told, so a listener that
        // inspects the user sees it after clearUser.
        SdkCore.getInstance().getFloatBall().destroy();
        // The coupon countdown manager may be absent, so it is stopped only when present.
        if (SdkCore.getInstance().getCouponDelayManager() != null) {
            SdkCore.getInstance().getCouponDelayManager().stopCountDown();
        }
        OperateCenter.OnInitGloabListener listener = OperateCenter.getInstance().getOnInitGloabListener();
        if (listener != null) {
            listener.onUserAccountLogout(fromUserCenter, forced ? 1 : 0);
        }
    }
}
