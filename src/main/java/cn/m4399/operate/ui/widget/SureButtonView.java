/*
 * Confirm button built from an inflated layout with a progress bar and a label. showLoading and
 * hideLoading swap which of the two is visible, and showText also sets the label. setEnabled
 * switches both the label colour and the background between the active and disabled resources.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResUtils;

public class SureButtonView extends RelativeLayout {
    private ProgressBar mProgressBar;
    private TextView label;
    private View contentView;

    public SureButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // initViews must run before setEnabled, because the overridden setEnabled writes to the
        // label.
        initViews(context, attrs);
        setEnabled(true);
    }

    private void initViews(Context context, AttributeSet attrs) {
        // Inflating with this as root attaches the layout's views directly to this RelativeLayout,
        // and the returned view is this layout itself.
        contentView = LayoutInflater.from(context).inflate(ResUtils.getLayoutId("m4399_ope_common_sure_button"), this);
        mProgressBar = (ProgressBar) contentView.findViewById(ResUtils.getId("button_loading"));
        label = (TextView) contentView.findViewById(ResUtils.getId("button_tv"));
    }

    public void showText(String text) {
        mProgressBar.setVisibility(GONE);
        label.setVisibility(VISIBLE);
        label.setText(text);
    }

    public void showLoading() {
        mProgressBar.setVisibility(VISIBLE);
        label.setVisibility(GONE);
    }

    public void hideLoading() {
        mProgressBar.setVisibility(GONE);
        label.setVisibility(VISIBLE);
    }

    @Override
    public void setEnabled(boolean enable) {
        super.setEnabled(enable);
        int id;
        if (enable) {
            setTextColor(ResUtils.getColorId("m4399_ope_bind_white"));
            id = ResUtils.getDrawableId("m4399_ope_bind_button_now_bg");
        } else { // 不可用
            setTextColor(ResUtils.getColorId("m4399_ope_sure_ban_txt"));
            id = ResUtils.getDrawableId("m4399_ope_sure_ban_bg");
        }
        setBackgroundResource(id);
    }

    public void setTextColor(int color) {
        // Takes a colour resource id, not a colour value, and looks it up through the resources.
        label.setTextColor(getContext().getResources().getColor(color));
    }
}
