/*
 * A dialog that shows an image code and a text field for typing it. The constructor sets the
 * layout and wires the cancel button. Callers then attach their own handlers to the confirm area
 * and the image, push new bitmaps with setCodeImage, and read or clear the typed text. Each setter
 * looks up its view by resource id when it is called, so all of them rely on the layout set in the
 * constructor.
 */
package cn.m4399.recharge.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResUtils;

/**
 * 自定义 Alert Dialog
 */
public class FtnnIDCodeDialog extends Dialog {
    private EditText codeInput;

    public FtnnIDCodeDialog(Context context) {
        super(context, ResUtils.getStyleId("m4399ConfirmTheme"));

        setContentView(ResUtils.getLayoutId("m4399_rec_dialog_request_verify"));
        setCanceledOnTouchOutside(false);

        setupCancelButton();

        // Kept in a field because getInputCode and clearInput both work on it.
        codeInput = (EditText) findViewById(ResUtils.getId("id_edittext"));

        // These calls run last, so the dialog can be closed with the back key and by touching
        // outside it.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    private void setupCancelButton() {
        TextView btn = (TextView) findViewById(ResUtils.getId("alert_cancel"));
        btn.setText(ResUtils.getString("m4399_rec_cancel"));
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    /**
     * Only the confirm container receives the listener; the inner label just gets its text.
     */
    public void setOkListener(View.OnClickListener listener) {
        // 确定按钮
        LinearLayout okButton = (LinearLayout) findViewById(
                ResUtils.getId("alert_sure"));
        TextView textView = (TextView) findViewById(
                ResUtils.getId("alert_sure_tv"));
        textView.setText(ResUtils.getString("m4399_rec_ok"));
        if (okButton != null) {
            okButton.setOnClickListener(listener);
        }
    }

    public void setMessageVisibility(int visible) {
        TextView messageText = (TextView) findViewById(
                ResUtils.getId("id_message"));
        if (messageText != null) {
            messageText.setVisibility(visible);
        }
    }

    public void setCodeClickListener(View.OnClickListener listener) {
        ImageView codeImg = (ImageView) findViewById(ResUtils.getId("id_code"));
        if (codeImg != null) {
            codeImg.setOnClickListener(listener);
        }
    }

    /**
     * A null bitmap is ignored, so the image already shown stays in place.
     */
    public void setCodeImage(Bitmap img) {
        ImageView codeImg = (ImageView) findViewById(ResUtils.getId("id_code"));
        if (img != null && codeImg != null) {
            codeImg.setImageBitmap(img);
        }
    }

    /**
     * Returns the text exactly as typed, untrimmed; it is empty when nothing was entered.
     */
    public String getInputCode() {
        return this.codeInput.getText().toString();
    }

    public void clearInput() {
        this.codeInput.setText("");
    }
}
