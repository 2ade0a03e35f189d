/*
 * Exposes one JavaScript-callable query whose answer is fixed, so the pages' choice never depends
 * on the device.
 */
package cn.m4399.operate.control.accountcenter;

import android.app.Activity;
import android.webkit.JavascriptInterface;

/**
 * The web pages' WeChat-login bridge (JS name "javaWechatLoginSupport"). The WeChat SDK is not part of
 * this app, so the bridge reports WeChat login as unsupported and pages keep their other ways in.
 */
public class WechatLoginHandler {
    public WechatLoginHandler(Activity activity) {
    }

    @JavascriptInterface
    public boolean isSupported() {
        return false;
    }
}
