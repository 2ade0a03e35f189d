/*
 * Full-theme dialog that shows the game's tip text for incomplete information, rendered from HTML.
 * The write button cancels it and the close button dismisses it. Touches outside do not close it,
 * and the back key cancels it on release while consuming the press.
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

import cn.m4399.operate.support.SdkCore;
import cn.m4399.recharge.utils.common.ResUtils;

public class UnPerfectTipDialog extends Dialog {
	
	UnPerfectTipDialog(Activity activity) {
		super(activity, ResUtils.getStyleId("m4399ActivityTheme"));
	}

	private void initView() {
		TextView textView = (TextView) findViewById(ResUtils
				.getId("m4399_ope_id_tv_tip_content"));
		// When the tip is empty, the text from the layout is kept.
		if (!TextUtils.isEmpty(SdkCore.getInstance().getGameInfo()
				.getUnPerfectTip())) {
			textView.setText(Html.fromHtml(SdkCore.getInstance().getGameInfo()
					.getUnPerfectTip()));
		}
		findViewById(ResUtils.getId("m4399_ope_id_tv_write"))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						cancel();
					}
				});
		findViewById(ResUtils.getId("m4399_ope_id_iv_close"))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Both the down and the up event of back are consumed, so the default handling never runs.
		// cancel fires only on the up event, once per press.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				cancel();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCanceledOnTouchOutside(false);
		setContentView(ResUtils
				.getLayoutId("m4399_ope_dialog_un_perfect_tip"));
		initView();
	}
}
