/*
 * Posts a request for the user centre's home or circle data and reports the outcome once through
 * the callback as an ActionResult. indexParams builds on circleParams and adds the device JSON, so
 * both carry the user's state, uid and game key. A missing network is caught before any request is
 * sent.
 */
package cn.m4399.operate.support;

import android.app.Activity;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

import java.net.SocketTimeoutException;

import cn.m4399.common.ActionResult;
import cn.m4399.common.http.HttpClient;
import cn.m4399.recharge.utils.common.NetworkUtils;

/**
 * Loads the user centre's home data. Codes: 0 data (the server's result), 5 timed out, 2 no network or no
 * answer, 1 the server refused.
 */
public class DataRequest {

    public interface RequestCallback {
        void onResult(ActionResult result);
    }

    private final Activity activity;
    private final RequestCallback callback;

    public DataRequest(Activity activity, RequestCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public RequestParams indexParams() {
        RequestParams params = circleParams();
        params.put("device", SdkCore.getInstance().buildInfoJsonWithUser());
        return params;
    }

    public RequestParams circleParams() {
        RequestParams params = new RequestParams();
        // Reads the shared user and game info, so SdkCore.init must have run before params are
        // built.
        params.put("state", SdkCore.getInstance().getUserInfo().getState());
        params.put("uid", SdkCore.getInstance().getUserInfo().getUid());
        params.put("game_key", SdkCore.getInstance().getGameInfo().getGameKey());
        return params;
    }

    public void load(String url, RequestParams params) {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            // Reported at once on the calling thread, before any request exists, with an empty
            // message.
            callback.onResult(new ActionResult(2, false, ""));
            return;
        }
        HttpClient client = new HttpClient();
        // The timeout is in milliseconds: 15 * 1000 gives fifteen seconds.
        client.setTimeout(15 * 1000);
        client.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A 200 in the body's code field means success, whatever the HTTP status. Any
                // other code, or none, gives code 1 with the server's message. The result object,
                // possibly null, is passed along either way.
                boolean ok = response.optInt("code") == 200;
                callback.onResult(new ActionResult(ok ? 0 : 1, ok, response.optString("message"), response.optJSONObject("result")));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                fail(throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                fail(throwable);
            }
        });
    }

    /**
     * Both failure overloads land here. A timeout becomes code 5 and every other throwable code 2,
     * with the throwable's text as the message, or "null" when there is no throwable.
     */
    private void fail(Throwable throwable) {
        callback.onResult(new ActionResult(throwable instanceof SocketTimeoutException ? 5 : 2, false, String.valueOf(throwable)));
    }
}
