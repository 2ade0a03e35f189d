package cn.m4399.recharge.control.order;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * Default request for pay order when it has no concrete implemented logic.
 */
public class DefaultPayRequest extends BasePayRequest<JSONObject> {

    /**
     * Uses the shared order endpoint; pass a URL through the other constructor to post elsewhere.
     */
    public DefaultPayRequest(RequestParams params) {
        super("https://pay.sdk.example/sdk_pay_notify.php?ac=api", params);
    }

    public DefaultPayRequest(String url, RequestParams params) {
        super(url, params);
    }

    @Override
    public JSONObject parseResponse(JSONObject response) {
        return parseBody(response);
    }

    @Override
    public void onResult(boolean success, int statusCode) {
    }

    /**
     * Parse order info from json response body when requesting order
     * successfully. We use the response as the result by default.
     *
     * @param body The information for launching payment page.
     * @return The information parsed by requesting.
     */
    public JSONObject parseBody(JSONObject body) {
        // Returns the body unchanged; override to reshape the order response before callers see
        // it.
        return body;
    }
}
