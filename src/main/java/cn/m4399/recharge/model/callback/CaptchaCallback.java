/*
 * Receives the outcome of sending a captcha and of checking it.
 */
package cn.m4399.recharge.model.callback;

public interface CaptchaCallback {
    void onCaptchaResult(boolean success, int code, String msg);

    void onCaptchaSent(boolean success, String msg);
}
