/*
 * Inflates the navigation bar layout into itself and keeps references to its title, logo, back
 * controls and right-side group. The title view, right group and back-to-game button have package
 * access, so other widgets in this package can reach them directly; setTitle is the public way to
 * change the title.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResUtils;

/**
 * Navigation bar with a title, logo, back controls and a right view group.
 */
public class NavigationBarView extends LinearLayout {
    TextView titleView = null;
    LinearLayout rightViewGroup = null;
    private LinearLayout leftLayout;
    private ImageView logoView;
    private ImageView backView;
    Button backToGameButton = null;

    /**
     * This is the only constructor, so the bar is created from XML layouts.
     */
    public NavigationBarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    private void initViews(Context context) {
        // Passing this as the root attaches the layout to the bar and returns the bar itself, so
        // each lookup searches its children.
        View view = LayoutInflater.from(context).inflate(ResUtils.getLayoutId("m4399_ope_view_navigation_bar"), this);

        rightViewGroup = (LinearLayout) view.findViewById(ResUtils.getId("navigation_right_view_group"));
        titleView = (TextView) view.findViewById(ResUtils.getId("navigation_title"));
        backToGameButton = (Button) view.findViewById(ResUtils.getId("back_to_game"));
        logoView = (ImageView) view.findViewById(ResUtils.getId("navigation_logo"));
        backView = (ImageView) view.findViewById(ResUtils.getId("navigation_back"));
        leftLayout = (LinearLayout) view.findViewById(ResUtils.getId("navigation_left"));
    }

    /**
     * Does nothing when the layout has no title view.
     */
    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }
}
