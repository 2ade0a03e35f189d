/*
 * Shared flow for one payment channel. precheckIdcard posts an identity check, and an "ok" status
 * leads to startPay, which stores the order and page host, runs checkPrecondition (disabled pay
 * type, then the channel's OrderChecker), consumes any coupon and then calls doPay, which
 * subclasses override to place and launch the order. Subclasses record the server order id in
 * orderId, which saveOrder, removeOrder, showSmsTimer and onPayResult all key on. onPayResult ends
 * the flow: it updates the stored order status, shows the result page, runs onResultShown, reports
 * the coupon state and posts the outcome to the global recharge callback on the main thread.
 */
package cn.m4399.recharge.control.payimpl;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.common.ActionResult;
import cn.m4399.common.ResultCallback;
import cn.m4399.common.dialog.ActionDialog;
import cn.m4399.operate.common.ToastUtils;
import cn.m4399.operate.support.EventReporter;
import cn.m4399.operate.ui.activity.CommonActivity;
import cn.m4399.operate.ui.widget.CommonAlertDialog;
import cn.m4399.recharge.RechargeManager;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.validate.OrderChecker;
import cn.m4399.recharge.core.PayStatistics;
import cn.m4399.recharge.core.PayTypeLoader;
import cn.m4399.recharge.core.SdkContext;
import cn.m4399.recharge.core.storage.OrderStore;
import cn.m4399.recharge.model.CouponModel;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.OrderRecord;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.PayType;
import cn.m4399.recharge.model.callback.PageHost;
import cn.m4399.recharge.model.callback.ResultListener;
import cn.m4399.common.http.HttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.fragment.other.PayResultFragment;
import cn.m4399.recharge.ui.fragment.other.SmsTimerFragment;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.ui.widget.ToastHelper;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResUtils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PayBase {
    /**
     * Internal result states sent with the coupon report; toResultCode maps external result codes
     * onto them.
     */
    protected final int RESULT_SUCCESS = 0;
    protected final int RESULT_PROCESSING = 1;
    protected final int RESULT_CANCEL = 2;
    protected final int RESULT_FAIL = 3;

    /**
     * Set by startPay; doPay, onPayResult and showSmsTimer read order and host, so startPay must
     * run first.
     */
    protected Order order;
    protected PayType payInfo;

    protected FragmentActivity activity;
    protected PageHost host;
    protected int payType;
    /**
     * Assigned by subclasses in their constructors, as AlipayPay does with AmountRangeChecker,
     * before checkOrder calls it.
     */
    protected OrderChecker checker;
    /**
     * Server order id, set by a subclass after a successful order request; the local order store
     * is keyed on it.
     */
    protected String orderId;

    /**
     * Status values of the identity-check response; handleStatus tests only STAT_OK and
     * STAT_IDCARD_NONE, and any other status shows its message in a closable dialog.
     */
    private final String STAT_OK = "ok";
    private final String STAT_IDCARD_LESS_8 = "idcard_less_8";
    private final String STAT_IDCARD_LESS_8_MONEY = "idcard_less_8_money";
    private final String STAT_IDCARD_LESS_18 = "idcard_less_18";
    private final String STAT_IDCARD_LESS_18_MONEY = "idcard_less_18_money";
    private final String STAT_IDCARD_MORE_18 = "idcard_more_18";
    private final String STAT_IDCARD_MORE_18_MONEY = "idcard_more_18_money";
    private final String STAT_IDCARD_NONE = "idcard_none";

    /**
     * Progress dialog for the identity check, created in onStart and dismissed in onFinish.
     */
    private FtnnProgressDialog progressDialog;

    public PayBase(FragmentActivity activity, int payType) {
        this.activity = activity;
        this.payType = payType;
        // Looked up once per instance; checkPrecondition reads its disabled flag and message.
        this.payInfo = PayTypeLoader.getPayType(payType);
    }

    /**
     * Convert extra payment result code to internal.
     *
     * @param payResultState code for payment result
     * @return internal value.
     */
    private int toResultCode(int payResultState) {
        // Example: 9000 gives RESULT_SUCCESS, 9001 and 9002 give RESULT_FAIL, 6001 gives
        // RESULT_CANCEL, and any other code, such as 8000 or 7020, gives RESULT_PROCESSING.
        switch (payResultState) {
            case 9000:
                return RESULT_SUCCESS;
            case 9001:
            case 9002:
                return RESULT_FAIL;
            case 6001:
                return RESULT_CANCEL;
            default:
                return RESULT_PROCESSING;
        }
    }

    private void notifyResult(final PayResult result) {
        // Posted to the main looper so the global callback runs on the UI thread whichever thread
        // produced the result.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // The callback's success flag is true for both paid and processing results; the
                // raw code and message go along unchanged.
                boolean isPaid = result.isPaid() || result.isProcessing();
                RechargeManager.callback.onPayResult(isPaid, result.getCode(), result.getMessage());
            }
        });
    }

    private void startPay(Order order, PageHost host) {
        this.order = order;
        this.host = host;
        // Stops when checkPrecondition returns true; the disabled-type dialog or the checker
        // supplies any message shown.
        if (checkPrecondition()) {
            return;
        }

        final CouponModel couponModel = this.order.getCouponModel();

        // With a coupon, the coupon is consumed first and doPay runs only if that succeeds; a
        // failure shows a toast and no order is placed.
        if (this.order.getCoupon() != null) {
            final FtnnProgressDialog progress = FtnnProgressDialog.showWithMessage(activity,
                    ResUtils.getString("m4399_rec_coupon_consuming_message"));
            couponModel.consume(this.order, new ResultCallback() {

                @Override
                public void onResult(ActionResult result) {
                    if (result.isSuccess()) {
                        doPay();
                    } else {
                        Toast.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    // Dismissed in both branches, after doPay returns or the toast is shown.
                    progress.dismiss();
                }
            });
        } else {
            doPay();
        }
    }

    /**
     * Get the string resource of the key.
     *
     * @return The string.
     */
    public static String getString(String key) {
        return ResUtils.getString(key);
    }

    /**
     * @description 获取ID引用
     */
    public static int getResId(String name) {
        return getResourceId(name, "id");
    }

    /**
     * Passes the result to PayResultFragment as a parcelable under "pay_result" and shows it
     * through the page host for this pay type.
     */
    private void showResult(PayResult result) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("pay_result", result);
        PayResultFragment payResult = new PayResultFragment();
        payResult.setArguments(bundle);

        host.show(payResult, payType);
    }

    /**
     * @description 获取资源引用
     */
    public static int getResourceId(String name, String defType) {
        return ResUtils.getResourceId(name, defType);
    }

    /**
     * Build parameter for order request.Collection for common parameters in
     * ordering.
     *
     * @param payTypeId The channel of paying
     * @param order     The order params
     * @return Parameters for requesting order.
     */
    protected RequestParams buildParams(String payTypeId, Order order) {
        // Subclasses add channel fields by overriding this and calling it first, as AlipayPay does
        // for "body".
        RequestParams params = new RequestParams();
        params.put("pay_type", payTypeId);
        params.put("uid", order.getUid());
        params.put("uname", order.getUsername());
        params.put("token", order.getToken());
        params.put("server", order.getServerId());
        params.put("game_union", RechargeSettings.getInstance().getGameUnion());
        params.put("game_name", RechargeSettings.getInstance().getGameName());
        params.put("mark", order.getMark());
        params.put("pay_money", order.getMoney());
        params.put("jelock", "1");

        // All spaces are removed from the subject, e.g. "100 Gold  Coins" becomes "100 GoldCoins"
        // after the first replace and "100GoldCoins" after the second.
        params.put("subject", order.getSubject().replace("  ", "").replace(" ", ""));
        // The signature is computed from the same payTypeId that is sent as pay_type.
        params.put("sdk_sign", order.encode(payTypeId));

        params.put("phone", SdkContext.getPhone());
        params.put("device", SdkContext.getInstance().getDeviceInfo());

        return params;
    }

    /**
     * Handle the payment result: update the stored order, show the result page
     * and notify the callback.
     */
    public void onPayResult(PayResult result) {
        PayStatistics.setPaying(true); // 标识当前正在支付
        // recordPayment reports statistics only for paid or processing results.
        recordPayment(result);
        int resultCode = result.getCode();
        // 9000 sets the stored order status to 1, 9001 and 9002 leave it unchanged, and any other
        // code sets it to 2; e.g. a 6001 cancel sets 2.
        if (resultCode == 9000) {
            OrderStore.getInstance().updateStatus(orderId, 1);
        } else if (resultCode == 9001 || resultCode == 9002) {
            // 9001 and 9002 is a payment UNKNOWN result.
        } else {
            OrderStore.getInstance().updateStatus(orderId, 2);
        }

        // The result page is shown before onResultShown and the callback, so subclass cleanup runs
        // with the page already up.
        showResult(result);

        onResultShown();

        // Convert extra payment result code to internal.
        int state = toResultCode(result.getCode());
        // The coupon report gets the internal state, e.g. 9000 reports RESULT_SUCCESS and 6001
        // reports RESULT_CANCEL.
        if (order.getCoupon() != null) {
            // Report the internal result state for the coupon.
            order.getCouponModel().report(order, state);
        }

        // The global callback is notified last, after the page and the coupon report, and
        // asynchronously on the main thread.
        notifyResult(result);
    }

    /**
     * 检查用户身份是否通过
     *
     * @param order order
     */
    public void precheckIdcard(final Order order, PageHost host) {
        // The check sends only the user, token, game union and amount; the "stat" field of the
        // reply decides whether payment starts.
        RequestParams params = new RequestParams();
        params.put("uid", order.getUid());
        params.put("uname", order.getUsername());
        params.put("token", order.getToken());
        params.put("game_union", RechargeSettings.getInstance().getGameUnion());
        params.put("pay_money", order.getMoney());

        // A progress dialog covers the request from onStart to onFinish; both failure overloads
        // and a successful reply with no JSON body report a "pay.precheck" event and show a toast,
        // and none of them starts payment.
        new HttpClient().post("https://pay.sdk.example/sdk_pay_notify.php?ac=check_idcard",
                params, new JsonHttpResponseHandler() {
                    /**
                     * Show tips when network error in the page of checking Idcard.
                     */
                    private void showNetworkError() {
                        ToastUtils.show(activity,
                                getString("m4399_rec_validate_failure_check_net"));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);

                        // The report holds the posted params and a second RequestParams whose
                        // string form lists the status code and, when present, the throwable.
                        JSONObject header = new JSONObject();
                        try {
                            header.put("params", params.toString());

                            RequestParams response = new RequestParams();
                            response.put("statusCode", statusCode);
                            if (throwable != null) {
                                response.put("throwable", throwable.toString());
                            }
                            header.put("response", response.toString());

                            EventReporter.report("pay.precheck", header);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Logger.debug("validateUrl, onFailure: [ statusCode=" + statusCode
                                + ", responseString=" + responseString + "]");
                        showNetworkError();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          JSONObject errorResponse) {
                        // This overload receives a JSON error body, so errorResponse is added to
                        // the report when present.
                        super.onFailure(statusCode, headers, throwable, errorResponse);

                        JSONObject header = new JSONObject();
                        try {
                            header.put("params", params.toString());

                            RequestParams response = new RequestParams();
                            response.put("statusCode", statusCode);
                            if (errorResponse != null) {
                                response.put("errorResponse", errorResponse.toString());
                            }
                            if (throwable != null) {
                                response.put("throwable", throwable.toString());
                            }
                            header.put("response", response.toString());

                            EventReporter.report("pay.precheck", header);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Logger.debug("validateUrl, onFailure: [ statusCode=" + statusCode
                                + ", errorResponse=" + errorResponse + "]");
                        showNetworkError();
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();

                        // The null check keeps onFinish from failing if no dialog was created.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onStart() {
                        super.onStart();

                        // Kept in a field so onFinish, a separate callback, can dismiss it.
                        progressDialog = FtnnProgressDialog.showWithMessage(activity,
                                ResUtils.getString("m4399_rec_on_processing"));
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        Logger.debug("validateUrl, onSuccess: [ statusCode=" + statusCode
                                + ", response=" + response + "]");

                        // A successful reply with no JSON body is treated like a network failure:
                        // it is reported and a toast is shown.
                        if (response != null) {
                            handleStatus(response);
                        } else {
                            JSONObject header = new JSONObject();
                            try {
                                header.put("params", params.toString());

                                RequestParams errorParams = new RequestParams();
                                errorParams.put("statusCode", statusCode);
                                header.put("response", errorParams.toString());

                                EventReporter.report("pay.precheck", header);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            ToastUtils.show(activity,
                                    getString("m4399_rec_validate_failure_neterror"));
                        }
                    }

                    private void handleStatus(JSONObject response) {
                        // A missing "stat" gives an empty string, which matches neither known
                        // status and falls through to the generic dialog.
                        String status = response.optString("stat");
                        String content = response.optString("msg");

                        // Only "ok" goes on to startPay, with the order and host passed to
                        // precheckIdcard.
                        if (STAT_OK.equals(status)) {
                            startPay(order, host);
                        } else {
                            CommonAlertDialog.Builder builder;
                            // This status offers to open CommonActivity with fragment_type 1 and
                            // the is_ban_close and show_cancel flags set.
                            if (STAT_IDCARD_NONE.equals(status)) {
                                builder = new CommonAlertDialog.Builder(activity);
                                builder.setTitle(content)
                                        .setCancelButton(getString("m4399_rec_cancel"),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int which) {
                                                        dialogInterface.dismiss();
                                                    }
                                                })
                                        .setSureButton(ResUtils.getString("m4399_ope_bind_sure"),
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int which) {
                                                        Intent intent = new Intent(activity, CommonActivity.class);
                                                        Bundle bundle = new Bundle();
                                                        bundle.putInt("fragment_type", 1);
                                                        bundle.putBoolean("is_ban_close", true);
                                                        bundle.putBoolean("show_cancel", true);

                                                        intent.putExtras(bundle);
                                                        activity.startActivity(intent);

                                                        dialogInterface.dismiss();
                                                    }
                                                }
                                        );
                            } else {
                                // Any other status, such as the idcard_less_* values, shows the
                                // server message with only a close button, and the dialog can be
                                // cancelled.
                                builder = new CommonAlertDialog.Builder(activity);
                                builder.setTitle(content)
                                        .setCancelButton(getString("m4399_rec_ins_close"),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int which) {
                                                        dialogInterface.dismiss();
                                                    }
                                                })
                                        .setCancelable(true);
                            }

                            builder.create().show();
                        }
                    }
                });
    }

    /**
     * Report an error of the order request.
     *
     * @param paramsForOrder Parameters for post
     * @param statusCode     The http status code for order request
     * @param orderErrorInfo The error information of order
     */
    public void logOrderError(RequestParams paramsForOrder, JSONObject orderErrorInfo, int statusCode) {
        // The error body comes before the status code in the arguments; a JSON failure only prints
        // the stack trace, and nothing is reported.
        JSONObject header = new JSONObject();
        try {
            header.put("params", paramsForOrder.toString());

            RequestParams response = new RequestParams();
            response.put("statusCode", statusCode);
            if (orderErrorInfo != null) {
                response.put("errorResponse", orderErrorInfo.toString());
            }
            header.put("response", response.toString());

            EventReporter.report("pay.order", header);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * show instruction where how to pay.
     *
     * @param content the instruction
     */
    protected void showInstruction(String content) {
        // The title format receives the channel name string as its single argument.
        String title = String.format(getString("m4399_rec_mt_title"),
                getString("m4399_rec_mt_channel"));

        // Inflated without a parent; the instruction text is set as parsed HTML only if that view
        // is found.
        ViewGroup instruction = (ViewGroup) LayoutInflater
                .from(activity)
                .inflate(ResUtils.getLayoutId("m4399_rec_dialog_instruction"),
                        null);

        TextView instructionContent = (TextView) instruction
                .findViewById(getResId("instruction"));
        if (instructionContent != null) {
            instructionContent.setText(StringUtils.parseHtml(content));
        }

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        };

        ActionDialog.ActionDialogBuilder builder = new ActionDialog.ActionDialogBuilder(activity);
        builder.setContentView(instruction)
                .setTitle(title)
                .setNegativeButton(getString("m4399_rec_call_cancel"), listener);
        builder.create().show();
    }

    /**
     * Show a warning message of order error. Order error means some errors
     * happened on server when making a pre-order.
     *
     * @param message Detail error message String
     */
    public void showOrderError(String message) {
        String title = getString("m4399_rec_result_order_error");
        // Example: with message "timeout" the toast reads the title followed by "（timeout）" in
        // full-width parentheses; a null or empty message shows only the title.
        String error = !StringUtils.isEmpty(message) ? title + "（" + String.format("%1$s", message) + "）"
                : title;
        ToastHelper.show(activity, error, 2000);
    }

    /**
     * Log the event of paying.
     *
     * @param payResult pay result
     */
    public void recordPayment(PayResult payResult) {
        // Both paid and processing results are reported, with the result id first.
        if (payResult.isPaid() || payResult.isProcessing()) {
            PayStatistics.reportPaid(payResult.getId());
            PayStatistics.reportPayment();
        }
    }

    /**
     * Run payment.Implements the payment process in this method when overwrite
     * it.
     *
     * @return True means can not go on paying, false means go on paying.
     */
    protected boolean doPay() {
        // The base places no order, so a subclass that calls super.doPay() goes on with its own
        // ordering.
        return false;
    }

    /**
     * Check the order with the checker of this pay type.
     *
     * @return True means the order passed the check.
     */
    protected boolean checkOrder() {
        // The checker shows its own error message when it returns false.
        return checker.check(activity, order, payType);
    }

    /**
     * Run all payment preconditions one by one, and will stop the payment
     * process if encounter any problem.
     *
     * @return True means can not go ont paying, false means go on paying.
     */
    protected boolean checkPrecondition() {
        // A disabled pay type shows its message in an instruction dialog and stops before the
        // order check.
        if (payInfo.isDisabled()) {
            showInstruction(payInfo.info.message);
            return true;
        }
        // Inverts the checker's result because this method returns true to stop.
        return !checkOrder();
    }

    /**
     * save order to local store
     */
    protected void saveOrder() {
        // Needs orderId set first; the record pairs the order with the pay type id and server
        // order id.
        OrderRecord orderRecord = order.createRecord(String.valueOf(payType), orderId);
        OrderStore.getInstance().insert(orderRecord);
    }

    /**
     * remove the order from local store
     */
    protected void removeOrder() {
        OrderStore.getInstance().removeOrder(orderId);
    }

    /**
     * Show the sms-timer page for the current order.
     */
    public void showSmsTimer() {
        Bundle bundle = new Bundle();
        // The timer page gets the order id under "porder" and passes its result back into
        // onPayResult, which ends the flow the same way as a direct result.
        bundle.putString("porder", orderId);
        SmsTimerFragment smsTimerFragment = new SmsTimerFragment();
        smsTimerFragment.setArguments(bundle);
        smsTimerFragment.setResultListener(new ResultListener() {
            @Override
            public void onResult(PayResult result) {
                PayBase.this.onPayResult(result);
            }
        });

        host.push(smsTimerFragment, payType);
    }

    /**
     * Do some extra work after the result is shown. Subclasses may override it.
     */
    public void onResultShown() {
    }

    public String getResultText(int resultCode) {
        return PayResult.describe(resultCode);
    }

    /**
     * Creates the PayBase subclass for an activity and pay type id; AlipayFactory is one
     * implementation.
     */
    public interface PayFactory {
        PayBase create(FragmentActivity activity, int payType);
    }
}
