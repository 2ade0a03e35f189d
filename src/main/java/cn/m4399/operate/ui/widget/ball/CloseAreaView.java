/*
 * Bottom-of-screen drop area shown as its own window. attach() binds the icon and label, builds a
 * separate BallPositioner for the activity and adds the window centred horizontally near the
 * screen bottom. onAttachedToWindow() sizes the view from the positioner's window dimensions.
 * setHighlighted() and clearHighlight() switch the icon, text colour and text between the active
 * and idle looks.
 */
package cn.m4399.operate.ui.widget.ball;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResUtils;

/**
 * Description 关闭悬浮球区域
 */
public class CloseAreaView extends RelativeLayout {
    private WindowManager windowManager;
    
    private ImageView icon;
    private TextView contentText;
    
    private BallPositioner position;
    /**
     * Taken from the positioner in attach(). They size the window, and width and height are also
     * read by onAttachedToWindow().
     */
    private int bottomMargin;
    private int height;
    private int width;

    public CloseAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 刘海屏处理
     * @return 系统是否配置了内置显示屏刘海
     */
    private boolean hasDisplayCutout() {
        // getIdentifier() returns 0 when no such resource exists, so any positive id means the
        // framework defines the cutout setting.
        return getResources().getIdentifier("config_mainBuiltInDisplayCutout", "string", "android") > 0;
    }

    public BallPositioner getPosition() {
        return position;
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

    public void setHighlighted() {
        icon.setImageResource(ResUtils.getDrawableId("m4399_ope_ball_rubbish_in"));
        contentText.setTextColor(getContext().getResources().getColor(ResUtils.getColorId("m4399_ope_ball_tv_in")));
        contentText.setText(ResUtils.getString("m4399_ope_pop_close_area_content_in"));
    }

    public void clearHighlight() {
        icon.setImageResource(ResUtils.getDrawableId("m4399_ope_ball_rubbish"));
        contentText.setTextColor(getContext().getResources().getColor(ResUtils.getColorId("m4399_ope_usercenter_white")));
        contentText.setText(ResUtils.getString("m4399_ope_pop_close_area_content"));
    }

    public void attach(Activity activity) {
        icon = (ImageView) findViewById(ResUtils.getId("ball_close_img"));
        contentText = (TextView) findViewById(ResUtils.getId("ball_close_tv"));


        // init position
        position = new BallPositioner(activity);
        width = position.getWindowWidth();
        height = position.getWindowHeight();
        bottomMargin = position.getBottomMargin();

        // 界面添加
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = position.createWindowParams(activity.getWindow().getDecorView().getWindowToken());
        // Centres the area horizontally using half the screen minus half the view. With a cutout,
        // the real display width is used; for example, 1080 and 300 give 540 - 150 = 390.
        params.x = ((hasDisplayCutout() ? position.getRealWidth() : position.getScreenWidth()) >> 1) - (width >> 1);
        // Places the view's bottom edge bottomMargin pixels above the screen bottom.
        params.y = position.getScreenHeight() - height - bottomMargin;
        // Skips adding when the view already has a parent, so a repeated attach() does not add it
        // twice.
        if (null != windowManager && getParent() == null) {
            windowManager.addView(this, params);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Applied after super, sizing the view to the positioner's window width and height.
        RelativeLayout.LayoutParams params = new LayoutParams(width, height);
        setLayoutParams(params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
