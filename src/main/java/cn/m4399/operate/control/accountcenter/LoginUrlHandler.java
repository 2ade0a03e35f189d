/*
 * Keeps the login page's urls, the listener and the hosting activity, and turns the login JSON
 * into either a finished login or a captcha screen. setListener should come before page events,
 * since both the failure relay and the captcha launch use the activity.
 */
package cn.m4399.operate.control.accountcenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.info.UserInfo;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.ui.activity.CaptchaActivity;
import cn.m4399.recharge.utils.common.Logger;

/**
 * The login page's native side (JS name "LoginNativeInterface") and the reading of the login answer:
 * code "100" logs the user in; code "101" logs the user in on a session that the server marks for a
 * captcha, which CaptchaActivity then asks for (validate_type 1 SMS, 2 block, 3 click, validate_url the
 * check; validate_key and validate_extra the login pages to go back to).
 */
public class LoginUrlHandler {
    /**
     * Both urls are only written into the failure log, so a failed load can be matched to its page
     * address.
     */
    private String loginUrl;
    private String backupUrl;
    private LoginUrlListener listener;
    private Activity activity;

    public void setUrl(String loginUrl, String backupUrl) {
        this.loginUrl = loginUrl;
        this.backupUrl = backupUrl;
    }

    public void setListener(LoginUrlListener listener, Activity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    /** Called by the login page when its content could not be loaded. */
    @JavascriptInterface
    public void onLoadFailed(final String response) {
        Logger.error("login page failed: %s (%s, %s)", response, loginUrl, backupUrl);
        if (listener != null && activity != null) {
            // JS calls arrive on a background thread, so the listener is reached on the UI thread.
            // Without a listener or activity, the failure is only logged.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onLoadFailed(response);
                }
            });
        }
    }

    public void parseLoginResponse(String json) {
        JSONObject response;
        try {
            response = new JSONObject(json);
        } catch (JSONException e) {
            Logger.error("bad login response: %s", json);
            return;
        }
        // parseLoginJson fills the shared user before the code is checked, so both branches work
        // on the same parsed user.
        UserInfo userInfo = SdkCore.getInstance().getUserInfo().parseLoginJson(response);
        if (!"101".equals(response.optString("code"))) {
            // Any code other than "101" counts as logged in, and its number is passed on. For
            // example, "100" gives deliverResult(true, 100, ...), and a missing code gives 0.
            LoginResultHelper.deliverResult(true, response.optInt("code"), userInfo, activity);
            return;
        }
        // validate_type defaults to 1 when absent. The four values are stored on the user so the
        // captcha screen can read them later.
        userInfo.setLoginValidateTypeValue(response.optInt("validate_type", 1));
        userInfo.setLoginValidateUrl(response.optString("validate_url"));
        userInfo.setLoginValidateKey(response.optString("validate_key"));
        userInfo.setLoginValidateExtra(response.optString("validate_extra"));
        Context context = activity != null ? activity : SdkCore.getInstance().getAppContext();
        Intent intent = new Intent(context, CaptchaActivity.class);
        intent.putExtra("fragment_type", userInfo.getLoginValidateType());
        intent.putExtra("fragment_url", userInfo.getLoginValidateUrl());
        // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK; an
        // activity context does not.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
