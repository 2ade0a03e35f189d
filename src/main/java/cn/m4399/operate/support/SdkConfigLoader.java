/*
 * Fetches the config by posting the game key and device JSON, copies its fields into the shared
 * GameInfo, caches the result and then calls the callback. With a cached config and force false,
 * the callback runs at once with no request. The cache is static, so it outlasts loader instances
 * and lasts until the process ends.
 */
package cn.m4399.operate.support;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.info.GameInfo;
import cn.m4399.recharge.utils.common.Logger;

/**
 * Loads the game's SDK config from the server into GameInfo and hands the whole config on (it carries
 * the pay channels too). A loaded config is kept; load(false, ..) reuses it.
 */
public class SdkConfigLoader {
    /**
     * Set only after a successful apply, so a failed load never replaces an earlier good config;
     * nothing here clears it.
     */
    private static JSONObject settings;
    private final Context context;

    public interface ConfigLoadCallback {
        void onLoadSuccess(JSONObject settings);

        void onLoadFailed();
    }

    public SdkConfigLoader(Context context) {
        this.context = context;
    }

    public void load(boolean force, final ConfigLoadCallback callback) {
        // force true always goes to the server, even when a config is cached.
        if (!force && settings != null) {
            callback.onLoadSuccess(settings);
            return;
        }
        SdkCore core = SdkCore.getInstance();
        RequestParams params = new RequestParams();
        params.put("game_key", core.getGameInfo().getGameKey());
        params.put("device", core.buildInfoJsonWithUser());
        new HttpClient().post(context, ApiUrls.CONFIG_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONObject result = response.optJSONObject("result");
                // A body without code 200 or without a result object counts as a failure, and both
                // GameInfo and the cache stay unchanged.
                if (response.optInt("code") != 200 || result == null) {
                    Logger.warn("config load failed: %s", response);
                    callback.onLoadFailed();
                    return;
                }
                // apply runs before the cache is set and the callback runs, so the callback sees
                // GameInfo already updated.
                apply(result);
                settings = result;
                callback.onLoadSuccess(result);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String text, Throwable throwable) {
                Logger.warn("config load failed: %s %s", statusCode, throwable);
                callback.onLoadFailed();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                Logger.warn("config load failed: %s %s", statusCode, throwable);
                callback.onLoadFailed();
            }
        });
    }

    /**
     * Missing keys get the empty string, 0 or false unless a default is given. The box id falls
     * back to -1, the forums id and ping address to 0, the two tips to null, and the assistant and
     * customer service to enabled.
     */
    private static void apply(JSONObject c) {
        GameInfo game = SdkCore.getInstance().getGameInfo();
        game.setGameName(c.optString("game_name"));
        game.setGameUnion(c.optString("game_union"));
        game.setChannel(c.optString("channel"));
        game.setClientId(c.optString("client_id"));
        game.setGameBoxId(c.optString("game_box_id", "-1"));
        game.setGameForumsId(c.optString("game_forums_id", "0"));
        game.setGameCircleId(c.optString("game_circle_id"));
        game.setGzClientKey(c.optString("gz_client_key"));
        game.setGzClientId(c.optString("gz_client_id"));
        game.setPingAddress(c.optString("ping_address", "0"));
        game.setPingNumOne(c.optInt("ping_num_one"));
        game.setPingNumTwo(c.optInt("ping_num_two"));
        game.setClientPhone(c.optString("client_phone"));
        game.setClientQq(c.optString("client_qq"));
        game.setClientQqUrl(c.optString("client_qq_url"));
        game.setContactEmail(c.optString("contact_email"));
        game.setContactTel(c.optString("contact_tel"));
        game.setContactWechat(c.optString("contact_wechat"));
        game.setContactWeibo(c.optString("contact_weibo"));
        game.setContactHotline(c.optString("contact_hotline"));
        game.setContactOnline(c.optString("contact_online"));
        game.setUnPerfectTip(c.optString("un_perfect_tip", null));
        game.setUnderAgeTip(c.optString("under_age_tip", null));
        game.setSwitchGameboxAuthLogin(c.optBoolean("switch_gamebox_auth_login"));
        game.setAutoupdateEnabled(c.optBoolean("autoupdate"));
        game.setAssistantEnabled(c.optBoolean("assistant_enabled", true));
        game.setShowDynamic(c.optBoolean("show_dynamic"));
        game.setCustomerServiceEnabled(c.optBoolean("customer_service", true));
        game.setTitle(c.optString("title"));
        // A missing assist_list passes null to parseAssistList, while a missing actions object is
        // replaced by an empty one.
        game.parseAssistList(c.optJSONArray("assist_list"));
        JSONObject actions = c.optJSONObject("actions");
        game.loadActions(actions == null ? new JSONObject() : actions);
    }
}
