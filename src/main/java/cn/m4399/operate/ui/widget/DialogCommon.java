/*
 * Inflates the shared dialog layout and keeps its views in protected fields for subclasses.
 * Callers fill it either in one call to setup with a Params, or piece by piece through the
 * setters. At first the confirm button only dismisses the dialog. Any confirm listener replaces
 * that, so a listener that wants the dialog closed must dismiss it itself. Only
 * setOnCancelClickListener makes the cancel button visible.
 */
package cn.m4399.operate.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResUtils;

/**
 * The operate SDK's plain dialog: a title, a message, a confirm button and (once a listener is set) a
 * cancel button. The update dialogs build on it.
 */
public class DialogCommon extends Dialog {

    public interface OnConfirmClickListener {
        void onConfirmClick();
    }

    public interface OnCancelClickListener {
        void onCancelClick();
    }

    protected final TextView titleView;
    protected final TextView messageView;
    protected final ProgressBar progressBar;
    protected final Button confirmButton;
    protected final Button cancelButton;

    public DialogCommon(Context context) {
        super(context);
        // This must come before setContentView, because Android does not allow a window feature to
        // be requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResUtils.getLayoutId("m4399_ope_dialog_common"));
        titleView = (TextView) findViewById(ResUtils.getId("m4399_ope_dialog_title"));
        messageView = (TextView) findViewById(ResUtils.getId("m4399_ope_dialog_message"));
        progressBar = (ProgressBar) findViewById(ResUtils.getId("m4399_ope_dialog_progress"));
        confirmButton = (Button) findViewById(ResUtils.getId("m4399_ope_dialog_confirm"));
        cancelButton = (Button) findViewById(ResUtils.getId("m4399_ope_dialog_cancel"));
        // The default action is a plain dismiss, which stays until setOnConfirmClickListener
        // replaces this listener.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /** What setup shows: title, message and the buttons ({cancel, confirm} or {confirm}). */
    public static class Params {
        public String title;
        public String message;
        public String[] buttons;
    }

    /**
     * The confirm text is always the last entry and the cancel text the first. For example,
     * {"Later", "Update"} gives cancel "Later" and confirm "Update". With a single entry, only
     * confirm is set and any cancel listener is ignored. An empty array throws
     * ArrayIndexOutOfBoundsException. A null confirm listener throws NullPointerException on the
     * first click.
     */
    public void setup(Params params, OnConfirmClickListener confirm, OnCancelClickListener cancel) {
        setTitle(params.title);
        setMessage(params.message);
        confirmButton.setText(params.buttons[params.buttons.length - 1]);
        setOnConfirmClickListener(confirm);
        if (cancel != null && params.buttons.length > 1) {
            cancelButton.setText(params.buttons[0]);
            setOnCancelClickListener(cancel);
        }
    }

    /**
     * Writes to the layout's own title view, because the window title bar was turned off in the
     * constructor.
     */
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    /**
     * Replaces the default dismiss, so the dialog stays open after the click unless the listener
     * closes it.
     */
    public void setOnConfirmClickListener(final OnConfirmClickListener listener) {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onConfirmClick();
            }
        });
    }

    /**
     * Setting a cancel listener also shows the button. The dialog stays open on cancel unless the
     * listener closes it.
     */
    public void setOnCancelClickListener(final OnCancelClickListener listener) {
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancelClick();
            }
        });
    }
}
