/*
 * Adapts the captcha callback to a page: notifyResult and showHint forward the captcha outcome and
 * the sent notice to onCaptchaResult and onCaptchaSent, which subclasses handle.
 */
package cn.m4399.recharge.ui.fragment.concrete.confirm;

import cn.m4399.recharge.model.callback.CaptchaCallback;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;

/** A page on which the user confirms a pay with a captcha; the pay reports the captcha steps here. */
public abstract class ConfirmFragment extends TypeFragment implements CaptchaCallback {
    public void notifyResult(boolean success, int code, String msg) {
        onCaptchaResult(success, code, msg);
    }

    public void showHint(boolean success, String msg) {
        onCaptchaSent(success, msg);
    }
}
