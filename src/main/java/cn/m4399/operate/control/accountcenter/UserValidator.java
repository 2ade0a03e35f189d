/*
 * Posts the stored state and the device JSON to the validation endpoint and maps the answer to one
 * listener call. An optional loading dialog is shown for the request's lifetime.
 */
package cn.m4399.operate.control.accountcenter;

import android.app.Activity;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.User;
import cn.m4399.operate.info.UserInfo;
import cn.m4399.operate.support.ApiUrls;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.ResUtils;

/**
 * Checks the logged-in user's session with the server and refreshes the user's profile from its answer
 * (code 200, result = the profile).
 */
public class UserValidator {

    public interface ValidateListener {
        void onFailure(int code, String message, String originalResponse);

        void onSuccess(User user);
    }

    public void validate(final Activity activity, boolean showLoading, final ValidateListener listener) {
        // The dialog needs both showLoading and an activity; without an activity, validation still
        // runs, just with no dialog.
        final FtnnProgressDialog dialog = showLoading && activity != null
                ? FtnnProgressDialog.showWithMessage(activity, ResUtils.getString("m4399_ope_loading_page")) : null;
        // userInfo is captured now, so the profile parsed on success goes into the same object
        // whose state was sent.
        final UserInfo userInfo = SdkCore.getInstance().getUserInfo();
        RequestParams params = new RequestParams();
        params.put("state", userInfo.getState());
        params.put("device", SdkCore.getInstance().buildInfoJsonWithUser());
        new HttpClient().post(ApiUrls.USER_VALIDATE_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONObject result = response.optJSONObject("result");
                // A 200 without a result object is reported as a failure carrying code 200, so
                // onSuccess always gets a parsed profile.
                if (response.optInt("code") == 200 && result != null) {
                    listener.onSuccess(userInfo.parseProfileJson(result).toUser());
                } else {
                    // Server rejections pass the server's code and message, plus the whole JSON
                    // text as originalResponse.
                    listener.onFailure(response.optInt("code"), response.optString("message"), response.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Transport failures pass the HTTP status and the throwable's text as the message;
                // String.valueOf turns a null into the text "null".
                listener.onFailure(statusCode, String.valueOf(throwable), responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                listener.onFailure(statusCode, String.valueOf(throwable), String.valueOf(errorResponse));
            }

            @Override
            public void onFinish() {
                // onFinish runs after success and failure alike, so the dialog closes on every
                // path.
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }
}
