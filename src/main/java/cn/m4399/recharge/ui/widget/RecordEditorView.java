/*
 * A small panel with paste and cancel buttons that forwards their clicks to an EditorListener
 * given through setEditor.
 */
package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.m4399.recharge.utils.common.ResUtils;

/**
 * 充值记录项的长按编辑浮层，提供粘贴和取消
 */
public class RecordEditorView extends LinearLayout {
    public interface EditorListener {
        void onPaste();

        void onCancel();
    }

    public RecordEditorView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(ResUtils.getLayoutId("m4399_rec_sec_record_editor"), this);
    }

    /**
     * A null listener leaves both buttons without handlers, and each button missing from the
     * layout is skipped. Calling again replaces the earlier handlers.
     */
    public void setEditor(final EditorListener listener) {
        Button paste = (Button) findViewById(ResUtils.getId("btn_paste"));
        if (paste != null && listener != null) {
            paste.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onPaste();
                }
            });
        }
        Button cancel = (Button) findViewById(ResUtils.getId("btn_cancel"));
        if (cancel != null && listener != null) {
            cancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCancel();
                }
            });
        }
    }
}
