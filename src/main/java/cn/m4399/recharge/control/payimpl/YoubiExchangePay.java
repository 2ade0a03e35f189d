/*
 * Pays by exchanging the user's Youbi balance. checkOrder adds a balance check after PayBase's
 * checks, and doPay posts the order to the exchange endpoint. handleExchangeResult then turns the
 * reply into a PayResult with code 9000, 7002 or 7003. The balance is held in a static field
 * shared by every instance; it is changed through the static accessors and holds the
 * "UninquiryYoubi" marker until set or after a reset.
 */
package cn.m4399.recharge.control.payimpl;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.control.order.DefaultPayRequest;
import cn.m4399.recharge.control.validate.AmountRangeChecker;
import cn.m4399.recharge.core.OrderRequest;
import cn.m4399.recharge.model.PayResult;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.ToastHelper;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResUtils;

import org.json.JSONObject;

/**
 * The implement for payment that exchanges the user's Youbi balance.
 */
public class YoubiExchangePay extends PayBase {
    protected static String youbiBalance = "UninquiryYoubi";

    public YoubiExchangePay(FragmentActivity activity, int pid) {
        super(activity, pid);
        checker = new AmountRangeChecker();
    }

    public static void setYoubiBalance(String balance) {
        youbiBalance = balance;
    }

    private boolean checkBalance(String amount) {
        // Both strings go through parseDouble with 0 as the default, and the comparison is strict.
        // For example, with balance "50", amount "60" shows the not-sufficient toast for 2000 ms
        // and returns false, while amount "50" passes.
        double balance = StringUtils.parseDouble(getYoubiBalance(), 0);
        double cost = StringUtils.parseDouble(amount, 0);
        if (cost > balance) {
            ToastHelper.show(activity, ResUtils.getString("m4399_rec_youbi_not_sufficient"),
                    2000);
            return false;
        }
        return true;
    }

    public static String getYoubiBalance() {
        return youbiBalance;
    }

    public static void resetYoubiBalance() {
        youbiBalance = "UninquiryYoubi";
    }

    private void handleExchangeResult(JSONObject data) {
        int code;
        String description = null;
        if (null == data) {
            code = 7003;
            orderId = "";
        } else {
            if (data.optString("order_stat").equals("1") &&
                    data.optString("stat").equals("success")) {
                code = 9000;
                orderId = data.optString("ordernum");
            } else {
                code = 7002;
                orderId = data.optString("order");
                description = data.optString("msg");
            }
        }

        // optString returns an empty string for a missing msg. So getResultText only supplies the
        // text for codes 9000 and 7003.
        if (null == description) {
            description = getResultText(code);
        }
        PayResult ret = new PayResult(this.payType, code, description, orderId, null);
        onPayResult(ret);
    }

    @Override
    public boolean doPay() {
        if (super.doPay()) {
            return true;
        }

        final RequestParams params = buildParams(String.valueOf(payType), order);
        new OrderRequest<JSONObject>(activity,
                new DefaultPayRequest("https://pay.example/sdk_pay_notify.php?ac=exchange",
                        params), new OrderRequest.OrderCallback<JSONObject>() {
            @Override
            public void onResult(boolean result, int code, String message, JSONObject data) {
                Logger.debug(result + ": " + code + ": " + data);
                if (result) {
                    // orderId is saved from ordernum before handleExchangeResult runs. That method
                    // then overwrites it from ordernum or order, depending on the stats in the
                    // reply.
                    orderId = data.optString("ordernum", "");
                    saveOrder();
                    handleExchangeResult(data);
                } else {
                    // Log the failure.
                    logOrderError(params, data, code);

                    // Code 4002 ends with PayResult.FAILED. Other codes show the request's own
                    // message.
                    if (code == 4002) {
                        onPayResult(PayResult.FAILED);
                    } else {
                        showOrderError(message);
                    }
                }
            }
        }).requestWithMessage(getString("m4399_rec_exchanging_youbi"));
        return true;
    }

    @Override
    protected boolean checkOrder() {
        // The balance is read only when the base checks pass, so an order rejected there never
        // shows the not-sufficient toast.
        if (super.checkOrder()) {
            return checkBalance(order.getMoney());
        }
        return false;
    }

    public static class YoubiExchangeFactory implements PayFactory {
        @Override
        public PayBase create(FragmentActivity activity, int pid) {
            return new YoubiExchangePay(activity, pid);
        }
    }
}
