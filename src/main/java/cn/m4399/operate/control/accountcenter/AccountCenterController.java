/*
 * Wraps the account centre's server calls. post() adds the session state and device info to the
 * caller's params, sends them through HttpClient, and reduces every outcome to one Reply: success
 * when the body's code is 200, the server's message, and its result object. A network or parse
 * failure gives a local "check network" text and null data. loadPersonalInfo and
 * submitPersonalInfo each adapt that Reply to their own callback.
 */
package cn.m4399.operate.control.accountcenter;

import android.app.Activity;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.info.PersonalInfo;
import cn.m4399.operate.support.ApiUrls;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.recharge.utils.common.ResUtils;

/**
 * The user's personal info (real name, birthday, QQ, phone) on the server: loads and saves it. Also the
 * account centre's one way to post to the server: code 200 is success, "message" the text, "result" the data.
 */
public class AccountCenterController {

    public interface LoadCallback {
        void onLoaded(boolean success, String message, PersonalInfo info);
    }

    public interface SubmitCallback {
        void onResult(boolean success, String message);
    }

    /** The answer of a post: success, the server's message and its "result" object (may be null). */
    interface Reply {
        /**
         * Called once per post; result is null on every failure and may be null on success.
         */
        void onReply(boolean success, String message, JSONObject result);
    }

    /** Posts the params with the session ("state") and the device to the url. */
    static void post(String url, RequestParams params, final Reply reply) {
        // These are written into the caller's params object, and a "state" or "device" key the
        // caller set is replaced.
        params.put("state", SdkCore.getInstance().getUserInfo().getState());
        params.put("device", SdkCore.getInstance().buildInfoJsonWithUser());
        new HttpClient().post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Success comes from the code in the body, not the HTTP status: a missing code
                // reads as 0 and fails, and a missing message reads as "".
                reply.onReply(response.optInt("code") == 200, response.optString("message"), response.optJSONObject("result"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Both failure overloads, whether the body is not JSON or is a JSON error, give
                // the same local message and null data.
                reply.onReply(false, ResUtils.getString("m4399_ope_please_check_network"), null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                reply.onReply(false, ResUtils.getString("m4399_ope_please_check_network"), null);
            }
        });
    }

    public void loadPersonalInfo(Activity activity, final LoadCallback callback) {
        post(ApiUrls.PERSONAL_INFO, new RequestParams(), new Reply() {
            @Override
            public void onReply(boolean success, String message, JSONObject result) {
                // Success also needs a result object. Info is built whenever a result is present,
                // even when the code was not 200, so check success before trusting it.
                callback.onLoaded(success && result != null, message, result == null ? null : new PersonalInfo(result));
            }
        });
    }

    public void submitPersonalInfo(RequestParams params, final SubmitCallback callback) {
        post(ApiUrls.PERSONAL_INFO_SUBMIT, params, new Reply() {
            @Override
            public void onReply(boolean success, String message, JSONObject result) {
                // The server's result object is dropped; only success and the message reach the
                // caller.
                callback.onResult(success, message);
            }
        });
    }
}
