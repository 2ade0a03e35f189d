/*
 * Runs a three-step flow in order. load draws a fresh key and fetches its image; requestSms sends
 * that key with the phone and the typed picture code; bind sends the phone, the stored picture
 * code and the SMS code. The key lives in a static field, so every instance works on the latest
 * loaded image, and reset clears it for the next screen.
 */
package cn.m4399.operate.control.accountcenter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

import java.util.UUID;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.support.ApiUrls;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.recharge.utils.common.ResUtils;

/**
 * Binds a phone to the account: the picture code (an image the server draws for this binding's key), the
 * SMS code sent after the picture code is right, and the bind with the SMS code.
 */
public class PicCodeLoader {

    public interface PicCodeCallback {
        void onLoaded(boolean success, Bitmap snapshot, String message);
    }

    public interface SmsCallback {
        void onResult(boolean success, String message);
    }

    public interface BindListener {
        void onResult(boolean success, String message);
    }

    /** The key the server keeps this binding's picture code under, shared by the screen's parts. */
    private static String captchaKey;
    /**
     * Starts empty and is set by requestSms, so calling bind before requestSms sends an empty
     * picture code.
     */
    private String picCode = "";

    public static void reset() {
        // After reset, requestSms sends a null key until load runs again.
        captchaKey = null;
    }

    public void setPicCode(String picCode) {
        this.picCode = picCode;
    }

    public void load(final PicCodeCallback callback) {
        // Each load replaces the key, so a later requestSms refers only to the newest image.
        captchaKey = UUID.randomUUID().toString();
        RequestParams params = new RequestParams();
        params.put("key", captchaKey);
        new HttpClient().get(ApiUrls.PIC_CODE, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                // A reply whose bytes do not decode as an image counts as a failure with an empty
                // message. Only network failures carry the check-network text.
                Bitmap bitmap = body == null ? null : BitmapFactory.decodeByteArray(body, 0, body.length);
                callback.onLoaded(bitmap != null, bitmap, "");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                callback.onLoaded(false, null, ResUtils.getString("m4399_ope_please_check_network"));
            }
        });
    }

    public void requestSms(String phone, String picCode, final SmsCallback callback) {
        // The picture code is kept here for bind, which sends it again without the key.
        setPicCode(picCode);
        RequestParams params = new RequestParams();
        params.put("key", captchaKey);
        params.put("phone", phone);
        params.put("captcha", picCode);
        AccountCenterController.post(ApiUrls.PHONE_SMS, params, new AccountCenterController.Reply() {
            @Override
            public void onReply(boolean success, String message, JSONObject result) {
                callback.onResult(success, message);
            }
        });
    }

    public void bind(final String phone, String smsCode, final BindListener listener) {
        RequestParams params = new RequestParams();
        params.put("phone", phone);
        params.put("captcha", picCode);
        params.put("sms", smsCode);
        AccountCenterController.post(ApiUrls.PHONE_BIND, params, new AccountCenterController.Reply() {
            @Override
            public void onReply(boolean success, String message, JSONObject result) {
                if (success) {
                    // On success the server's result updates the shared user before the listener
                    // is told.
                    SdkCore.getInstance().getUserInfo().updateFromJson(result, null);
                }
                listener.onResult(success, message);
            }
        });
    }
}
