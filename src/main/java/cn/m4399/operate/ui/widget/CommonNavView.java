/*
 * A navigation bar that inflates its layout and forwards clicks on its left area and right
 * controls to one optional NavListener. The right side is either a clickable text area or a
 * button, and setRightButton switches to the button; both report onRightClick. showLogo swaps the
 * back image for a logo and stops left clicks from reaching the listener.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import cn.m4399.recharge.utils.common.ResUtils;

public class CommonNavView extends RelativeLayout {

  private TextView leftText;// 导航左边文字
  private TextView rightText;// 导航右边文字
  private Button rightButton;// 导航右边按钮

  private ImageView logoImage;// 导航 logo 图片
  private LinearLayout leftLayout;// 左边导航栏可点击
  private LinearLayout rightLayout;// 右边导航栏可点击

  private NavListener navListener;
  private ImageView backImage;
  /**
   * Set by showLogo and never cleared, so once the logo is shown, left clicks stay ignored for the
   * life of the view.
   */
  private boolean logoMode = false;

  public CommonNavView(Context context, AttributeSet attrs) {
    super(context, attrs);

    init(context);
    // The right text, where the layout gives one (android:text); else the nav bar's own.
    TypedArray typedArray = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
    if (typedArray.hasValue(0)) {
      rightText.setText(typedArray.getText(0));
    }
    typedArray.recycle();
  }

  private void init(Context context) {
    View rootView = LayoutInflater.from(context)
        .inflate(ResUtils.getLayoutId("m4399_ope_common_nav_bar"), this);
    leftLayout = (LinearLayout) rootView.findViewById(ResUtils.getId("nav_left"));
    rightLayout = (LinearLayout) rootView.findViewById(ResUtils.getId("nav_right"));

    leftText = (TextView) rootView.findViewById(ResUtils.getId("nav_left_tv"));
    rightText = (TextView) rootView.findViewById(ResUtils.getId("nav_right_tv"));
    rightButton = (Button) rootView.findViewById(ResUtils.getId("nav_right_btn"));
    logoImage = (ImageView) rootView.findViewById(ResUtils.getId("nav_logo_img"));
    backImage = (ImageView) rootView.findViewById(ResUtils.getId("nav_back_img"));
    bindListeners();
  }

  private void bindListeners() {
    // Clicks made before setNavListener is called, or after the listener is set to null, are
    // dropped.
    leftLayout.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (navListener != null && !logoMode) {
          navListener.onLeftClick();
        }
      }
    });

    // The right area and the right button both map to onRightClick, so the listener cannot tell
    // which one was tapped.
    rightLayout.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (navListener != null) {
          navListener.onRightClick();
        }
      }
    });
    rightButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (navListener != null) {
          navListener.onRightClick();
        }
      }
    });
  }

  /**
   * 显示 logo. 隐藏 backImage 添加 点击失效
   */
  public void showLogo() {
    logoImage.setVisibility(View.VISIBLE);
    backImage.setVisibility(View.GONE);
    logoMode = true;
  }

  /**
   * 隐藏返回按钮
   */
  public void hideBackImage() {
    // Only hides the image; unlike showLogo, it leaves left clicks going to the listener.
    backImage.setVisibility(View.GONE);
  }

  /**
   * Replaces any earlier listener; passing null turns off all callbacks.
   */
  public void setNavListener(NavListener listener) {
    navListener = listener;
  }

  /**
   * 设置左边文字
   */
  public void setLeftText(String text) {
    leftText.setText(text);
  }

  /**
   * 设置右边按钮显示
   */
  public void setRightButton(String text) {
    // Hides the right text area so that only the button takes right-side clicks.
    rightButton.setVisibility(View.VISIBLE);
    rightButton.setText(text);
    rightLayout.setVisibility(View.GONE);
  }

  public interface NavListener {
    void onLeftClick();

    void onRightClick();
  }
}
