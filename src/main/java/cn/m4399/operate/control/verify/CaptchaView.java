/*
 * Called by SessionController: showLoading before each request, hideLoading after it ends.
 */
package cn.m4399.operate.control.verify;

/**
 * The screen that shows a captcha: busy state and the server's messages.
 */
public interface CaptchaView {
    void showLoading();

    void hideLoading();

    void onMessage(String message);
}
