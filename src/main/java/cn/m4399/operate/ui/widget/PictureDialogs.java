/*
 * Builds confirmation dialogs with an image above a formatted message, in three layers.
 * showConfirm supplies download and cancel labels, and showConfirmWithButtons adds the shared
 * title and makes the dialog non-cancelable. showPictureDialog does the work: the message is a
 * format string that receives the current game's name, and each button reports its choice to the
 * optional callback before dismissing the dialog.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.common.dialog.ActionDialog;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.recharge.utils.common.ResUtils;

/**
 * 带图片显示的对话框
 */
public class PictureDialogs {
	/**
	 * icon is a drawable resource id, later set as the image's background.
	 */
	public static void showConfirm(Context context, int icon, String message,
			final ChoiceCallback callback) {
		String download = ResUtils.getString("m4399_ope_to_download");
		String cancel = ResUtils.getString("m4399_ope_cancel");
		showConfirmWithButtons(context, icon, message, download, cancel,
				callback);
	}

	public static void showConfirmWithButtons(Context context, int icon,
			String message, String positiveText, String negativeText, final ChoiceCallback callback) {
		String title = ResUtils.getString("m4399_ope_pop_title");
		PictureDialogs.showPictureDialog(context, title, false, icon,
				message, positiveText, negativeText, callback, null);
	}

	/**
	 * Returns without showing anything if the layout or either of its two views cannot be found.
	 */
	public static void showPictureDialog(Context context, String title, boolean cancelable,
			int icon, String message, String positiveText, String negativeText, final ChoiceCallback choice,
			final DialogInterface.OnDismissListener callback) {

		LayoutInflater inflater = LayoutInflater.from(context);

		View contentView = inflater.inflate(ResUtils.getLayoutId("m4399_ope_dialog_contain_picture"), null);
		if (contentView == null) {
			return;
		}

		ImageView imgView = (ImageView) contentView.findViewById(ResUtils
				.getId("dialog_style_image"));
		TextView content = (TextView) contentView.findViewById(ResUtils
				.getId("dialog_style_content"));

		if (imgView == null || content == null) {
			return;
		}

		// The game name fills the message's first format specifier, wrapped in title marks and a
		// colored font tag, and the result is parsed as HTML. A message without a specifier shows
		// unchanged because extra format arguments are ignored, while a literal percent sign must
		// be doubled.
		Spanned spanned = Html.fromHtml(String.format(message,
				"<font color='#74C956'>《" +
						SdkCore.getInstance().getGameInfo().getGameName() +
						"》</font>"));

		imgView.setBackgroundResource(icon);
		content.setText(spanned);

		ActionDialog.ActionDialogBuilder builder = new ActionDialog.ActionDialogBuilder(context);
		builder
				.setTitle(title, cancelable)
				.setContentView(contentView)
				.setSize(new Pair<Integer, Integer>(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT))
				.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
							int whichButton) {
						// The callback is optional; the dialog is dismissed whether or not one was
						// given.
						if (choice != null) {
							choice.onChoice(false);
						}
						dialogInterface.dismiss();
					}
				})
				.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
							int whichButton) {
						if (choice != null) {
							choice.onChoice(true);
						}
						dialogInterface.dismiss();
					}
				});

		// The dismiss listener is attached only when one is supplied.
		if (callback != null) {
			builder.setOnDismissListener(callback);
		}
		ActionDialog dialog = builder.create();
		dialog.show();
	}

	public interface ChoiceCallback {
		void onChoice(boolean choice);
	}
}
