/*
 * Pays an order through the Alipay SDK. doPay posts the order parameters; on success it stores the
 * server order id, saves the order locally and builds a signed order string that a background
 * thread passes to PayTask.pay. That thread posts the raw result string back through mHandler,
 * where it is parsed: a user cancel (6001) removes the saved order and reports CANCELLED, and any
 * other status opens the SMS timer page. The signed string is kept in signedParams so failure
 * reports can include it.
 */
package cn.m4399.recharge.control.payimpl;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;

import cn.m4399.operate.support.EventReporter;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.order.DefaultPayRequest;
import cn.m4399.recharge.control.validate.AmountRangeChecker;
import cn.m4399.recharge.core.OrderRequest;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.Logger;

import com.alipay.sdk.app.PayTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class AlipayPay extends PayBase {
    /**
     * Maps Alipay resultStatus codes to string resource keys; parseResult reads it only when the
     * result has no memo text, and unknown codes fall back to a generic failure key.
     */
    static SparseArray<String> RESULT_MESSAGES = new SparseArray<String>();

    static {
        RESULT_MESSAGES.put(9000, "m4399_rec_result_success");
        RESULT_MESSAGES.put(8000, "m4399_rec_result_inquriying_result");
        RESULT_MESSAGES.put(4000, "m4399_rec_result_system_abnormal");
        RESULT_MESSAGES.put(4001, "m4399_rec_result_error_data");
        RESULT_MESSAGES.put(6001, "m4399_rec_result_user_canclled");
    }

    private String signedParams;
    /**
     * Receives the pay result string that AlipayTask posts as message 1; other message codes are
     * ignored.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        private synchronized void handlePayResult(String payResult) {
            PayResult result = parseResult(payResult);
            // Any status other than 6001, including 9000 and the remapped pending 9001, goes to
            // the SMS timer page instead of a direct result.
            if (result.getCode() != 6001) {
                showSmsTimer();
            } else {
                removeOrder();
                onPayResult(PayResult.CANCELLED);
            }
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {

                // For ALIPAY
                case 1:
                    handlePayResult((String) msg.obj);
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    public AlipayPay(FragmentActivity activity, int payType) {
        super(activity, payType);
        this.checker = new AmountRangeChecker();
    }


    /**
     * 解析支付宝支付完成后同步返回后参结果
     */
    private PayResult parseResult(String payResult) {
        Logger.debug(payResult);

        /**
         * 支付成功示例: { resultStatus={9000};memo={成功};result={商户信息....} }
         * 当9000表示支付成功， 8000表示结果确认中， 4000或者其他则表示支付失败， 6001表示订单取消
         */
        int resultStatus = StringUtils.parseInt(StringUtils.extractField(payResult, "resultStatus=\\{", "\\}"), 7020);
        String resultMsg = StringUtils.extractField(payResult, "\\};memo=\\{", "\\}");
        // The memo text from the result wins; the resource message is used only when memo is
        // empty.
        if (StringUtils.isEmpty(resultMsg)) {
            resultMsg = getString(RESULT_MESSAGES.get(resultStatus, "m4399_rec_result_failed_pay_online"));
        }

        // 8000表示结果确认中，转为9001
        resultStatus = (resultStatus == 8000 ? 9001 : resultStatus);
        // The message was looked up before the remap, so "resultStatus={8000}" with an empty memo
        // gives code 9001 with the 8000 message.
        PayResult result = new PayResult(payType, resultStatus, resultMsg, orderId, null);

        // 系统异常或数据错误时上报
        if (resultStatus == 4000 || resultStatus == 4001) {
            // The report carries the signed order string, the message and the code.
            JSONObject header = new JSONObject();
            try {
                header.put("params", signedParams);
                header.put("reason", resultMsg);
                header.put("statusCode", resultStatus);

                // The event name is formatted with the fixed id "77", giving
                // "pay.third.77.invoke_api".
                EventReporter.report(String.format("pay.third.%s.invoke_api", "77"), header);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Appends the URL-encoded "sign" and a fixed RSA sign type, each in double quotes, to the
     * server's "params" string; if encoding fails the raw sign is used.
     */
    private String buildSignedParams(JSONObject response) {
        String orderInfo = response.optString("params");
        String sign = response.optString("sign");
        try {
            sign = URLEncoder.encode(sign, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        orderInfo += "&sign=\"" + sign + "\"&sign_type=\"RSA\"";
        return orderInfo;
    }

    @Override
    protected RequestParams buildParams(String payTypeId, Order order) {
        // Adds the game name as "body" on top of the common order parameters.
        RequestParams params = super.buildParams(payTypeId, order);
        params.put("body", RechargeSettings.getInstance().getGameName());
        return params;
    }

    @Override
    public boolean doPay() {
        // PayBase.doPay returns false, so the order request always proceeds here.
        if (super.doPay()) {
            return true;
        }

        final RequestParams params = buildParams(String.valueOf(payType), order);

        new OrderRequest<JSONObject>(activity, new DefaultPayRequest(params),
                new OrderRequest.OrderCallback<JSONObject>() {

                    @Override
                    public void onResult(boolean isSuccess, int code, String message,
                                         JSONObject response) {
                        if (isSuccess) {
                            // orderId must be set before saveOrder and before the Alipay task
                            // starts, since saving, removing and reporting all use it.
                            orderId = response.optString("order");
                            saveOrder();
                            startAlipay(response);
                        } else {
                            logOrderError(params, response, code);
                            // Server code 4002 goes straight to the FAILED result page; other
                            // failures only show a toast with the server message.
                            if (code == 4002) {
                                onPayResult(PayResult.FAILED);
                            } else {
                                showOrderError(message);
                            }
                        }
                    }
                }).requestWithMessage(getString("m4399_rec_on_processing"));

        // Returns true because payment continues asynchronously in the order callback.
        return true;
    }

    protected void startAlipay(JSONObject orderInfo) {
        String info = buildSignedParams(orderInfo);
        // PayTask.pay blocks, so it runs on a new thread and returns its result through mHandler.
        new Thread(new AlipayTask(info)).start();
    }


    public static class AlipayFactory implements PayFactory {
        @Override
        public PayBase create(FragmentActivity activity, int payType) {
            return new AlipayPay(activity, payType);
        }
    }

    /**
     * Run alipay in a background thread.
     */
    private class AlipayTask implements Runnable {
        /**
         * Stores the signed string in the outer signedParams field so parseResult can include it
         * in failure reports.
         */
        public AlipayTask(String info) {
            signedParams = info;
        }

        @Override
        public void run() {
            // 构造PayTask 对象
            PayTask alipay = new PayTask(activity);
            Logger.debug("Alipay SDK Version: " + alipay.getVersion());
            // 调用支付接口，获取支付结果
            String result = alipay.pay(signedParams, true);

            // 开始处理支付
            mHandler.obtainMessage(1, result).sendToTarget();
        }
    }
}
