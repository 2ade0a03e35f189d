/*
 * Opens the recharge page once the user's coupons have loaded and the pay-channel config is
 * usable. init stores the shared result callback and the user params, then loads coupons. On
 * success it either starts at once, if setConfigFromOutside already supplied usable channels, or
 * fetches the config again and starts when that works. startRecharge fires a silent balance query
 * and opens the page without waiting for it, using a pay id that openRechargePage picks. Failures
 * go to the static PayCallback, with code 3008 or with the config loader's own code.
 */
package cn.m4399.recharge;

import android.content.Context;
import android.content.Intent;

import cn.m4399.common.ActionResult;
import cn.m4399.common.ResultCallback;
import cn.m4399.recharge.control.order.AmountRequest;
import cn.m4399.recharge.control.payimpl.YoubiExchangePay;
import cn.m4399.recharge.core.OrderRequest;
import cn.m4399.recharge.core.PayChannelsChecker;
import cn.m4399.recharge.core.PayTypeConstants;
import cn.m4399.recharge.core.PayTypeLoader;
import cn.m4399.recharge.core.SdkContext;
import cn.m4399.recharge.core.SdkEnv;
import cn.m4399.recharge.core.SdkState;
import cn.m4399.recharge.model.CouponModel;
import cn.m4399.recharge.model.PayType;
import cn.m4399.recharge.model.UserModel;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class RechargeManager {

    /**
     * Set only in applyPayChannels. It is true when the channels both loaded and passed the
     * checker, and null channels leave it unchanged.
     */
    private boolean configReady = false;
    private PayTypeLoader payTypeLoader;
    private PayChannelsChecker channelsChecker;
    private SdkState configLoader;
    /**
     * Static, so it is shared by every instance. init sets it, and it must be set before
     * retryLoadConfig or init's failure path reports through it.
     */
    public static PayCallback callback;

    public RechargeManager(Context context) {
        SdkContext.getInstance().init(context);
        payTypeLoader = new PayTypeLoader();
        channelsChecker = new PayChannelsChecker();
        configLoader = SdkState.getInstance();
    }

    public interface InquiryCallback {
        void onInquiryResult(boolean success, int code, String msg, String balance);
    }

    /**
     * Reports the balance query to inquiryCallback as is; success is true when the query
     * succeeded.
     */
    private static void inquiryYoubi(Context context, String uid, String token,
                                     String gameUid, int extraType,
                                     final InquiryCallback inquiryCallback) {

        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("token", token);
        requestParams.put("game_union", gameUid);

        // token 不写入日志
        Logger.debug("inquiryYoubiImpl params: uid=" + uid + ", game_union=" + gameUid);

        // OrderRequest's data string is passed on as the balance. extraType picks the request
        // mode; startRecharge passes silent with no captcha.
        new OrderRequest<>(context, new AmountRequest(requestParams),
                new OrderRequest.OrderCallback<String>() {
                    @Override
                    public void onResult(boolean success, int stateCode, String msg, String data) {
                        // 查询友币成功，或失败
                        inquiryCallback.onInquiryResult(success, stateCode, msg, data);
                    }
                }).requestWithMode(extraType, ResUtils.getString("m4399_rec_fetching_youbi_balance"));
    }

    public interface PayCallback {
        void onPayResult(boolean payResult, int stateCode, String msg);
    }

    private void applyPayChannels(JSONObject channels) {
        if (channels != null) {
            // The remembered pay id becomes the default only if it is positive, not excluded, and
            // present in channels with a non-null value; isNull is also true for a missing key. A
            // remembered id of 0 leaves the default as it was.
            int lastPayId = SdkState.getInstance().getPayId();
            if (lastPayId > 0
                    && !PayTypeConstants.excludedPayIds.contains(lastPayId)
                    && !channels.isNull(String.valueOf(lastPayId)))
                PayTypeConstants.defaultPayId = lastPayId;

            // Both calls run before their results are combined, so the checker runs even when
            // loading fails.
            boolean loaded = payTypeLoader.load(channels);
            boolean hasChannel = channelsChecker.check(channels);
            configReady = loaded && hasChannel;
        }
    }

    private void retryLoadConfig(final Context context) {
        Logger.debug("Retry to get rec config from web...");
        configLoader.loadConfig(context, false, new SdkState.ConfigCallback() {
            @Override
            public void onError(int code, String msg) {
                // A loader error is reported with the loader's own code, and the SDK switches to
                // offline mode.
                RechargeManager.callback.onPayResult(false, code, msg);
                SdkEnv.setOfflineMode(true);
            }

            @Override
            public void onSuccess(JSONObject content) {
                // Null content returns without calling the callback.
                if (content == null)
                    return;

                applyPayChannels(content.optJSONObject("pay_channels"));
                // On success it goes through startRecharge, so the balance query runs as well;
                // unusable channels are reported with code 3008.
                if (configReady)
                    startRecharge(context);
                else
                    RechargeManager.callback
                            .onPayResult(false, 3008, ResUtils.getString("m4399_rec_result_access_rec_config_error"));
            }
        });
    }

    public void startRecharge(final Context context) {
        // Cleared first so a balance from an earlier session is not shown if this query does not set
        // one.
        YoubiExchangePay.resetYoubiBalance();

        UserModel userModel = UserModel.getInstance();
        // Silent mode without captcha. The page opens right after this call and does not wait for
        // the callback, which may set the balance later.
        inquiryYoubi(context, userModel.getUid(), userModel.getToken(),
                RechargeSettings.getInstance().getGameUnion(),
                OrderRequest.MODE_SILENT | OrderRequest.MODE_NO_CAPTCHA,
                new InquiryCallback() {
                    @Override
                    public void onInquiryResult(boolean success, int stateCode, String msg,
                                                String balance) {
                        Logger.debug("Pre-inquiry youbi: " + success + ", " + stateCode + ", " + balance);
                        if (success)
                            YoubiExchangePay.setYoubiBalance(balance);
                    }
                }
        );
        openRechargePage(context);
    }

    public void openRechargePage(final Context context) {
        // Pay mode 0 always opens pay id 67; other modes ask deducePayId.
        int payId = SdkEnv.getPayMode() == 0
                ? 67
                : deducePayId();

        Intent intent = new Intent(context, RechargeActivity.class);
        intent.putExtra("dId", payId);
        context.startActivity(intent);
    }

    public void init(final Context context, HashMap<String, String> params, PayCallback payCallback) {
        // Assigned first, because both the coupon failure path and retryLoadConfig report through
        // it.
        RechargeManager.callback = payCallback;
        SdkContext.getInstance().setDeviceInfo(params.get("device_info"));

        UserModel.getInstance().setParams(params).getCouponModel().load(new ResultCallback() {

            @Override
            public void onResult(ActionResult actionResult) {
                if (actionResult.isSuccess()) {
                    SdkEnv.setOfflineMode(false);
                    // This is true only if setConfigFromOutside applied usable channels earlier;
                    // otherwise the config is fetched before starting.
                    if (configReady) {
                        startRecharge(context);
                    } else {
                        retryLoadConfig(context);
                    }
                } else {
                    SdkEnv.setOfflineMode(true);
                    callback.onPayResult(false, 3008, ResUtils.getString("m4399_rec_result_access_rec_config_error"));
                }
            }
        }, new CouponModel.CouponFilterCallback() {
            @Override
            public boolean accept(int rawPrice, int couponValue) {
                // A coupon is accepted when the amount in "je" is at least its raw price. For
                // example, "50" accepts a raw price of 30 and rejects 60. With the fallback -1,
                // every coupon with a price of 0 or more is rejected.
                return StringUtils.parseInt(params.get("je"), -1) >= rawPrice;
            }
        });
    }

    public void setConfigFromOutside(JSONObject obj) {
        Logger.info("Get rec config from outside...");
        if (obj != null) {
            // Storing the full config and applying its channels lets a later init start without
            // fetching the config. A null object is ignored.
            configLoader.setConfig(obj);
            applyPayChannels(obj.optJSONObject("pay_channels"));
        }
    }

    public int deducePayId() {
        int recommended = 67;
        // The last pay id comes from SdkEnv, not from the SdkState value used in applyPayChannels.
        int lastPayId = SdkEnv.getLastPayId();

        // 优先使用上次使用的支付方式
        if (lastPayId != PayTypeConstants.SMS
                && !PayTypeConstants.excludedPayIds.contains(lastPayId)) {

            PayType payType = PayTypeLoader.getPayType(lastPayId);
            if (payType != null && !payType.isHidden()) {
                boolean supportExcess = RechargeSettings.getInstance().isSupportExcess();

                String amount = UserModel.getInstance().getMoney();
                // With excess support the amount goes through checkExcessAmount; otherwise it goes
                // through checkAmount.
                boolean available = supportExcess ? payType.checkExcessAmount(amount) : payType.checkAmount(amount);
                if (available) {
                    recommended = lastPayId;
                }
            }
        }

        Logger.debug("deducePayId: " + recommended);
        return recommended;
    }

    /**
     * Delegates to RechargeSettings, whose provider must already be set.
     */
    public void setSupportExcess(boolean supportExcess) {
        RechargeSettings.getInstance().setSupportExcess(supportExcess);
    }

}
