/*
 * Sends one POST to the unread endpoint with the user's state and game key, and three public entry
 * points reshape the outcome. start reports the unread flag with any pop-up content,
 * startConfigOnly reports the flag alone, and queryAccountState reports the account notice flag.
 * Each call sends its own request.
 */
package cn.m4399.operate.support;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

import cn.m4399.common.ActionResult;
import cn.m4399.common.ResultCallback;
import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.info.CustomPopContent;

/**
 * Asks the server what the user has waiting: unread messages, an operators' message to pop, and whether
 * the account has something to see to (the ball's red dot).
 */
public class StartupChecker {

    public interface CheckCallback {
        void onResult(boolean hasMessage, CustomPopContent content);
    }

    /** Unread messages and the operators' message. */
    public void start(final CheckCallback callback) {
        check(new ResultCallback() {
            @Override
            public void onResult(ActionResult result) {
                // The pop object is read even when nothing is unread, because check passes the
                // result on whatever the unread count.
                JSONObject pop = result.getData() == null ? null : result.getData().optJSONObject("pop");
                callback.onResult(result.isSuccess(), pop == null ? null : new CustomPopContent(pop));
            }
        });
    }

    /** Unread messages only. */
    public void startConfigOnly(final CheckCallback callback) {
        check(new ResultCallback() {
            @Override
            public void onResult(ActionResult result) {
                callback.onResult(result.isSuccess(), null);
            }
        });
    }

    /** Success when the account has something to see to. */
    public void queryAccountState(final ResultCallback callback) {
        check(new ResultCallback() {
            @Override
            public void onResult(ActionResult result) {
                // The code comes through from check: 0 with unread messages, 2 otherwise. Success
                // here depends only on account_notice, so a notice with nothing unread gives code
                // 2 and success true.
                boolean notice = result.getData() != null && result.getData().optBoolean("account_notice");
                callback.onResult(new ActionResult(result.getCode(), notice, result.getMessage()));
            }
        });
    }

    /** Success (code 0) when the user has unread messages; data = the server's result. */
    private void check(final ResultCallback callback) {
        RequestParams params = new RequestParams();
        params.put("state", SdkCore.getInstance().getUserInfo().getState());
        params.put("game_key", SdkCore.getInstance().getGameInfo().getGameKey());
        new HttpClient().post(ApiUrls.UNREAD, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONObject result = response.optJSONObject("result");
                // Unread needs all three conditions: a 200 code, a result object and an unread
                // count above 0. A count of 0 yields code 2 and failure, the same code as a
                // network error, though the result is still passed as data.
                boolean unread = response.optInt("code") == 200 && result != null && result.optInt("unread") > 0;
                callback.onResult(new ActionResult(unread ? 0 : 2, unread, response.optString("message"), result));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Transport failures carry no data, so the wrappers see null and report no pop-up
                // and no notice.
                callback.onResult(new ActionResult(2, false, String.valueOf(throwable)));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                callback.onResult(new ActionResult(2, false, String.valueOf(throwable)));
            }
        });
    }
}
