/*
 * Row for the user-centre list, built by inflating a title, right-hand content text and an arrow
 * into this LinearLayout. Callers set the title, show content text with or without a colour, and
 * can hide the arrow.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResUtils;

/**
 * 个人中心列表上的一个 item
 * <p>
 * 一般情况下 item 的组成： 左边一个固定的 title 文字，右边是一个动态变化的 content， 最右边是一个小箭头。
 */
public class UserCenterItemView extends LinearLayout {

    private TextView titleView;
    private TextView rightContentView;
    private ImageView arrowView;

    public UserCenterItemView(Context context) {
        super(context);
        initView(context);
    }

    public UserCenterItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // Passing this as root attaches the inflated children here, so v is this layout and the
        // lookups search its children.
        View v = LayoutInflater.from(context).inflate(ResUtils.getLayoutId("m4399_ope_view_usercenter_custom_item"), this);
        titleView = (TextView) v.findViewById(ResUtils.getId("usercenter_action_item_title"));
        rightContentView = (TextView) v.findViewById(ResUtils.getId("usercenter_action_item_right_content"));
        arrowView = (ImageView) v.findViewById(ResUtils.getId("usercenter_action_item_arrow"));
    }

    public void setRightContent(String content) {
        rightContentView.setText(content);
        // Each content setter also makes the content visible; rows that never set content keep the
        // visibility their layout gives it.
        rightContentView.setVisibility(View.VISIBLE);
    }

    public void setRightContentWithColor(String content, int color) {
        // color is a colour value, not a resource id, so it is applied directly.
        rightContentView.setTextColor(color);
        rightContentView.setText(content);
        rightContentView.setVisibility(View.VISIBLE);
    }

    public void hideArrow() {
        // INVISIBLE, unlike GONE, keeps the space the arrow takes up in the layout.
        arrowView.setVisibility(INVISIBLE);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
