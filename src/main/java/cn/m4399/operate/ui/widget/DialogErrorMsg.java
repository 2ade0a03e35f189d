/*
 * Fills DialogCommon with fixed failure texts and shows the message followed by its code in
 * parentheses; for example, "timeout" with code 3 shows "timeout (3)". Confirm keeps its default
 * dismiss.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;

import cn.m4399.recharge.utils.common.ResUtils;

/**
 * Tells that the update check failed, with its code and message.
 */
public class DialogErrorMsg extends DialogCommon {

    public DialogErrorMsg(Context context, int code, String message) {
        super(context);
        setTitle(ResUtils.getString("m4399_ope_update_check_failed"));
        setMessage(message + " (" + code + ")");
        confirmButton.setText(ResUtils.getString("m4399_ope_update_ok"));
    }
}
