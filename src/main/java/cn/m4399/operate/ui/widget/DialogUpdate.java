/*
 * Binds an upgrade offer to DialogCommon's views and shows it in one of two modes. Callers bind
 * the info and set the button listeners before calling showForced or showOptional.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.view.View;

import cn.m4399.operate.info.GameUpgradeInfo;
import cn.m4399.recharge.utils.common.ResUtils;

/**
 * Offers a new version: what it brings and its size; "update" before the download, "install" after it.
 * A forced update has no cancel and cannot be dismissed.
 */
public class DialogUpdate extends DialogCommon {

    public DialogUpdate(Context context) {
        super(context);
    }

    public void bindUpgradeInfo(GameUpgradeInfo info) {
        setTitle(String.format(ResUtils.getString("m4399_ope_update_title"), info.getVersion()));
        setMessage(String.format(ResUtils.getString("m4399_ope_update_message"), info.getUpdateInfo(),
                info.isPatch() ? info.getPatchSize() : info.getSize(), info.getDateline()));
        confirmButton.setText(ResUtils.getString(info.hasLocalApk() ? "m4399_ope_update_install" : "m4399_ope_update_now"));
    }

    public void showForced() {
        // With cancel hidden and back-press cancel turned off, confirm is the only way out of the
        // dialog.
        cancelButton.setVisibility(View.GONE);
        setCancelable(false);
        show();
    }

    public void showOptional() {
        setCancelable(true);
        show();
    }
}
