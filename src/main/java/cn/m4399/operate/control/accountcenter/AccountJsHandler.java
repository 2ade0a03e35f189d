/*
 * Builds the session-bound addresses of the user centre's web pages and swaps its fragments. It
 * keeps a single static loading dialog that openVerify shows and dismissLoading closes. Both
 * address builders take the game key and the user's state from SdkCore and hand the finished
 * address to a callback instead of returning it.
 */
package cn.m4399.operate.control.accountcenter;

import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JS object "TimeoutCheck" of the account pages (bind phone, change password): the page hands in its
 * body; a JSON body {code, message} is the server's answer (200 success), any other body is the page itself.
 */
public class AccountJsHandler {
    private JsResultListener listener;

    public void setListener(JsResultListener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void checkResponse(String html) {
        final JSONObject answer;
        try {
            answer = new JSONObject(Html.fromHtml(html).toString().trim());
        } catch (JSONException e) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (answer.optInt("code") == 200) {
                    listener.onSuccess(answer.optString("message"));
                } else {
                    listener.onError(answer.optString("message"));
                }
            }
        });
    }
}
