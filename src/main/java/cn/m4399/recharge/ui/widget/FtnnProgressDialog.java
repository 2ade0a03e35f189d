/*
 * A spinner dialog whose views exist only after onCreate sets the layout, which the first show
 * triggers. Before that, setMessage only stores the text in the message field, and onCreate
 * applies the stored text once the views are found. After that, setMessage writes straight to the
 * view. showWithMessage builds, labels and shows an instance that cannot be cancelled, all in one
 * call.
 */
package cn.m4399.recharge.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResUtils;

/**
 * 自定义 Progress Dialog，转圈
 */
public class FtnnProgressDialog extends Dialog {
    private ProgressBar progressBar;
    private TextView messageView;
    private LinearLayout cancelView;

    private CharSequence message;

    public FtnnProgressDialog(Context context) {
        super(context, ResUtils.getStyleId(
                "m4399RecProgressDialogStyle"));
    }

    public FtnnProgressDialog(Context context, CharSequence message) {
        super(context, ResUtils.getStyleId(
                "m4399RecProgressDialogStyle"));

        this.message = message;
        setMessage(message);
    }

    public static FtnnProgressDialog showWithMessage(Context context,
                                                     CharSequence message) {
        FtnnProgressDialog dialog = new FtnnProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();

        return dialog;
    }
    
    /**
     * Needs onCreate to have run first; before the first show, cancelView is still null.
     */
    public void setCancelListener(View.OnClickListener listener){
        cancelView.setVisibility(View.VISIBLE);
        cancelView.setOnClickListener(listener);
    }

    /**
     * Calling show here also brings back a dialog that was hidden or dismissed, now with the new
     * text.
     */
    public void updateMessage(CharSequence message) {
        setMessage(message);

        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResUtils.getLayoutId(
                "m4399_progress_dialog"));

        progressBar = (ProgressBar) findViewById(ResUtils.getId(
                "pgd_progress"));
        messageView = (TextView) findViewById(ResUtils.getId(
                "pgd_message"));
        cancelView = (LinearLayout)findViewById(ResUtils.getId(
                "pgd_cancel"));

        // Covers text passed to the constructor or set before the first show, while messageView
        // was still null.
        if (message != null) {
            setMessage(message);
        }
    }

    public void setMessage(CharSequence message) {
        if (messageView != null) {
            messageView.setText(message);
        }

        this.message = message;
    }
}
