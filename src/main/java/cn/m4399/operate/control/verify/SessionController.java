/*
 * Sends every request through one HttpClient, and each request carries the user's state. sendSms
 * and verify both go through post, which brackets the request with showLoading and hideLoading and
 * shows the server's message. verify also completes the login when the answer is accepted. release
 * cancels all requests still in flight.
 */
package cn.m4399.operate.control.verify;

import android.app.Activity;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

import cn.m4399.common.ActionResult;
import cn.m4399.common.ResultCallback;
import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.control.accountcenter.AccountSession;
import cn.m4399.operate.control.accountcenter.LoginResultHelper;
import cn.m4399.operate.info.UserInfo;
import cn.m4399.operate.support.ApiUrls;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.recharge.utils.common.ResUtils;

/**
 * A login session that the server marked for a captcha: sends the SMS code, has the answer checked, and
 * on success finishes the login (the game's login listener gets the user); logout ends the session and
 * goes back to the login page.
 */
public class SessionController {

    public interface SessionListener extends CaptchaView {
        void goLogin();

        void onVerifySuccess();
    }

    private final SessionListener listener;
    /**
     * One client is shared by all requests of this controller, so release can cancel them
     * together.
     */
    private final HttpClient client = new HttpClient();

    public SessionController(SessionListener listener) {
        this.listener = listener;
    }

    /** Asks the server to send the code to the user's bound phone. */
    public void sendSms() {
        // Sends an empty answer with no callback, so the outcome is reported only through the
        // message shown by the listener.
        post(ApiUrls.CAPTCHA_SMS_URL, "", null);
    }

    /** Has the answer checked at url; the callback learns whether it was right. */
    public void verify(String url, String answer, final ResultCallback callback) {
        post(url, answer, new ResultCallback() {
            @Override
            public void onResult(ActionResult result) {
                if (result.isSuccess()) {
                    UserInfo userInfo = SdkCore.getInstance().getUserInfo();
                    // The login is reported with code 100, as a login without captcha is. The
                    // listener serves as the activity only when it is one; otherwise the follow-up
                    // screens get null.
                    LoginResultHelper.deliverResult(true, 100, userInfo,
                            listener instanceof Activity ? (Activity) listener : null);
                    // The order is login delivery, then onVerifySuccess, then the caller's
                    // callback, so the game hears of the login before the screen reacts.
                    listener.onVerifySuccess();
                }
                callback.onResult(result);
            }
        });
    }

    public void logout() {
        // forced is true and fromUserCenter is false, so the game's logout listener receives
        // (false, 1).
        AccountSession.logout(false, true);
        listener.goLogin();
    }

    public void release() {
        client.cancelAllRequests(true);
    }

    private void post(String url, String answer, final ResultCallback callback) {
        RequestParams params = new RequestParams();
        params.put("state", SdkCore.getInstance().getUserInfo().getState());
        params.put("answer", answer);
        listener.showLoading();
        client.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Success means code 200 in the body, whatever the HTTP status; the message is
                // shown either way.
                boolean ok = response.optInt("code") == 200;
                listener.onMessage(response.optString("message"));
                if (callback != null) {
                    callback.onResult(new ActionResult(response.optInt("code"), ok, response.optString("message")));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                fail();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                fail();
            }

            private void fail() {
                String message = ResUtils.getString("m4399_ope_verify_network_err_text");
                listener.onMessage(message);
                if (callback != null) {
                    // Network and parse failures get code -2 and a fixed local message instead of
                    // a server text.
                    callback.onResult(new ActionResult(-2, false, message));
                }
            }

            @Override
            public void onFinish() {
                // onFinish follows both success and failure, so every showLoading is matched by a
                // hideLoading.
                listener.hideLoading();
            }
        });
    }
}
