/*
 * A two-button alert dialog whose content is set through a Builder that fills a BuildParams
 * object. Builder.create fills in a default theme and layout, then returns one cached
 * CommonAlertDialog that holds a reference to the same BuildParams. Views are looked up and
 * configured in onCreate, so params changed before the first show still take effect. Sure and
 * cancel taps go to DialogInterface listeners, and showLoading and hideLoading toggle a progress
 * bar once the views exist.
 */
package cn.m4399.operate.ui.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import cn.m4399.recharge.utils.common.ResUtils;

public class CommonAlertDialog extends AlertDialog {

  /**
   * Shared with the Builder that created this dialog, not copied, so Builder setters write into
   * this same object.
   */
  protected BuildParams params;

  private TextView titleText;
  private TextView sureText;
  private TextView cancelText;
  private LinearLayout sureLayout;
  private View centerLine;
  private ProgressBar loadingBar;

  public CommonAlertDialog(Context context, BuildParams params) {
    super(context, params.themeId);
    this.params = params;
  }

  /**
   * Needs onCreate to have run, because before that the view fields are still null. It disables
   * only the cancel text; the sure button stays clickable.
   */
  public void showLoading() {
    cancelText.setEnabled(false);
    loadingBar.setVisibility(View.VISIBLE);
  }

  public void hideLoading() {
    cancelText.setEnabled(true);
    loadingBar.setVisibility(View.GONE);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(params.layoutId);
    titleText = (TextView) findViewById(ResUtils.getId("alert_title"));
    sureText = (TextView) findViewById(ResUtils.getId("alert_sure_tv"));
    cancelText = (TextView) findViewById(ResUtils.getId("alert_cancel"));
    sureLayout = (LinearLayout) findViewById(ResUtils.getId("alert_sure"));
    loadingBar = (ProgressBar) findViewById(ResUtils.getId("alert_loading"));
    centerLine = findViewById(ResUtils.getId("center_line"));
    setupViews();
  }

  /**
   * Each button is hidden when its text is empty, and the remaining button gets the single-button
   * background; with both texts empty, both buttons are hidden.
   */
  private void setupViews() {
    // The extra click target is wired only when both an id and a listener were given.
    if (params.viewId != 0 && params.viewClickListener != null) {
      findViewById(params.viewId).setOnClickListener(params.viewClickListener);
    }
    if (!TextUtils.isEmpty(params.title)) {
      titleText.setText(params.title);
    }
    if (!TextUtils.isEmpty(params.cancelMessage)) {
      cancelText.setText(params.cancelMessage);
      if (params.cancelListener != null) {
        cancelText.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Clickable is turned off around the callback and restored after it. The dialog is not
            // dismissed here, so a listener that wants it closed must dismiss it. With
            // clickBlocked true, the tap does nothing.
            cancelText.setClickable(false);
            if (!params.clickBlocked) {
              // Passes 0 for cancel and 1 for sure, not the DialogInterface BUTTON_ constants, so
              // a listener shared with other dialogs must check these values.
              params.cancelListener.onClick(CommonAlertDialog.this, 0);
            }
            cancelText.setClickable(true);
          }
        });
      }
    } else {
      centerLine.setVisibility(View.GONE);
      cancelText.setVisibility(View.GONE);
      sureLayout.setBackgroundResource(ResUtils.getDrawableId("m4399_ope_dialog_button_bg_single"));
    }
    if (!TextUtils.isEmpty(params.sureMessage)) {
      sureText.setText(params.sureMessage);
      if (params.sureListener != null) {
        sureLayout.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            sureLayout.setClickable(false);
            if (!params.clickBlocked) {
              params.sureListener.onClick(CommonAlertDialog.this, 1);
            }
            sureLayout.setClickable(true);
          }
        });
      }
    } else {
      centerLine.setVisibility(View.GONE);
      sureLayout.setVisibility(View.GONE);
      cancelText.setBackgroundResource(ResUtils.getDrawableId("m4399_ope_dialog_button_bg_single"));
    }

    // cancelable defaults to false, so back and outside touches are ignored unless
    // setCancelable(true) was called.
    setCanceledOnTouchOutside(params.cancelable);
    setCancelable(params.cancelable);

    // lineSpacing defaults to 0, so without setLineSpacing the title keeps its normal spacing
    // (extra 0, multiplier 1.0).
    titleText.setLineSpacing(params.lineSpacing, 1.0f);
  }

  /**
   * Setters return the builder for chaining, and the constructor accepts only an Activity context.
   */
  public static class Builder {
    BuildParams params;
    private CommonAlertDialog dialog;

    public Builder(Context context) {
      if (!(context instanceof Activity)) {
        throw new IllegalArgumentException(
            "Only Activit context can be used to create CommonAlertDialog");
      }
      params = new BuildParams(context);
    }

    public Builder setTheme(int themeId) {
      params.themeId = themeId;
      return this;
    }

    public Builder setLayout(int layoutId) {
      params.layoutId = layoutId;
      return this;
    }

    public Builder setLineSpacing(float lineSpacing) {
      params.lineSpacing = lineSpacing;
      return this;
    }

    public Builder setViewClickListener(int viewId, View.OnClickListener listener) {
      params.viewId = viewId;
      params.viewClickListener = listener;
      return this;
    }

    public Builder setTitle(CharSequence title) {
      params.title = title;
      return this;
    }

    public Builder setSureButton(CharSequence sureText, DialogInterface.OnClickListener listener) {
      params.sureMessage = sureText;
      params.sureListener = listener;
      return this;
    }

    public Builder setCancelButton(CharSequence cancelText, DialogInterface.OnClickListener listener) {
      params.cancelMessage = cancelText;
      params.cancelListener = listener;
      return this;
    }

    public CommonAlertDialog create() {
      // Zero or negative ids mean unset, so the resource lookups supply defaults; for example, a
      // builder with no setTheme call gets the m4399ActivityTheme style.
      if (params.themeId <= 0) {
        params.themeId = ResUtils.getStyleId("m4399ActivityTheme");
      }
      if (params.layoutId <= 0) {
        params.layoutId = ResUtils.getLayoutId("m4399_ope_common_alert_dialog");
      }
      return createDialog();
    }

    protected CommonAlertDialog createDialog() {
      // The first dialog built is kept, so calling create again returns the same instance. Setters
      // called afterwards still change its params because both share one object.
      if (dialog == null) {
        dialog = new CommonAlertDialog(params.context, params);
      }
      return dialog;
    }

    public Builder setCancelable(boolean cancelable) {
      params.cancelable = cancelable;
      return this;
    }

    public Builder setClickBlocked(boolean clickBlocked) {
      params.clickBlocked = clickBlocked;
      return this;
    }
  }

  protected static class BuildParams {
    public Context context;
    public int layoutId;
    public int themeId;

    public CharSequence title;
    public CharSequence sureMessage;
    public DialogInterface.OnClickListener sureListener;
    public CharSequence cancelMessage;
    public DialogInterface.OnClickListener cancelListener;

    public boolean cancelable = false;
    public float lineSpacing;
    public int viewId;
    public View.OnClickListener viewClickListener;
    /**
     * When true, both button handlers skip their listeners, so taps have no effect.
     */
    public boolean clickBlocked = false;

    public BuildParams(Context context) {
      this.context = context;
    }

    @Override public String toString() {
      return "BuildParams ]";
    }
  }
}
