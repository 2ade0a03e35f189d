/*
 * Requests the user's available balance and returns it as a string.
 */
package cn.m4399.recharge.control.order;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class AmountRequest extends BasePayRequest<String> {
    public AmountRequest(RequestParams params) {
        super("https://pay.sdk.example/sdk_pay_notify.php?ac=amount", params);
    }

    @Override
    public String parseResponse(JSONObject response) {
        return parseAmount(response);
    }

    @Override
    public void onResult(boolean success, int statusCode) {
        // Nothing to do.
    }

    public String parseAmount(JSONObject response) {
        JSONObject amountJson = response.optJSONObject("amount");
        // Returns "0.00" when either the "amount" object or its balance field is absent, so a
        // non-null response never yields null.
        return amountJson != null ? amountJson.optString("u_avallable_amount", "0.00") : "0.00";
    }

}
