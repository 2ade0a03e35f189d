/*
 * Quit-confirmation dialog that adds three shortcut entries (circle, gift, strategy) to the common
 * alert layout. onCreate hides each entry whose action key and web URL are both empty, then sends
 * clicks to onClick. onClick reports a stats event, reads the matching key and URL from the game
 * info, and passes them to openLink. When the key is a URL, openLink opens an in-app link;
 * otherwise it starts the web activity with the fallback URL. QuitDialogBuilder sets the layout
 * and creates the dialog.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.common.ToastUtils;
import cn.m4399.operate.control.accountcenter.AccountNavigator;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.StatsReporter;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.operate.ui.fragment.GameCenterLinks;
import cn.m4399.recharge.utils.common.ResUtils;

public class QuitAlertDialog extends CommonAlertDialog implements
		View.OnClickListener {

	private View circleView, giftView, strategyView;

	public QuitAlertDialog(Context ctx, BuildParams params) {
		super(ctx, params);
	}

	/**
	 * An entry stays visible if either the action key or the web URL is present, because openLink
	 * can use either one.
	 */
	private void hideIfEmpty(View v, String key, String url) {
		if (TextUtils.isEmpty(key) && TextUtils.isEmpty(url)) {
			v.setVisibility(View.GONE);
		}
	}

	private void checkGiftDetails(String key) {
		// This only shows a notice; onClick still opens the link afterwards.
		if (AccountNavigator.isUrl(key) && key.contains("GAME_DETAILS")) {
			ToastUtils.show(getContext(), ResUtils.getString("m4399_ope_no_gift"));
		}
	}

	private void openLink(String key, String url, String title) {
		if (AccountNavigator.isUrl(key)) {
			// A URL key opens through the game-center link, and the web URL is ignored in that
			// case.
			new GameCenterLinks.Link(params.context).setUrl(key).show();
		} else {
			openWebPage(url, title);
		}
	}

	private void openWebPage(String url, String title) {
		if (TextUtils.isEmpty(url)) {
			ToastUtils.show(params.context, ResUtils.getString("m4399_ope_null_url"));
		} else {
			// The application context is used, so FLAG_ACTIVITY_NEW_TASK is needed: starting an
			// activity from a non-activity context without it throws.
			Context app = OperateCenter.getInstance().getConfig()
					.getAppContext();
			Intent jump = new Intent(app, CustomWebActivity.class);
			jump.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			jump.putExtra("custom.web.url", url);
			jump.putExtra("custom.web.title", title);
			app.startActivity(jump);
		}
	}

	@Override
	public void onClick(View v) {
		String key, url, title;

		// Each branch reports its own stats code (30 circle, 32 gift, 31 strategy) before reading
		// its key, URL and title. Clicks on any other view return without opening anything.
		if (v.getId() == ResUtils.getId("circle_view")) {
			StatsReporter.report(30);
			key = SdkCore.getInstance().getGameInfo().getCircleAction();
			url = SdkCore.getInstance().getGameInfo().getCircleWap();
			title = ResUtils.getString("m4399_ope_index_game_circle");
		} else if (v.getId() == ResUtils.getId("gift_view")) {
			StatsReporter.report(32);
			checkGiftDetails(SdkCore.getInstance().getGameInfo().getGiftAction());
			key = SdkCore.getInstance().getGameInfo().getGiftAction();
			url = SdkCore.getInstance().getGameInfo().getGiftWap();
			title = ResUtils.getString("m4399_ope_index_gift");
		} else if (v.getId() == ResUtils.getId("strategy_view")) {
			StatsReporter.report(31);
			key = SdkCore.getInstance().getGameInfo().getRadersAction();
			url = SdkCore.getInstance().getGameInfo().getRadersWap();
			title = ResUtils.getString("m4399_ope_index_strategy");
		} else {
			return;
		}

		openLink(key, url, title);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		circleView = findViewById(ResUtils.getId("circle_view"));
		giftView = findViewById(ResUtils.getId("gift_view"));
		strategyView = findViewById(ResUtils.getId("strategy_view"));

		hideIfEmpty(circleView, SdkCore.getInstance().getGameInfo().getCircleAction(),
				SdkCore.getInstance().getGameInfo().getCircleWap());
		hideIfEmpty(giftView, SdkCore.getInstance().getGameInfo().getGiftAction(),
				SdkCore.getInstance().getGameInfo().getGiftWap());
		hideIfEmpty(strategyView, SdkCore.getInstance().getGameInfo().getRadersAction(),
				SdkCore.getInstance().getGameInfo().getRadersWap());

		circleView.setOnClickListener(this);
		giftView.setOnClickListener(this);
		strategyView.setOnClickListener(this);
	}

	public static class QuitDialogBuilder extends Builder {

		public QuitDialogBuilder(Context ctx) {
			super(ctx);
			// The layout is set before the dialog is built, so the base dialog inflates the layout
			// that holds the three entry views onCreate looks up.
			this.params.layoutId = ResUtils.getLayoutId("m4399_ope_quit_alert_dialog");
		}

		@Override
		protected CommonAlertDialog createDialog() {
			return newDialog();
		}

		protected QuitAlertDialog newDialog() {
			return new QuitAlertDialog(params.context, params);
		}
	}
}
