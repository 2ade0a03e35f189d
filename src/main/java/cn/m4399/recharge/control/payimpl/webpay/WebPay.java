/*
 * doPay builds the order params and posts them with a progress message. On success it stores the
 * returned order id, saves the order, opens the returned url with ACTION_VIEW and starts the
 * timer. buildParams adds the card fields only when the order carries a serial. Subclasses reuse
 * this whole flow and change only the checker.
 */
package cn.m4399.recharge.control.payimpl.webpay;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.control.order.DefaultPayRequest;
import cn.m4399.recharge.control.payimpl.PayBase;
import cn.m4399.recharge.control.validate.SerialChecker;
import cn.m4399.recharge.core.OrderRequest;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * Pays on the pay server's web page: the order gives the page's url, the browser opens it, and the
 * status page waits for the result. The card pays (160-163, 222) send the card's serial and
 * password with the order.
 */
public class WebPay extends PayBase {
    public WebPay(FragmentActivity activity, int payType) {
        super(activity, payType);
        // SerialChecker is the default. The amount-range subclasses overwrite it after this
        // constructor returns.
        checker = new SerialChecker();
    }

    @Override
    protected RequestParams buildParams(String payTypeId, Order order) {
        RequestParams params = super.buildParams(payTypeId, order);
        // Only the serial is tested. When it is present, the password goes along as it is.
        if (order.getSerial() != null) {
            params.put("card_no", order.getSerial());
            params.put("card_pwd", order.getPassword());
        }
        return params;
    }

    @Override
    protected boolean doPay() {
        final RequestParams params = buildParams(String.valueOf(payType), order);
        new OrderRequest<JSONObject>(activity, new DefaultPayRequest(params),
                new OrderRequest.OrderCallback<JSONObject>() {
                    @Override
                    public void onResult(boolean ok, int code, String message, JSONObject data) {
                        if (ok) {
                            // optString gives an empty string when the "order" field is missing.
                            // The id is set before the order is saved and the page is opened.
                            orderId = data.optString("order");
                            saveOrder();
                            // A missing "url" field parses to an empty Uri. If no activity can
                            // handle the intent, startActivity throws ActivityNotFoundException.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.optString("url"))));
                            showSmsTimer();
                        } else {
                            logOrderError(params, data, code);
                            // The params and response are logged first in both cases. Code 4002
                            // ends the payment as FAILED straight away, and every other error
                            // shows the server's message and leaves the user on the page.
                            if (code == 4002) {
                                onPayResult(PayResult.FAILED);
                            } else {
                                showOrderError(message);
                            }
                        }
                    }
                }).requestWithMessage(getString("m4399_rec_on_processing"));
        // Returns true whatever the order result, because the result is handled only in the
        // callback.
        return true;
    }

    public static class WebPayFactory implements PayFactory {
        @Override
        public PayBase create(FragmentActivity activity, int payType) {
            return new WebPay(activity, payType);
        }
    }
}
