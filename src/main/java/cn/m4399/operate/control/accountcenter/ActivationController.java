/*
 * Posts an activation code through AccountCenterController and, on success, marks the stored user
 * as activated before reporting to the callback.
 */
package cn.m4399.operate.control.accountcenter;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

import cn.m4399.operate.support.ApiUrls;
import cn.m4399.operate.support.SdkCore;

/** Activates the account with an activation code on the server. */
public class ActivationController {

    public interface ActivationCallback {
        void onActivated(boolean success, String message);
    }

    public void activate(String code, final ActivationCallback callback) {
        RequestParams params = new RequestParams();
        params.put("code", code);
        AccountCenterController.post(ApiUrls.ACTIVATE, params, new AccountCenterController.Reply() {
            @Override
            public void onReply(boolean success, String message, JSONObject result) {
                // The flag is saved before the callback runs, so the caller sees the activated
                // state. A failure leaves the user untouched and only passes the server's message
                // on.
                if (success) {
                    SdkCore.getInstance().getUserInfo().setActivated(true);
                    SdkCore.getInstance().getUserInfo().saveToStorage();
                }
                callback.onActivated(success, message);
            }
        });
    }
}
