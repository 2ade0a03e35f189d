/*
 * One row of the recharge record list. It shows a record's time, part of its order id, its pay
 * state and its amount, with backgrounds that alternate by row parity. The three-argument
 * constructor inflates the row, fills the texts from the OrderRecord and attaches a long-click
 * handler. That handler opens a dialog holding a RecordEditorView, whose paste action copies the
 * full order id to the clipboard, dismisses the dialog and shows a toast. The two-argument
 * constructor only inflates the layout and sets no record or listener.
 */
package cn.m4399.recharge.ui.widget;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.common.dialog.ActionDialog;
import cn.m4399.recharge.model.OrderRecord;
import cn.m4399.recharge.utils.common.ResUtils;
import cn.m4399.recharge.utils.common.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 充值记录 Cell
 */
public class OrderRecordRow extends LinearLayout {
    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000), used to mark out the today and yesterday
     * windows.
     */
    private long dayMillis = 86400000;
    @SuppressLint("NewApi")
    private OnLongClickListener longClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // A new editor and dialog are built on every long press.
            final RecordEditorView editor = new RecordEditorView(getContext());
            final ActionDialog dialog = new ActionDialog.ActionDialogBuilder(getContext())
                    .setTheme(ResUtils.getStyleId("m4399WhiteDialogStyle"))
                    .setContentView(editor)
                    .setCancelable(true)
                    .create();

            editor.setEditor(new RecordEditorView.EditorListener() {
                @Override
                public void onPaste() {
                    ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    // ClipData exists from API 11; older releases use the plain-text clipboard
                    // call instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        ClipData clip = ClipData.newPlainText(resolveString("m4399_rec_record_editor_paste_label"), record.getOrderId());
                        cm.setPrimaryClip(clip);
                    } else {
                        cm.setText(record.getOrderId());
                    }

                    dialog.dismiss();
                    Toast.makeText(getContext(), resolveString("m4399_rec_record_editor_operation_result"), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCancel() {
                    dialog.dismiss();
                }
            });
            dialog.show();
            // Returning false reports the long click to the view system as not consumed.
            return false;
        }
    };
    private OrderRecord record;

    public OrderRecordRow(Context context,
                          AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(ResUtils.getLayoutId("m4399_rec_item_record_row"), this);
    }

    public OrderRecordRow(Context context,
                          OrderRecord r,
                          int row) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Odd rows get one drawable and even rows, including row 0, the other; the same parity
        // picks the white or grey cell colour in applyRowBackground.
        inflater.inflate(ResUtils.getLayoutId("m4399_rec_item_record_row"), this).setBackgroundResource(ResUtils.getDrawableId(row % 2 == 1 ? "m4399_rec_record_header_bg" : "m4399_rec_record_body_gray_bg"));

        record = r;
        setItemText(row);
        setOnLongClickListener(longClickListener);
    }

    private void applyRowBackground(TextView textView, int row) {
        int result = row % 2 == 1 ? getContext().getResources().getColor(ResUtils.getColorId("m4399_rec_color_white")) : getContext().getResources().getColor(ResUtils.getColorId("m4399_rec_color_black_f6f6f6"));
        textView.setBackgroundColor(result);
    }

    private String getFormattedTime() {

        // The record time is sorted into buckets around local day start S. With S as the start of
        // today, S+3600000 uses the today format, S−1 the yesterday format, and S−86400001 the
        // earliest format.
        long todayStartTime = TimeUtils.getTodayStartMillis(getContext());
        // The record time is parsed as epoch milliseconds; a string that is not a number throws
        // NumberFormatException.
        long time = Long.valueOf(record.getTime());

        String timeFormatKey;
        if (time > (todayStartTime + dayMillis)) {
            timeFormatKey = "m4399_rec_time_formatter_after_today";
        } else if (time < (todayStartTime + dayMillis) && time >= (todayStartTime)) {
            timeFormatKey = "m4399_rec_time_formatter_today";
        } else if (time < todayStartTime && time >= (todayStartTime - dayMillis)) {
            timeFormatKey = "m4399_rec_time_formatter_yestoday";
        } else {
            timeFormatKey = "m4399_rec_time_formatter_before_yestorday";
        }

        // Each bucket has its own pattern from resources, formatted with the China locale.
        SimpleDateFormat fmt = new SimpleDateFormat(resolveString(timeFormatKey), Locale.CHINA);
        return fmt.format(new Date(Long.valueOf(record.getTime())));
    }

    private String resolveString(String key) {
        return ResUtils.getString(key);
    }

    private void setItemText(int row) {
        TextView timeView = (TextView) findViewById(ResUtils.getId("tv_record_ptime"));
        applyRowBackground(timeView, row);
        if (timeView != null) {
            String formattedTime = getFormattedTime();
            timeView.setText(formattedTime);
        }

        TextView orderView = (TextView) findViewById(ResUtils.getId("tv_record_porder"));
        applyRowBackground(orderView, row);
        if (orderView != null) {
            String orderId = record.getOrderId();
            // Shows characters 6 to 17 of the order id, twelve in all, so ids need at least 18
            // characters.
            orderView.setText(orderId.substring(6, 18));
        }
        TextView payStateView = (TextView) findViewById(ResUtils.getId("tv_record_pstate"));
        applyRowBackground(payStateView, row);
        if (payStateView != null) {
            payStateView.setText(record.getPayState().toString());
            // Pay state code 3 turns the text yellow; other codes keep the layout's colour.
            if (record.getPayState().getCode() == 3) {
                payStateView.setTextColor(getContext().getResources().getColor(ResUtils.getColorId("m4399_rec_color_yellow")));
            }
        }
        TextView price = (TextView) findViewById(ResUtils.getId("tv_record_pmoney"));
        applyRowBackground(price, row);
        if (price != null) {
            price.setText(record.getMoney());
        }
    }

}
