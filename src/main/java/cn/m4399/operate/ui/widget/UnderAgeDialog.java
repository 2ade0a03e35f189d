/*
 * Dialog shown for an under-age user, holding the name and ID card already entered. The
 * cancel-labelled button sends them to the auth controller and creates a progress dialog that is
 * dismissed when the result arrives. On success the new ID-card state goes to the listener; on
 * failure the message is toasted; either way the dialog closes. The submit-labelled button and the
 * back key close it and open a NameAuthenticationDialog prefilled with the same name and ID card.
 */
package cn.m4399.operate.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.common.ToastUtils;
import cn.m4399.operate.control.accountcenter.AuthController;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.ResUtils;

public class UnderAgeDialog extends Dialog {
	private Activity mActivity;
	private String idCard;
	private String mName;
	private OperateCenter.NameAuthSuccessListener nameAuthListener;
	private AuthController authService;

	UnderAgeDialog(Activity activity, AuthController authService,
			OperateCenter.NameAuthSuccessListener nameAuthListener,
			String name, String idCard) {
		super(activity, ResUtils.getStyleId("m4399ActivityTheme"));
		mActivity = activity;
		this.authService = authService;
		this.nameAuthListener = nameAuthListener;
		this.mName = name;
		this.idCard = idCard;
	}

	private void initView() {
		TextView textView = (TextView) findViewById(ResUtils
				.getId("m4399_ope_id_tv_tip_content"));
		if (!TextUtils.isEmpty(SdkCore.getInstance().getGameInfo()
				.getUnderAgeTip())) {
			textView.setText(Html.fromHtml(SdkCore.getInstance().getGameInfo()
					.getUnderAgeTip()));
		}
		findViewById(ResUtils.getId("id_bind_cancel")).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Without a controller, a name or an ID card, the tap does nothing and the
						// dialog stays open.
						if (authService == null || TextUtils.isEmpty(mName)
								|| TextUtils.isEmpty(idCard)) {
							return;
						}
						final FtnnProgressDialog progressDialog = new FtnnProgressDialog(
								mActivity);
						progressDialog.updateMessage(ResUtils
								.getString("m4399_rec_on_processing"));
						authService.authenticate(mName, idCard,
								new AuthController.AuthCallback() {

									@Override
									public void onResult(boolean successOrFail,
											String msg) {
										progressDialog.dismiss();
										if (successOrFail) {
											// The ID-card state is read only after the controller
											// has reported success.
											nameAuthListener.onAuthSuccess(SdkCore
													.getInstance().getUserInfo()
													.getIdCardState());
										} else {
											ToastUtils.show(
													SdkCore.getInstance()
															.getAppContext(),
													msg);
										}
										// The dialog is dismissed on both success and failure, so
										// a failed attempt cannot be retried from it.
										UnderAgeDialog.this.dismiss();
									}
								});
					}
				});
		findViewById(ResUtils.getId("id_bind_submit")).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Opening the entry dialog needs both the activity and the listener; this
						// dialog is dismissed even when either is missing.
						if (mActivity != null && nameAuthListener != null) {
							NameAuthenticationDialog dialog = new NameAuthenticationDialog(
									mActivity, nameAuthListener, mName, idCard);
							dialog.show();
						}
						UnderAgeDialog.this.dismiss();
					}
				});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCanceledOnTouchOutside(false);
		setContentView(ResUtils.getLayoutId("m4399_ope_dialog_under_age"));
		initView();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes this dialog and reopens entry the same way submit does, and the key is
		// consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.dismiss();
			if (mActivity != null && nameAuthListener != null) {
				NameAuthenticationDialog dialog = new NameAuthenticationDialog(
						mActivity, nameAuthListener, mName, idCard);
				dialog.show();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
