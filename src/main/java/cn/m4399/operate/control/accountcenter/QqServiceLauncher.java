/*
 * Opens a customer-service QQ chat after a short delay, and separately posts a close-alert request
 * whose outcome is reported through SubmitCallback. openQq shows a progress dialog and schedules
 * openQqTask two seconds later on mHandler. The task reads mContext, qqNumber and progressDialog,
 * which openQq sets, so openQq must run before the task fires. Cancelling the dialog removes the
 * pending task. On a successful close-alert response, the user info in SdkCore is marked as alert
 * closed before the callback runs.
 */
package cn.m4399.operate.control.accountcenter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.common.ToastUtils;
import cn.m4399.operate.support.ApiUrls;
import cn.m4399.operate.support.SdkCore;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.NetworkUtils;
import cn.m4399.recharge.utils.common.ResUtils;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Opens the customer-service QQ chat and submits the close-alert request
 * 
 *
 */
public class QqServiceLauncher {
	private FtnnProgressDialog progressDialog;
	private String qqNumber;
	private Context mContext;
	
	/**
	 * The task acts only while the dialog is still showing, so it does nothing after a cancel. It
	 * nulls the dialog, so a repeated run also does nothing.
	 */
	Runnable openQqTask = new Runnable() {
		@Override
		public void run() {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;

				if (NetworkUtils.isNetworkAvailable(mContext)) {
					try {
						// When a VIP QQ is set, the chat URL is built from qqNumber, which openQq
						// set to that VIP number. Otherwise the game's client QQ URL is used as
						// is.
						String msgUrl = TextUtils.isEmpty(SdkCore
								.getInstance().getUserInfo().getVipQq()) ? SdkCore
								.getInstance().getGameInfo().getClientQqUrl() : 
								"mqqwpa://im/chat?chat_type=wpa&uin=" + qqNumber;
						mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse(msgUrl)));
						return;
					} catch (Exception e) {
					}
				}
				// Reached when the network is unavailable or when starting the activity throws,
				// for example when no app handles the URL.
				ToastUtils.show(mContext, ResUtils
						.getString("m4399_ope_warn_install_qq"));
			}
		}
	};

	/**
	 * Created with no looper argument, so it posts to the looper of the thread that constructs
	 * this object.
	 */
	private Handler mHandler = new Handler();

	// 提交完善信息的回调接口
	public interface SubmitCallback {
		void onResult(boolean success, String message);
	}

	public void submitCloseAlert(final SubmitCallback callback) {
		HttpClient client = new HttpClient();
		RequestParams params = new RequestParams();
		params.put("device", SdkCore.getInstance().buildInfoJsonWithUser());
		params.put("state", SdkCore.getInstance().getUserInfo().getState());
		Logger.debug("closeAlert params: " + params);

		client.post(ApiUrls.CLOSE_ALERT, params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				callback.onResult(false, ResUtils
						.getString("m4399_ope_perfect_info_submit_fail"));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				callback.onResult(false, ResUtils
						.getString("m4399_ope_perfect_info_submit_fail"));
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// A missing body or any code other than 200 is a failure. The server's "message"
				// text is passed on when a body exists.
				if (response == null || response.optInt("code") != 200) {
					String msg = response == null ? ResUtils
							.getString("m4399_ope_perfect_info_submit_fail")
							: response.optString("message");
					callback.onResult(false, msg);
				} else {
					// The only success path; the alert-closed flag is set before the callback sees
					// the result.
					SdkCore.getInstance().getUserInfo().setAlertClosed(1);
					callback.onResult(true, "");
				}
			}
		});
	}

	/**
	 * 客服qq启动方法
	 * @param context
	 */
	public void openQq(Context context) {
		this.mContext = context;
		// The VIP QQ takes precedence over the game's client QQ. If both are empty, a toast is
		// shown and no dialog or task is started.
		qqNumber = TextUtils.isEmpty(SdkCore.getInstance().getUserInfo().getVipQq()) ?
				SdkCore.getInstance().getGameInfo().getClientQq() : SdkCore
						.getInstance().getUserInfo().getVipQq();
		if (TextUtils.isEmpty(qqNumber)) {
			ToastUtils.show(context, ResUtils
					.getString("m4399_ope_no_client_qq"));
			return;
		}

		progressDialog = FtnnProgressDialog.showWithMessage(context,
				ResUtils.getString("m4399_ope_opening_qq"));
		progressDialog.setCancelListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progressDialog.dismiss();

				mHandler.removeCallbacks(openQqTask);
				// Passing null clears every callback and message queued on this handler,
				// openQqTask included.
				mHandler.removeCallbacksAndMessages(null);
			}
		});

		// The dialog stays up for 2000 ms before the chat is launched.
		mHandler.postDelayed(openQqTask, 2000);
	}
}
