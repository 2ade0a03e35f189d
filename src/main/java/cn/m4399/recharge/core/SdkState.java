/*
 * A singleton holding the pay config JSON and the last pay type. A successful loadConfig or a call
 * to setConfig replaces the config whole. The last pay type lives in shared preferences, so it
 * survives restarts. Getters read the current config on each call, so until a config loads they
 * see an empty object and fall back to defaults. The selected channel index comes from
 * ChannelManager.
 */
package cn.m4399.recharge.core;

import android.content.Context;

import cn.m4399.common.http.HttpClient;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.Currency;
import cn.m4399.recharge.model.UserModel;
import cn.m4399.recharge.utils.common.ResUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/** The pay config (pay channels, currency, pay mode) and the pay type last paid with. */
public class SdkState {
    private static final SdkState instance = new SdkState();
    /**
     * The config starts as an empty object, so the opt getters return null, 0 or false instead of
     * throwing.
     */
    private JSONObject config = new JSONObject();

    public interface ConfigCallback {
        void onError(int code, String msg);

        void onSuccess(JSONObject content);
    }

    public static SdkState getInstance() {
        return instance;
    }

    public void setConfig(JSONObject config) {
        this.config = config;
    }

    public JSONObject getConfig() {
        return config;
    }

    /** Fetches the pay config of the game for the paying user. */
    public void loadConfig(Context context, boolean force, final ConfigCallback callback) {
        RequestParams params = new RequestParams();
        params.put("uid", UserModel.getInstance().getUid());
        params.put("token", UserModel.getInstance().getToken());
        params.put("game_union", RechargeSettings.getInstance().getGameUnion());
        new HttpClient().post(context, "https://pay.sdk.example/sdk_pay_notify.php?ac=config", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // Only a stat of "success" is accepted. The whole response becomes the
                        // config, so keys such as "pay_channels" and "currency" sit at its top
                        // level. Any other stat, or none at all, reports 3008 and leaves the
                        // previous config in place.
                        if ("success".equals(response.optString("stat"))) {
                            setConfig(response);
                            callback.onSuccess(response);
                        } else {
                            callback.onError(3008, ResUtils.getString("m4399_rec_result_access_rec_config_error"));
                        }
                    }

                    // Both failure overloads report 3002, whether or not the error body parsed as
                    // JSON.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                        callback.onError(3002, ResUtils.getString("m4399_rec_result_no_network"));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String text, Throwable throwable) {
                        callback.onError(3002, ResUtils.getString("m4399_rec_result_no_network"));
                    }
                });
    }

    public Currency getCurrency() {
        // A missing "currency" key passes null to Currency.
        return new Currency(config.optJSONObject("currency"));
    }

    public boolean isYoubiHidden() {
        return config.optBoolean("youbi_hidden");
    }

    public int getSelectedIndex() {
        return ChannelManager.getCurrentIndex();
    }

    /** The pay type of the last paid order, -1 before any. */
    public int getPayId() {
        // SdkContext.init must have run first. Otherwise getAppContext returns null and this
        // throws NullPointerException.
        return SdkContext.getAppContext().getSharedPreferences("m4399_rec_state", Context.MODE_PRIVATE)
                .getInt("last_pay_id", -1);
    }

    public void setPayId(int payId) {
        // apply writes to disk asynchronously, but the in-memory preferences change at once, so a
        // getPayId right after returns the new value.
        SdkContext.getAppContext().getSharedPreferences("m4399_rec_state", Context.MODE_PRIVATE)
                .edit().putInt("last_pay_id", payId).apply();
    }
}
