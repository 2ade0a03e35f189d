/*
 * Sends a name and ID number through AccountCenterController and copies the server's three ID
 * fields into the shared user when the call succeeds.
 */
package cn.m4399.operate.control.accountcenter;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

import cn.m4399.operate.info.UserInfo;
import cn.m4399.operate.support.ApiUrls;
import cn.m4399.operate.support.SdkCore;

/**
 * Real-name checks on the server: binding an ID to the account (user centre) and the real-name dialog's
 * authentication. Success updates the user's ID state.
 */
public class AuthController {

    public interface AuthCallback {
        void onResult(boolean success, String message);
    }

    public void authenticate(String name, String idCard, final AuthCallback callback) {
        RequestParams params = new RequestParams();
        params.put("realname", name);
        params.put("idcard", idCard);
        AccountCenterController.post(ApiUrls.REAL_NAME, params, new AccountCenterController.Reply() {
            @Override
            public void onReply(boolean success, String message, JSONObject result) {
                // A success without a result object leaves the user unchanged but still reports
                // success to the callback. Missing keys read as false or 0 through optBoolean and
                // optInt, so a partial result clears those flags.
                if (success && result != null) {
                    UserInfo user = SdkCore.getInstance().getUserInfo();
                    user.setIdChecked(result.optBoolean("id_checked"));
                    user.setIdCheckedReal(result.optBoolean("id_checked_real"));
                    user.setIdCardState(result.optInt("idcard_state"));
                    user.saveToStorage();
                }
                callback.onResult(success, message);
            }
        });
    }
}
