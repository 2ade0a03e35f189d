/*
 * Base for payments that go through a third-party channel after the server creates the order.
 * precheckIdcard first asks for the SEND_SMS permission, and only once it is granted runs
 * PayBase's precheck. doPay places the order through OrderRequest; on success it stores and saves
 * the order id, then hands the reply to the subclass hook onOrderReceived.
 */
package cn.m4399.recharge.control.payimpl.channels;

import android.Manifest;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import cn.m4399.common.permission.PermissionCallback;
import cn.m4399.common.permission.PermissionManager;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.recharge.control.order.DefaultPayRequest;
import cn.m4399.recharge.control.payimpl.PayBase;
import cn.m4399.recharge.control.validate.SerialChecker;
import cn.m4399.recharge.core.OrderRequest;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callback.PageHost;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.ResUtils;

import org.json.JSONObject;

/**
 * The base implement for payment via the interfaces provided by 3rd party.
 */
public abstract class ChannelPay extends PayBase {

    public ChannelPay(FragmentActivity activity, int pid) {
        super(activity, pid);
        // Uses SerialChecker, where QqWalletPay and YoubiExchangePay use AmountRangeChecker.
        checker = new SerialChecker();
    }

    @Override
    public void precheckIdcard(final Order order, final PageHost callback) {
        PermissionManager permissionManager = SdkCore.getInstance().getPermissionManager();
        // The permission request uses the SDK's current activity from SdkCore, not this pay's
        // activity field.
        final Context context = SdkCore.getInstance().getActivity();
        permissionManager.request(context, new PermissionCallback() {
            @Override
            public void onGranted() {
                ChannelPay.super.precheckIdcard(order, callback);
            }

            @Override
            public void onRationaleRequired() {
                // On rationale or denial only a toast is shown and the base precheck never runs,
                // so the payment does not go on.
                Toast.makeText(context, ResUtils.getString("m4399_rationale_sms_pay"), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onDenied() {
                Toast.makeText(context, ResUtils.getString("m4399_rationale_sms_pay"), Toast.LENGTH_SHORT).show();
            }
        }, ResUtils.getString("m4399_rationale_sms_permission"), Manifest.permission.SEND_SMS);
    }

    @Override
    protected boolean doPay() {
        if (super.doPay()) {
            return true;
        }

        final RequestParams params = buildParams(String.valueOf(payType), order);
        new OrderRequest<JSONObject>(activity, new DefaultPayRequest(params),
                new OrderRequest.OrderCallback<JSONObject>() {
                    @Override
                    public void onResult(boolean ok, int code, String message, JSONObject data) {
                        if (ok) {
                            // orderId is stored and saved before onOrderReceived runs, so
                            // subclasses can use it. For example, HPayPay passes it to
                            // HPaySdkAPI.startHPaySdk.
                            orderId = data.optString("order");
                            saveOrder();
                            onOrderReceived(data);
                        } else {
                            // Log the failure.
                            logOrderError(params, data, code);

                            // Code 4002 ends with PayResult.FAILED. Any other code shows the
                            // request's message.
                            if (code == 4002) {
                                // The order was failed, raise error.
                                onPayResult(PayResult.FAILED);
                            } else {
                                showOrderError(message);
                            }
                        }
                    }
                }).requestWithMessage(getString("m4399_rec_on_processing"));

        return true;
    }

    @Override
    protected boolean checkOrder() {
        // Always passes, replacing PayBase's checkOrder for every channel pay.
        return true;
    }

    protected abstract void onOrderReceived(JSONObject data);

}
