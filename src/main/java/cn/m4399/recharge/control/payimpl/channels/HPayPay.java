/*
 * Pays through the HPay SDK once the server has created the order. onOrderReceived keeps the reply
 * in payParams and initializes HPaySdkAPI with the merchant and app ids from the reply, the game
 * name, a device udid and the pay type's service phone. It then starts the SDK with this object as
 * the callback. payResult maps the SDK's pay status to a PayResult, then either finishes the
 * payment or shows the SMS timer.
 */
package cn.m4399.recharge.control.payimpl.channels;

import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.support.EventReporter;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.payimpl.PayBase;
import cn.m4399.recharge.core.PayTypeLoader;
import cn.m4399.recharge.core.SdkContext;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.utils.common.Logger;

import com.arcsoft.hpay100.HPaySdkAPI;
import com.arcsoft.hpay100.HPaySdkCallback;
import com.arcsoft.hpay100.HPaySdkResult;

import org.json.JSONException;
import org.json.JSONObject;

public class HPayPay extends ChannelPay implements HPaySdkCallback {
    private JSONObject payParams;

    public HPayPay(FragmentActivity activity, int pid) {
        super(activity, pid);
        HPaySdkAPI.setLogDebug(true);
    }

    private String getUdid() {
        final String fallback = "vendor";
        try {
            // Falls back to "vendor" when the device info is not valid JSON or has no udid.
            JSONObject deviceInfo = new JSONObject(SdkContext.getInstance().getDeviceInfo());
            return deviceInfo.optString("udid", fallback);
        } catch (JSONException e) {
            return fallback;
        }
    }

    public static class HPayFactory implements PayFactory {
        @Override
        public PayBase create(FragmentActivity activity, int pid) {
            return createHPay(activity, pid);
        }

        public HPayPay createHPay(FragmentActivity activity, int pid) {
            return new HPayPay(activity, pid);
        }
    }

    @Override
    public void payResult(HPaySdkResult result) {
        Logger.debug(result);
        final String hint = getString("m4399_rec_sms_hint_prefix") +
                PayTypeLoader.getPayType(payType).info.hint;

        PayResult pr;
        // Status 1 becomes success 9000, 2 a failure, 3 PayResult.CANCELLED, and any other status
        // 7020.
        switch (result.getPayStatus()) {
            case 1:
                pr = new PayResult(payType, 9000,
                        PayResult.describe(9000),
                        orderId, null);
                break;
            case 2:
                final JSONObject params = new JSONObject();
                try {
                    // payParams is the order reply stored in onOrderReceived, which runs before
                    // startHPaySdk can call back.
                    params.put("params", payParams.toString());
                    params.put("reason", result.getFailedMsg());
                    EventReporter.report(String.format("pay.third.%s.invoke_api", payType + ""), params);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // When getQuery is true, the failure is reported as 9001 with the standard text.
                // Otherwise it is reported as 6002 with the SDK's failure message.
                if (result.getQuery()) {
                    pr = new PayResult(payType, 9001,
                            PayResult.describe(9001),
                            orderId, hint);
                } else {
                    pr = new PayResult(payType, 6002,
                            result.getFailedMsg(), orderId, hint);
                }
                break;
            case 3:
                pr = PayResult.CANCELLED;
                break;
            default:
                pr = new PayResult(payType, 7020,
                        PayResult.describe(7020),
                        orderId, hint);
                break;
        }
        // A 6001 result drops the local order record and then reports a cancel. Other final results are
        // reported as they are, and pending or processing ones show the SMS timer instead.
        if (pr.getCode() == 6001) {
            removeOrder();
            onPayResult(PayResult.CANCELLED);
        } else if (!pr.isPending() && !pr.isProcessing()) {
            onPayResult(pr);
        } else {
            showSmsTimer();
        }
    }

    @Override
    protected void onOrderReceived(JSONObject data) {
        payParams = data;
        String merId = data.optString("merid", "");
        String appId = data.optString("appid", "");
        String channelId = getUdid();
        String cpName = RechargeSettings.getInstance().getGameName();
        String phone = PayTypeLoader.getPayType(payType).info.servicePhone;
        Logger.debug("Hpay init args: [merid=%s, appid=%s, channelid=%s, cpname=%s, kfphone=%s]",
                merId, appId, channelId, cpName, phone);

        HPaySdkAPI.initHPaySdk(activity.getApplicationContext(),
                merId, appId, cpName, channelId, phone);
        HPaySdkAPI.setUserInfo(
                this.order.getUid(), SdkContext.getPhone(), "");
        String payId = data.optString("payid", "");
        // The SDK gets the order money multiplied by 100, so money must be an integer string. For
        // example, "6" gives 600, while "6.5" makes parseInt throw NumberFormatException.
        int price = Integer.parseInt(order.getMoney()) * 100;
        String payName = order.getProductName();
        // codeType is 0 when the reply has none. Integer.valueOf throws NumberFormatException on a
        // non-numeric value.
        int codeType = Integer.valueOf(data.optString("codeType", "0"));
        Logger.debug("Hpay pay args: [payid=%s, orderId=%s, price=%d, payname=%s, codeType=%d]",
                payId, orderId, price, payName, codeType);
        // Passing this makes payResult the callback for this payment.
        HPaySdkAPI.startHPaySdk(activity, codeType, orderId, payId, price, payName, this);
    }
}
