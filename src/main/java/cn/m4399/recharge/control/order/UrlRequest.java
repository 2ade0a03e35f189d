/*
 * Posts the order parameters to the pay API endpoint and returns the "url" field of the JSON
 * response.
 */
package cn.m4399.recharge.control.order;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class UrlRequest extends BasePayRequest<String> {

    public UrlRequest(RequestParams params) {
        super("https://pay.sdk.example/sdk_pay_notify.php?ac=api", params);
    }

    @Override
    public String parseResponse(JSONObject response) {
        return parseUrl(response);
    }

    @Override
    public void onResult(boolean success, int statusCode) {
    }

    public String parseUrl(JSONObject response) {
        if (response != null) {
            // optString gives an empty string, not null, when "url" is absent; null comes back
            // only for a null response.
            return response.optString("url");
        }
        return null;
    }
}
