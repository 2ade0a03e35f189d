/*
 * A title bar with a left area, a right area and a help icon, all from one layout. The constructor
 * looks up the views and sends clicks on the two side areas to whichever NavBarListener is set at
 * click time. The listener can therefore be set or replaced after construction, and clicks are
 * ignored while none is set. The text setters also make their label visible.
 */
package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResUtils;

/**
 * 充值导航条
 */
public class RechargeNavBarView extends RelativeLayout {
    private LinearLayout leftView;
    private LinearLayout rightView;
    private TextView leftText;
    private TextView rightText;
    private ImageView helpView;

    private NavBarListener listener;

    /**
     * Receives clicks from the two side areas; the help icon gets no click routing here.
     */
    public interface NavBarListener {
        void onRightClick();

        void onLeftClick();
    }

    public RechargeNavBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
        // Both side areas must exist in the layout, since the listeners are attached without null
        // checks.
        leftView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onLeftClick();
                }
            }
        });
        rightView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRightClick();
                }
            }
        });
    }

    private void initViews(Context context) {
        View view = LayoutInflater.from(context).inflate(ResUtils.getLayoutId("m4399_rec_sec_main_page_title"), this);
        leftView = (LinearLayout) view.findViewById(ResUtils.getId("left_view"));
        rightView = (LinearLayout) view.findViewById(ResUtils.getId("sdk_title_right"));
        leftText = (TextView) view.findViewById(ResUtils.getId("left_tv"));
        rightText = (TextView) view.findViewById(ResUtils.getId("sdk_title_right_tv"));
        helpView = (ImageView) view.findViewById(ResUtils.getId("sdk_help_img"));
    }

    public void setHelpVisible(boolean isVisible) {
        if (helpView != null) {
            helpView.setVisibility(isVisible? VISIBLE : GONE);
        }
    }

    public void setLeftText(String text) {
        if (leftText != null) {
            leftText.setVisibility(VISIBLE);
            leftText.setText(text);
        }
    }

    /**
     * Overloads View.setOnClickListener with a NavBarListener argument rather than overriding it,
     * so passing a View.OnClickListener still sets a handler for the whole bar.
     */
    public void setOnClickListener(NavBarListener l) {
        listener = l;
    }

    public void setRightText(String text) {
        if (rightText != null) {
            rightText.setVisibility(VISIBLE);
            rightText.setText(text);
        }
    }
}
