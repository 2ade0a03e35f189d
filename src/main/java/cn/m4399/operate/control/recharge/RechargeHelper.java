/*
 * Validates a recharge amount and mark, makes sure payment settings are loaded, asks the server
 * for a recharge token, and hands that token to the payment manager. Every outcome is reported
 * through one listener. recharge stores amount, mark and subject in fields that the later steps
 * read, so each call overwrites the previous order's values. Without loaded settings the path is
 * recharge, fetchConfig, applyConfig, requestRecharge; with them it goes straight to
 * requestRecharge. A token response leads to pay, whose payment callback forwards result, code and
 * message unchanged.
 */
package cn.m4399.operate.control.recharge;

import android.content.Context;
import android.util.Base64;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.support.ApiUrls;
import cn.m4399.operate.support.SdkConfigLoader;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.StatusMessages;
import cn.m4399.recharge.RechargeManager;
import cn.m4399.recharge.RechargeSettings;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class RechargeHelper {
    final private SdkCore session;
    private RechargeManager rechargeSdk;
    /**
     * Whether the payment may exceed the requested amount. It is read from the operate config at
     * construction, can be changed through setSupportExcess, and is sent as jelock when requesting
     * a token.
     */
    private boolean supportExcess;
    /**
     * A no-op default, so validation and network steps can report even when recharge is given a
     * null listener. A listener passed once stays in place for later calls that pass null.
     */
    private OperateCenter.OnRechargeFinishedListener listener = new OperateCenter.OnRechargeFinishedListener() {
        @Override
        public void onRechargeFinished(boolean result, int code, String msg) {
        }
    };
    private int amount;
    private String mark;
    private String subject;
    /**
     * Set only when applyConfig receives non-null settings. While it is false, each recharge loads
     * the settings first.
     */
    private boolean configLoaded;

    public RechargeHelper(Context context) {
        this.session = SdkCore.getInstance();
        rechargeSdk = new RechargeManager(context);
        supportExcess = OperateCenter.getInstance().getConfig().isSupportExcess();
    }

    private boolean checkAmount() {
        // Accepts 1 to 50000 inclusive. 0 and 50001 fail with code 67, while 50000 passes.
        if (amount < 1 || amount > 50000) {
            listener.onRechargeFinished(false, 67,
                    ResUtils.getString("m4399_ope_pay_failed_je_error"));
            return false;
        }
        return true;
    }

    private boolean checkMark() {
        int length = mark.length();
        // Marks longer than 32 characters fail with code 68 before the character scan. An empty
        // mark passes both checks.
        if (length > 32) {
            listener.onRechargeFinished(false, 68,
                    ResUtils.getString("m4399_ope_pay_failed_mark_length_error"));
            return false;
        }

        // Only ASCII letters, digits, underscore and hyphen are allowed. A mark such as "order#1"
        // fails at '#', and that character is appended to the message.
        String pattern = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_-";
        for (int i = 0; i < length; i++) {
            if (pattern.indexOf(mark.charAt(i)) == -1) {
                listener.onRechargeFinished(false, 68,
                        ResUtils.getString("m4399_ope_pay_failed_mark_char_error") + "'"
                                + mark.charAt(i) + "'");
                return false;
            }
        }

        return true;
    }

    private String buildSdkSign() {
        // Pay type 77, the same value sent as pay_type in requestRecharge.
        final int payWay = 77; // fixed value

        SdkCore s = SdkCore.getInstance();
        String sbInfo = s.getUserInfo().getName();
        try {
            sbInfo = URLEncoder.encode(sbInfo, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.warn("URLEncode error: %s", e.getMessage());
        }

        StringBuffer sigClear = new StringBuffer();
        // Fields are concatenated with no separators in a fixed order: game union, pay way,
        // amount, mark, uid, encoded name, access token. Changing the order or any field changes
        // the resulting sign.
        sigClear.append(s.getGameInfo().getGameUnion())
                .append(payWay)
                .append(String.valueOf(amount))
                .append(mark)
                .append(s.getUserInfo().getUid())
                .append(sbInfo)
                .append(s.getUserInfo().getAccessToken());

        String beforeBase64 = sigClear.toString();
        // The clear text is Base64-encoded URL-safe without line breaks and then hashed with md5.
        // Characters 8 through 23 of the digest string are kept, giving a 16-character sign.
        String afterBase64 = Base64.encodeToString(beforeBase64.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        String md5 = StringUtils.md5(afterBase64);
        return md5.substring(8, 24);
    }

    /**
     * Runs only after the server returns a token. The game-side uid is added only when the game
     * has that client.
     */
    private void pay(Context context, String token) {
        HashMap<String, String> rmParams = new HashMap<String, String>();
        rmParams.put("token", token);
        rmParams.put("uid", session.getUserInfo().getUid());
        rmParams.put("uname", session.getUserInfo().getName());
        rmParams.put("server", session.getUserInfo().getServer());
        rmParams.put("mark", mark);
        rmParams.put("subject", subject);
        rmParams.put("je", String.valueOf(amount));
        rmParams.put("jelock", "1");
        if (session.getGameInfo().hasGzClient()) {
            rmParams.put("suid", session.getUserInfo().getGzUid());
        }
        rmParams.put("device_info", SdkCore.getInstance().buildInfoJsonWithUser());

        Logger.debug("RechargeHelper, pay params: " + rmParams);

        // The payment manager's result is forwarded as is, so the listener sees payment codes
        // rather than this class's own.
        rechargeSdk.init(context, rmParams, new RechargeManager.PayCallback() {
            @Override
            public void onPayResult(boolean result, int code, String msg) {
                listener.onRechargeFinished(result, code, msg);
            }
        });
    }

    /**
     * Looks up the message for a status code and falls back to the unknown-error string when the
     * code has no entry.
     */
    private String errorMessage(int code) {
        return StatusMessages.messages.get(code, ResUtils.getString("m4399_ope_pay_failed_unknown_error"));
    }

    private void fetchConfig(final Context context) {
        SdkConfigLoader loader = new SdkConfigLoader(context.getApplicationContext());
        // A load failure ends the recharge with code 66. Success applies the settings and
        // continues to the token request with the same context.
        loader.load(false, new SdkConfigLoader.ConfigLoadCallback() {
            @Override
            public void onLoadFailed() {
                listener.onRechargeFinished(false, 66,
                        errorMessage(66));
            }

            @Override
            public void onLoadSuccess(JSONObject settings) {
                applyConfig(settings);
                requestRecharge(context);
            }
        });
    }

    /**
     * Public so a caller can apply settings ahead of time. Passing null still runs the settings
     * builder but leaves configLoaded false.
     */
    public void applyConfig(JSONObject settings) {
        SdkCore s = SdkCore.getInstance();
        final String serverId = s.getUserInfo().getServer();
        final OperateCenterConfig c = OperateCenter.getInstance().getConfig();
        new RechargeSettings.Builder().setLogEnabled(c.isDebugEnabled())
                .setGameName(s.getGameInfo().getGameName())
                .setGameUnion(s.getGameInfo().getGameUnion())
                .setOrientation(c.getOrientation())
                .setSupportExcess(supportExcess)
                .setServerId(serverId)
                .create();
        if (settings != null) {
            rechargeSdk.setConfigFromOutside(settings);
            configLoaded = true;
        }
    }

    private void requestRecharge(final Context context) {
        // Re-applies the excess flag on every request, so a setSupportExcess call made after
        // construction takes effect.
        rechargeSdk.setSupportExcess(supportExcess);

        HttpClient http = new HttpClient();
        RequestParams params = new RequestParams();
        // always use current session to request recharge token.
        params.put("device", session.buildInfoJsonWithUser());
        params.put("state", session.getUserInfo().getState());
        params.put("mark", mark);
        params.put("pay_type", "77");
        params.put("token", session.getUserInfo().getAccessToken());
        params.put("subject", subject);
        params.put("pay_money", String.valueOf(amount));
        // jelock is 1 when excess is supported and 0 otherwise.
        params.put("jelock", supportExcess ? "1" : "0");
        // The sign is built from the current amount and mark fields, so recharge must have set
        // them first.
        params.put("sdk_sign", buildSdkSign());
        params.put("server", session.getUserInfo().getServer());
        params.put("body", session.getGameInfo().getGameName());

        Logger.debug("rechargeImp,:{" + ApiUrls.RECHARGE_URL + ", " + params);
        // Shown when the request starts and dismissed when it finishes, whatever the outcome.
        final FtnnProgressDialog progressDialog =
                new FtnnProgressDialog(context, ResUtils.getString("m4399_ope_requesting_recharge"));
        http.post(ApiUrls.RECHARGE_URL, params, new JsonHttpResponseHandler() {
            // Transport failures and empty bodies are all reported as code -2 with its mapped
            // message.
            private void notifyFailure() {
                listener.onRechargeFinished(false, -2,
                        errorMessage(-2));
            }

            @Override
            public void onStart() {
                super.onStart();
                progressDialog.show();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                Logger.debug("onSuccess: [ statusCode=" + statusCode + ", response=" + response + "]");
                if (response == null) {
                    notifyFailure();
                } else {
                    // Code 200 with a result object carries the token that starts payment. 606 is
                    // reported with the not-logged-in string. 58 is reported as success with the
                    // server message, and any other code as failure with the server message. A 200
                    // without a result object falls into that last branch.
                    if (response.optInt("code") == 200 && response.optJSONObject("result") != null) {
                        String token = response.optJSONObject("result").optString("token");
                        pay(context, token);
                    } else if (response.optInt("code") == 606) {
                        listener.onRechargeFinished(false, response.optInt("code"),
                                ResUtils.getString("m4399_ope_error_unlogin"));
                    } else if (response.optInt("code") == 58) {
                        listener.onRechargeFinished(true, response.optInt("code"),
                                response.optString("message"));
                    } else {
                        listener.onRechargeFinished(false, response.optInt("code"),
                                response.optString("message"));
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.debug("onFailure: [ statusCode=" + statusCode + ", errorResponse=" + errorResponse + "]");
                notifyFailure();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.debug("onFailure: [ statusCode=" + statusCode + ", responseString=" + responseString + "]");

                notifyFailure();
            }
        });
    }

    public void recharge(Context context, int amount, String mark, String subject,
            OperateCenter.OnRechargeFinishedListener l) {
        this.amount = amount;
        this.mark = mark;
        this.subject = subject;
        // A null listener keeps the previous one instead of clearing it.
        if (l != null) {
            this.listener = l;
        }

        // validate params
        if (!checkAmount() || !checkMark()) {
            return;
        }

        // if config not loaded yet, fetch config and then request
        if (configLoaded) {
            requestRecharge(context);
        } else {
            fetchConfig(context);
        }
    }

    /**
     * Affects only later token requests and later applyConfig calls.
     */
    public void setSupportExcess(boolean support) {
        supportExcess = support;
    }
}
