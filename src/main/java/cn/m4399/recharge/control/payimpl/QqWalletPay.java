/*
 * Runs a QQ Wallet payment by sending the user to the QQ app. doPay first defers to PayBase, then
 * checks that some app handles the mqqapi scheme, then places the order through OrderRequest. On
 * success the order id is saved and launchQqWallet opens the server-supplied mqqapi URL inside the
 * com.tencent.mobileqq package, then shows the SMS timer two seconds later. Order failures are
 * logged and then either reported as PayResult.FAILED or shown as a communication error.
 */
package cn.m4399.recharge.control.payimpl;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import cn.m4399.operate.common.ToastUtils;
import cn.m4399.operate.support.EventReporter;
import cn.m4399.recharge.control.order.DefaultPayRequest;
import cn.m4399.recharge.control.validate.AmountRangeChecker;
import cn.m4399.recharge.core.OrderRequest;
import cn.m4399.recharge.model.PayResult;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.ResUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QQ Wallet pay via api.
 */
public class QqWalletPay extends PayBase {
    public QqWalletPay(FragmentActivity activity, int pid) {
        super(activity, pid);
        checker = new AmountRangeChecker();
    }

    private boolean isQqWalletInstalled() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "mqqapi://forward/url?src_type=web&style=default" +
                        "&=1&version=1" +
                        "&url_prefix" +
                        "=aHR0cHM6Ly9teXVuLnRlbnBheS5jb20vbXFxL3BheS9pbmRleC5zaHRtbD9zY2hlbWE9bTQzOTlzZGs6Ly9wb3JkZXI9MjAxNjA3MTIxOTQxMDczMzIzMzAwNyZhcHBfanVtcD0xJl93dj0xMDI3JnQ9MVYzZDY4OTZkZmQwN2M0YmMwNzA1ZDQ5OWVlYTU1ZDI="
        ));

        // resolveActivity returns null when no installed activity accepts the fixed mqqapi URI. So
        // the check passes for any app that registers that scheme, not only QQ.
        return intent.resolveActivity(activity.getPackageManager()) != null;

    }

    public static class QqWalletFactory implements PayFactory {
        @Override
        public PayBase create(FragmentActivity activity, int pid) {
            return new QqWalletPay(activity, pid);
        }
    }

    @Override
    public boolean doPay() {
        if (super.doPay()) {
            return true;
        }

        // Every path from here returns true. When no app handles the scheme, the method ends with
        // a toast and no PayResult.
        if (!isQqWalletInstalled()) {
            // No QQ installed in phone
            Toast.makeText(activity, ResUtils.getString("m4399_rec_qq_wallet_not_support"),
                    Toast.LENGTH_SHORT).show();
            return true;
        }

        final RequestParams params = buildParams(String.valueOf(payType), order);
        new OrderRequest<JSONObject>(activity, new DefaultPayRequest(params), new OrderRequest.OrderCallback<JSONObject>() {
            @Override
            public void onResult(boolean result, int code, String message, JSONObject data) {
                if (result) {
                    orderId = data.optString("order");
                    saveOrder();
                    launchQqWallet(data);

                } else {
                    // Log the failure.
                    logOrderError(params, data, code);

                    // Code 4002 ends the payment with PayResult.FAILED. Any other failure code
                    // leaves the payment open and shows the server communication error text.
                    if (code == 4002) {
                        onPayResult(PayResult.FAILED);
                    } else {
                        String msg = getString("m4399_rec_result_server_communication_error");
                        showOrderError(msg);
                    }
                }
            }
        }).requestWithMessage(getString("m4399_rec_on_processing"));

        return true;
    }

    protected void launchQqWallet(JSONObject data) {
        // A null reply, or a url without the mqqapi prefix, is treated as a server error, so only
        // that scheme is ever opened.
        if (data == null || !data.optString("url", "").startsWith("mqqapi")) {
            showOrderError(getString("m4399_rec_result_server_communication_error"));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.optString("url")));
        // Because the package is pinned, startActivity throws ActivityNotFoundException when QQ
        // itself is absent, even if another app passed the scheme check in isQqWalletInstalled.
        intent.setPackage("com.tencent.mobileqq");
        try {
            activity.startActivity(intent);

            // Posting on the main looper makes showSmsTimer run on the UI thread 2000 ms after QQ
            // is started.
            new Handler(activity.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    showSmsTimer();
                }
            }, 2000);
        } catch (Exception e) {
            // A launch failure is reported as event pay.third.qq.launch_app with the exception
            // text and any intent extras. A JSONException while building the report is only
            // printed, and the user still gets the not-supported toast.
            final JSONObject params = new JSONObject();
            try {
                Bundle ext = intent.getExtras();
                if (null != ext) {
                    params.put("params", ext.toString());
                }
                params.put("reason", e.toString());
                EventReporter.report("pay.third.qq.launch_app", params);
            } catch (JSONException je) {
                je.printStackTrace();
            }
            e.printStackTrace();
            ToastUtils.show(activity, ResUtils.getString("m4399_rec_qq_wallet_not_support"));
        }
    }
}
