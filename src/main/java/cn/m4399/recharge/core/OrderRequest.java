/*
 * Sends an order request built from a BasePayRequest, reads the JSON reply and reports the outcome
 * to both the params provider and an OrderCallback. requestWithMessage or requestWithMode stores
 * the progress text and mode bits, then doRequest posts to the provider's URL, and
 * handleOrderResponse branches on the reply's "stat" field. When the server answers
 * "request_unusual" and captcha mode is allowed, a captcha dialog is shown, its image fetched and
 * the typed code checked. The image fetch and the code check share one PersistentCookieStore, and
 * a passed check dismisses the dialog and runs doRequest again. Failures pass a numeric code and a
 * message to the callback with null data.
 */
package cn.m4399.recharge.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import cn.m4399.recharge.control.order.BasePayRequest;
import cn.m4399.common.http.HttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnIDCodeDialog;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.ui.widget.ToastHelper;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResUtils;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Type is the object the provider's parseResponse builds from a successful reply, which the
 * callback then receives as data.
 */
public class OrderRequest<Type> {

    /**
     * Has no initializer, so it starts at Java's default 0; handleOrderResponse sends it as the
     * code on success.
     */
    public static int RESULT_SUCCESS;
    // 模式位：不弹出验证码
    public static int MODE_NO_CAPTCHA = 4;
    /**
     * Bit value 1; neither isSilent nor isNoCaptchaMode tests this bit, so a mode of 1 shows the
     * progress dialog and allows the captcha.
     */
    public static int MODE_NORMAL = 1;
    // 模式位：不显示进度框
    public static int MODE_SILENT = 2;
    private Context mContext;
    /**
     * Shared by refreshCaptcha and checkCaptcha, so the code check is posted with the cookies the
     * image fetch received.
     */
    private com.loopj.android.http.PersistentCookieStore cookieStore;
    private FtnnProgressDialog progressDialog;
    /**
     * Created on the first captcha prompt and reused on later prompts; the captcha callbacks
     * dereference it.
     */
    private FtnnIDCodeDialog captchaDialog;
    private String progressMessage;
    /**
     * Bit set built from the MODE_* values; requestWithMessage does not touch it, so it keeps any
     * value an earlier requestWithMode set, and 0 means not silent with captcha allowed.
     */
    private int mode;

    /**
     * Supplies the URL and params, parses a successful reply, and is told each result that goes
     * through notifyResult.
     */
    private BasePayRequest<Type> paramsProvider;
    private OrderCallback<Type> callback;

    public OrderRequest(Context context, BasePayRequest<Type> paramsProvider, OrderCallback<Type> callback) {
        mContext = context;
        this.paramsProvider = paramsProvider;
        this.callback = callback;

        cookieStore = new PersistentCookieStore(mContext);
    }

    /**
     * Example: mode 6 (2|4) gives 6&2 = 2, so the request is silent; mode 1 gives 1&2 = 0, so it
     * is not.
     */
    private boolean isSilent(int mode) {
        return (mode & MODE_SILENT) == MODE_SILENT;
    }

    /**
     * Example: mode 6 gives 6&4 = 4, so a "request_unusual" reply fails with 3009 instead of
     * opening the dialog.
     */
    private boolean isNoCaptchaMode(int mode) {
        return (mode & MODE_NO_CAPTCHA) == MODE_NO_CAPTCHA;
    }

    /**
     * Posts the typed code together with the provider's order params; a "success" stat dismisses
     * the dialog and resubmits the order, any other stat shows the dialog's error message, and a
     * network error or a null body only shows a toast.
     */
    private void checkCaptcha(String code) {
        HttpClient client = new HttpClient();
        RequestParams params = paramsProvider.getParams();
        params.put("captcha", code);

        Logger.debug("checkIdCode params: " + params);
        // Set before posting so this request carries the session cookies from the captcha image
        // fetch.
        client.setCookieStore(cookieStore);

        client.post("https://pay.payments.example/sdk_pay_notify.php?ac=checkcap", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // Neither failure path notifies the callback, so the dialog stays open for another
                // try.
                showToast(getResString("m4399_rec_id_fail_no_network"));
                Logger.debug("checkIdCode, onFailure: [ statusCode=" + statusCode + ", responseString=" + responseString + "]");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                showToast(getResString("m4399_rec_id_fail_no_network"));
                Logger.debug("checkIdCode, onFailure: [ statusCode=" + statusCode + ", errorResponse=" + errorResponse + "]");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                Logger.debug("checkIdCode, onSuccess: [ statusCode=" + statusCode + ", errorResponse=" + response + "]");
                // A null body is handled the same way as a network failure.
                if (response != null) {
                    if (response.optString("stat").equals("success")) {
                        onCaptchaPassed();
                    } else {
                        onCaptchaFailed();
                    }
                } else {
                    showToast(getResString("m4399_rec_id_fail_no_network"));
                }
            }
        });
    }

	private void showToast(String msg) {
        ToastHelper.show(mContext, msg, 2000);
	}

    /**
     * 回调，通知结果
     *
     * @param isSuccess 是否成功
     * @param code      返回码
     * @param msg       描述
     */
    private void notifyResult(boolean isSuccess, int code, String msg) {
        // The provider gets only the success flag and the code; the callback also gets the
        // message, and data is always null on this path.
        paramsProvider.onResult(isSuccess, code);
        callback.onResult(isSuccess, code, msg, null);
    }

    private void showCaptchaDialog() {
        // Without a context no dialog is built, and nothing is reported to the callback for this
        // order.
        if (mContext == null) {
            return;
        }
        // The same dialog is reused across prompts, and its listeners are assigned again on every
        // call.
        if (captchaDialog == null) {
            captchaDialog = new FtnnIDCodeDialog(mContext);
        }
        captchaDialog.setCodeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the image clears the typed text and loads a fresh image.
                captchaDialog.clearInput();
                refreshCaptcha();
            }
        });
        captchaDialog.setOkListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // OK sends the current input; the dialog stays open until the server approves the
                // code.
                checkCaptcha(captchaDialog.getInputCode());
            }
        });
        captchaDialog.show();
        // The image is requested after show(), so the dialog is already visible while the image
        // loads.
        refreshCaptcha();
    }

    private void refreshCaptcha() {
        HttpClient client = new HttpClient();
        client.setCookieStore(cookieStore);

        // The binary handler accepts only these content types; a response of any other type goes
        // to onFailure.
        String[] allowedTypes = new String[]{"image/png", "image/jpeg"};
        client.post("https://pay.payments.example/sdk_pay_notify.php?ac=captcha", new BinaryHttpResponseHandler(allowedTypes) {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                showToast(getResString("m4399_rec_id_refresh_no_network"));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                Bitmap bitmap = null;
                // A null body, or bytes that do not decode, leave bitmap null, and that null is
                // still passed to the dialog.
                if (binaryData != null) {
                    bitmap = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
                }
                if (captchaDialog != null) {
                    captchaDialog.setCodeImage(bitmap);
                    // A new image hides any error message left from an earlier wrong code.
                    captchaDialog.setMessageVisibility(View.INVISIBLE);
                }
            }
        });
    }

    private void onCaptchaPassed() {
        // Dismisses first, then resubmits the original order with the stored mode and progress
        // message.
        captchaDialog.dismiss();
        doRequest();
    }

    private void onCaptchaFailed() {
        // Shows the error message and keeps the dialog open for a new attempt.
        captchaDialog.setMessageVisibility(View.VISIBLE);
    }

    private String getResString(String key) {
        return ResUtils.getString(key);
    }

    /**
     * Branches on stat: "success" sends the parsed data to the callback only, so the provider's
     * onResult is not called. "error" and any unlisted stat give 3009. "request_unusual" opens the
     * captcha unless the no-captcha bit is set, in which case it gives 3009. "mark_repeat" gives
     * 4002.
     */
    private void handleOrderResponse(JSONObject response) {
        String stat = response.optString("stat");
        if ("success".equals(stat)) {
            // 下单成功
            callback.onResult(true, RESULT_SUCCESS, null, paramsProvider.parseResponse(response));
        } else {
            // 下单失败
            String msg = (response.isNull("msg") ? "" : response.optString("msg", ""))
                    + (response.isNull("error_msg") ? "" : response.optString("error_msg", ""));
            // msg joins "msg" and "error_msg", and each part is left out when it is missing or
            // JSON null; e.g. msg "a" with no error_msg gives "a".
            Logger.warn("onRequestSuccess, but order error: " + msg);
            if ("error".equals(stat)) {
                notifyResult(false, 3009, msg);
            } else if ("request_unusual".equals(stat)) {
                if (!isNoCaptchaMode(mode)) {
                    showCaptchaDialog();
                } else {
                    notifyResult(false, 3009, msg);
                }
            } else if ("mark_repeat".equals(stat)) {
                notifyResult(false, 4002, msg);
            } else {
                notifyResult(false, 3009, msg);
            }
        }
    }

    /**
     * 向服务器发送请求
     *
     * @param msg 用户提示
     */
    public void requestWithMessage(String msg) {
        // Keeps whatever mode an earlier requestWithMode stored.
        progressMessage = msg;
        doRequest();
    }

    /**
     * 向服务器发送请求
     *
     * @param mode 模式
     * @param msg  用户提示
     */
    public void requestWithMode(int mode, String msg) {
        progressMessage = msg;
        // The mode is kept in a field, so captcha resubmits and later requestWithMessage calls
        // reuse it.
        this.mode = mode;
        doRequest();
    }

    /**
     * 执行网络请求操作
     */
    protected void doRequest() {
        // Unlike the two captcha requests, this client is given no cookie store here.
        HttpClient client = new HttpClient();
        // getParams is called twice, once for the log and once for the post.
        Logger.debug("requestImpl params: { %s; %s }", paramsProvider.getUrl(), paramsProvider.getParams().toString());
        client.post(paramsProvider.getUrl(), paramsProvider.getParams(), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

                Logger.debug("requestImp, onFailure: [ statusCode=" + statusCode + ", responseString=" + responseString + "]");
                // A transport failure or a non-JSON body reports 3002 with the no-network text.
                notifyResult(false, 3002, ResUtils.getString("m4399_rec_result_no_network"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                Logger.debug("requestImp, onFailure: [ statusCode=" + statusCode + ", errorResponse=" + errorResponse + "]");
                notifyResult(false, 3002, ResUtils.getString("m4399_rec_result_no_network"));
            }

            @Override
            public void onFinish() {
                super.onFinish();

                // Reads the current mode field, and dismisses the dialog only if one was shown.
                if (!isSilent(mode)) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }

            @Override
            public void onStart() {
                super.onStart();

                if (!isSilent(mode)) {
                    // Each non-silent request replaces the field with a new dialog, and onFinish
                    // dismisses the latest one.
                    progressDialog = FtnnProgressDialog.showWithMessage(mContext, progressMessage);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                Logger.debug("requestImp, onSuccess: [ statusCode=" + statusCode + ", response=" + response + "]");
                if (response != null) {
                    handleOrderResponse(response);
                } else {
                    // A successful status with no JSON body reports 3002 with an empty message.
                    notifyResult(false, 3002, "");
                }
            }
        });
    }

    /**
     * Receives every outcome: RESULT_SUCCESS with parsed data on success, or an error code, a
     * message and null data otherwise.
     */
    public interface OrderCallback<Type> {
        /**
         * 请求结果通知
         *
         * @param isSuccess 是否成功下单
         * @param code      状态码
         * @param msg       下单失败的描述信息
         * @param data      下单成功后 {@link BasePayRequest#parseResponse(JSONObject)} 返回的对象
         */
        void onResult(boolean isSuccess, int code, String msg, Type data);
    }
}
