/*
 * Runs an SMS payment that is confirmed with a captcha. startCaptchaPay goes through ChannelPay's
 * SEND_SMS permission check. Once the order is placed, onOrderReceived tells the ConfirmFragment
 * whether the captcha was requested. validateCaptcha posts the user's code and reports back
 * through notifyResult with code 4 (success), 5 (wrong captcha), 6 (network) or 7 (other failure),
 * and onCaptchaResult acts on those same codes. setCaptchaCallback has to be called before the
 * order reply or the validation arrives, since both use captchaCallback without a null check.
 */
package cn.m4399.recharge.control.payimpl.channels;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.payimpl.PayBase;
import cn.m4399.recharge.core.PayTypeLoader;
import cn.m4399.recharge.core.SdkContext;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callback.PageHost;
import cn.m4399.common.http.HttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.fragment.concrete.confirm.ConfirmFragment;
import cn.m4399.recharge.utils.common.Logger;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * The implement for the captcha-sms pay scheme: a captcha is requested by the order,
 * and the captcha inputted by the user is validated.
 */
public class CaptchaSmsPay extends ChannelPay {
    // Notifies the captcha state, and validate the captcha.
    private ConfirmFragment captchaCallback;
    /**
     * These codes are passed to ConfirmFragment.notifyResult. failCode is also the only failure
     * that onCaptchaResult turns into a PayResult.
     */
    private final int successCode = 4;
    private final int failCode = 7;

    public CaptchaSmsPay(FragmentActivity activity, int pid) {
        super(activity, pid);
    }

    public static class CaptchaSmsFactory implements PayFactory {
        @Override
        public PayBase create(FragmentActivity activity, int pid) {
            return createCaptchaSmsPay(activity, pid);
        }

        public CaptchaSmsPay createCaptchaSmsPay(FragmentActivity activity, int pid) {
            return new CaptchaSmsPay(activity, pid);
        }
    }

    @Override
    protected RequestParams buildParams(String payType, Order order) {
        RequestParams params = super.buildParams(payType, order);
        // Adds the phone number from SdkContext to the order parameters built by ChannelPay.
        params.put("phone", SdkContext.getPhone());
        return params;
    }

    /**
     * Bridge the dialog which inputs the captcha.
     * @param captchaCallback The confirm fragment.
     */
    public void setCaptchaCallback(ConfirmFragment captchaCallback) {
        this.captchaCallback = captchaCallback;
    }

    /**
     * Handles the result of the captcha validation.
     */
    public void onCaptchaResult(boolean ok, int code, String hint) {
        // Only success and failCode are handled here. Codes 5 and 6 produce no PayResult, so the
        // order stays open.
        if (ok) {
            showSmsTimer();
        } else if (code == failCode) {
            // The description joins the SMS hint prefix with this pay type's hint from
            // PayTypeLoader. The result uses code 6002 with the validation hint as its message.
            String desc = getString("m4399_rec_sms_hint_prefix") +
                    PayTypeLoader.getPayType(payType).info.hint;

            // The order was failed, raise error.
            onPayResult(new PayResult(payType, 6002, hint, orderId, desc));
        }
    }

    /**
     * Validate user's captcha.
     * @param code the captcha code which inputted by user.
     */
    public void validateCaptcha(String code) {
        HttpClient client = new HttpClient();
        RequestParams params = new RequestParams();
        // The request sends the order id stored by ChannelPay.doPay, so validation only makes
        // sense after the order request has succeeded.
        params.put("order", orderId);
        params.put("token", order.getToken());
        params.put("uid", order.getUid());
        params.put("game_union", RechargeSettings.getInstance().getGameUnion());
        params.put("code", code);

        Logger.debug("https://pay.example/sdk_pay_notify.php?ac=wocode" + "\norder=" + orderId);

        client.post("https://pay.example/sdk_pay_notify.php?ac=wocode", params, new JsonHttpResponseHandler() {

            // Both onFailure overloads, and a null JSON body in onSuccess, map to code 6 with the
            // network-error text.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable throwable) {
                Logger.debug("validateCaptcha, onFailure: [" + " statusCode=" + statusCode + ", response=" + responseString + "]");
                // Network failure
                captchaCallback.notifyResult(false, 6,
                        getString("m4399_rec_sms_validate_captcha_network_error"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject data) {
                Logger.debug("validateCaptcha, onFailure: [" + " statusCode=" + statusCode + ", response=" + data + "]");
                // Network failure
                captchaCallback.notifyResult(false, 6,
                        getString("m4399_rec_sms_validate_captcha_network_error"));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
                Logger.debug("validateCaptcha, onSuccess: [" + " statusCode=" + statusCode + ", response=" + data + "]");
                if (data == null) {
                    // Network failure
                    captchaCallback.notifyResult(false, 6,
                            getString("m4399_rec_sms_validate_captcha_network_error"));
                    return;
                }

                if (data.optString("stat", "").equals("success")) {
                    // Ok
                    captchaCallback.notifyResult(true, successCode,
                            getString("m4399_rec_sms_validate_captcha_success"));
                } else {
                    // Get error message and code
                    String hint = data.isNull("error_msg") ?
                            getString("m4399_rec_sms_validate_captcha_failed") :
                            data.optString("error_msg", "");
                    // Server code 110120 is reported as code 5 with the captcha-error tip instead
                    // of the server message. Every other failure uses failCode with the hint.
                    if (!data.isNull("code") && data.optInt("code", 0) == 110120) {
                        captchaCallback.notifyResult(false, 5,
                                getString("m4399_rec_sms_captcha_error_tip"));
                    } else {
                        // Need prompts the user for an error message.
                        captchaCallback.notifyResult(false, failCode, hint);
                    }
                }
            }
        });
    }

    public void startCaptchaPay(Order order, PageHost callback) {
        precheckIdcard(order, callback);
    }

    public Order getOrderInfo() {
        return order;
    }

    @Override
    protected void onOrderReceived(JSONObject data) {
        // A reply code of 200 shows the captcha-sent hint in the dialog. Any other code ends the
        // payment with 6002, including a missing code, which reads as 0.
        if (data.optInt("code", 0) == 200) {
            captchaCallback.showHint(true, getString("m4399_rec_sms_get_captcha_success"));
        } else {
            final String hint = getString("m4399_rec_sms_hint_prefix") +
                    PayTypeLoader.getPayType(payType).info.hint;
            onPayResult(new PayResult(payType, 6002,
                    getString("m4399_rec_sms_get_captcha_failed"), orderId, hint));
        }
    }

}
