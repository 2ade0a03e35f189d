/*
 * Builds the account-settings screen inside UserCenterActivity: rows for profile info, phone
 * binding, ID verification, password change and logout, plus a radio group that switches between
 * test and production servers. onCreateView finds the views, registers this fragment as the
 * activity's refresh listener, then fills the rows from SdkCore's cached UserInfo. Clicks go
 * through onClick. Phone binding and password change first pass AccountNavigator.openVerify, whose
 * callback hands two URLs to openWebPage. That page's success hook then revalidates the user or
 * forces a logout. The phoneBound and idCardChecked flags are set by the update methods and read
 * by onClick to decide whether a row still acts.
 */
package cn.m4399.operate.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import cn.m4399.operate.User;
import cn.m4399.operate.info.UserInfo;
import cn.m4399.operate.support.ApiUrls;
import cn.m4399.operate.support.FragmentFactory;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.StatsReporter;
import cn.m4399.operate.control.accountcenter.AccountJsHandler;
import cn.m4399.operate.control.accountcenter.AccountSession;
import cn.m4399.operate.control.accountcenter.AccountNavigator;
import cn.m4399.operate.control.accountcenter.JsResultListener;
import cn.m4399.operate.control.accountcenter.UserValidator;
import cn.m4399.operate.common.SdkStateChecker;
import cn.m4399.operate.common.ToastUtils;
import cn.m4399.operate.ui.activity.CommonActivity;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.widget.CommonNavView;
import cn.m4399.operate.ui.widget.DialogCommon;
import cn.m4399.operate.ui.widget.UserCenterItemView;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.NetworkUtils;
import cn.m4399.recharge.utils.common.ResUtils;

/**
 * 个人中心
 */
public class PersonalSettingFragment extends Fragment implements
    View.OnClickListener, UserCenterActivity.RefreshListener {

  private CommonNavView navView;
  private UserCenterItemView personalInfoItem;
  private UserCenterItemView bindPhoneItem;
  private UserCenterItemView bindIdItem;
  private UserCenterItemView changePwdItem;
  private UserCenterItemView logoutItem;

  private UserInfo userInfo;
  // 手机是否绑定过，电话绑定过，就不允许点击了
  private boolean phoneBound;
  // 身份认证信息是否认证过
  private boolean idCardChecked;
  // Test environment switch
  private RadioGroup envSwitchGroup;
  private RadioButton productRadio;
  private RadioButton testRadio;

  /**
   * Callback that openWebPage fires once a page finishes loading with "result=success" in its URL.
   */
  private interface WebResultListener {
    void onResult(CustomWebFragment webFragment, WebView view, String url);
  }

  /**
   * Pushes a CustomWebFragment that loads topUrl, and uses url as a fallback if topUrl fails to
   * load. It returns at once while a web view is already active, so repeated taps never stack two
   * pages.
   */
  private void openWebPage(final String topUrl, final String url, String fragTitle, final WebResultListener webResultListener) {
    if (CustomWebFragment.isWebViewActive()) {
      return;
    }
    CustomWebFragment webFragment = new CustomWebFragment();
    webFragment.setTitle(fragTitle);
    webFragment.setUrl(topUrl);
    webFragment.setContainerId(ResUtils.getId("framelayout"));
    AccountNavigator.pushFragment(getActivity(), webFragment);
    final AccountJsHandler jsHandler = new AccountJsHandler();
    jsHandler.setListener(new JsResultListener() {
      @Override
      public void onError(String message) {
        AccountNavigator.dismissLoading(getActivity());
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
      }

      @Override
      public void onSuccess(String message) {
        AccountNavigator.dismissLoading(getActivity());
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
      }
    });
    // The name "TimeoutCheck" must match the window.TimeoutCheck call injected in onPageFinished;
    // the handler's callbacks dismiss the loading indicator and toast its message.
    webFragment.addJavascriptInterface(jsHandler, "TimeoutCheck");
    webFragment.setCustomWebClient(new CustomWebClient() {
      @Override
      public void onClose(CustomWebFragment closedFragment) {
        super.onClose(closedFragment);
        AccountNavigator.dismissLoading(PersonalSettingFragment.this.getActivity());
      }

      @Override
      public void onPageFinished(CustomWebFragment loadedFragment, WebView view, String pageUrl) {
        // After every page load, passes the page body to the JS handler so it can report a result
        // through its listener.
        view.loadUrl("javascript:window.TimeoutCheck.checkResponse(document.body.innerHTML);");
        super.onPageFinished(loadedFragment, view, pageUrl);
        if (pageUrl.indexOf("result=success") > 0) {
          if (webResultListener != null) {
            webResultListener.onResult(loadedFragment, view, pageUrl);
            AccountNavigator.dismissLoading(PersonalSettingFragment.this.getActivity());
          }
        }
      }

      @Override
      public void onReceivedError(CustomWebFragment failedFragment, WebView view, int errorCode, String description,
          String failingUrl) {
        super.onReceivedError(failedFragment, view, errorCode, description, failingUrl);
        // Fallback: if topUrl itself fails and url is non-empty and different, url is loaded into
        // the same WebView. Failures of any other URL are left to the superclass.
        if (failingUrl.equals(topUrl)) {
          if (!TextUtils.isEmpty(url) && !url.equals(topUrl)) {
            view.loadUrl(url);
          }
        }
      }
    });
  }

  private void bindClickListeners() {
    personalInfoItem.setOnClickListener(this);
    bindPhoneItem.setOnClickListener(this);
    bindIdItem.setOnClickListener(this);
    changePwdItem.setOnClickListener(this);
    logoutItem.setOnClickListener(this);
  }

  /**
   * Sets the radios from ApiUrls.testEnv. A change only stores the mode through
   * NetworkUtils.setTestMode and leaves ApiUrls.testEnv alone, so the toast tells the user a
   * restart is needed.
   */
  private void initEnvSwitch(View v) {
    envSwitchGroup = (RadioGroup) v.findViewById(ResUtils.getId("environ_switch"));
    productRadio = (RadioButton) v.findViewById(ResUtils.getId("product_radio"));
    testRadio = (RadioButton) v.findViewById(ResUtils.getId("test_radio"));
    if (ApiUrls.testEnv) {
      testRadio.setChecked(true);
      productRadio.setChecked(false);
    } else {
      testRadio.setChecked(false);
      productRadio.setChecked(true);
    }
    envSwitchGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == ResUtils.getId("product_radio")) {
          NetworkUtils.setTestMode(getActivity(), false);
        } else if (checkedId == ResUtils.getId("test_radio")) {
          NetworkUtils.setTestMode(getActivity(), true);
        }
        ToastUtils.show(getActivity(), "重启游戏才生效~");
      }
    });
  }

  /**
   * Must run after the item views are found, and must cache userInfo before updatePhoneText and
   * updateIdCardState, because both dereference that field.
   */
  private void initItems() {
    userInfo = SdkCore.getInstance().getUserInfo();

    personalInfoItem.setTitle(ResUtils.getString("m4399_ope_perfect_info_title"));
    bindPhoneItem.setTitle(ResUtils.getString("m4399_ope_usercenter_action_bind_phone"));
    bindIdItem.setTitle(ResUtils.getString("m4399_ope_setting_id_bind"));
    changePwdItem.setTitle(ResUtils.getString("m4399_ope_usercenter_action_change_pwd"));
    logoutItem.setTitle(ResUtils.getString("m4399_ope_usercenter_action_logout"));

    // The profile row is only ever made visible here, when the VIP state is nonzero; otherwise it
    // keeps its layout visibility.
    if (userInfo.getVipState() != 0) {
      personalInfoItem.setVisibility(View.VISIBLE);
    }
    updatePhoneText();
    updateIdCardState();
  }

  private void showLogoutDialog() {
    final DialogCommon dialog = new DialogCommon(getActivity());
    DialogCommon.Params params = new DialogCommon.Params();
    params.title = ResUtils.getString("m4399_ope_warnning");
    params.message = ResUtils.getString("m4399_ope_usercenter_logout_warnning_msg");
    // Cancel is listed first and confirm second; only confirm leads to logout.
    params.buttons = new String[]{ResUtils.getString("m4399_ope_cancel"),
        ResUtils.getString("m4399_ope_confirm")};
    dialog.setup(params, new DialogCommon.OnConfirmClickListener() {
      @Override
      public void onConfirmClick() {
        dialog.dismiss();
        logout();
      }
    }, new DialogCommon.OnCancelClickListener() {
      @Override
      public void onCancelClick() {
        dialog.dismiss();
      }
    });
    dialog.show();
  }

  /**
   * Finishes the host activity before calling AccountSession.logout.
   */
  private void logout() {
    getActivity().finish();
    AccountSession.logout(true, false);
  }

  @Override
  public void onRefresh() {
    // States 0 and 4 mean nothing changed and nothing is done. Any other state marks the ID as
    // verified, locks the row the same way updateIdCardState does, then revalidates the user in
    // the background. A failed revalidation is ignored and a success is only logged.
    if (SdkCore.getInstance().getUserInfo().getIdCardState() == 0
        || SdkCore.getInstance().getUserInfo().getIdCardState() == 4) {// 用户状态未改变
    } else {// 用户状态已改变，重新验证用户
      idCardChecked = true;
      bindIdItem.setRightContent(ResUtils.getString("m4399_ope_setting_has_checked"));
      bindIdItem.hideArrow();
      bindIdItem.setEnabled(false);
      UserValidator userValidator = new UserValidator();
      userValidator.validate(getActivity(), true, new UserValidator.ValidateListener() {
        @Override
        public void onFailure(int code, String msg, String originalResponse) {
        }

        @Override
        public void onSuccess(User user) {
          if (null != getActivity() && !getActivity().isFinishing()) {
            Logger.debug("reValidateUser finished");
          } else {
            Logger.debug("PersonalSettingFragment is finished!");
          }
        }
      });
    }
  }

  /**
   * Null or empty bound phone means unbound: it shows the "not bound" text in one color and clears
   * phoneBound. Otherwise it shows the number in another color and sets phoneBound, which makes
   * the row's click only toast.
   */
  public void updatePhoneText() {
    // 电话绑定状态
    if (TextUtils.isEmpty(userInfo.getBindedPhone())) {
      phoneBound = false;
      bindPhoneItem.setRightContentWithColor(
          ResUtils.getString("m4399_ope_usercenter_no_bind"),
          SdkCore.getInstance().getAppContext().getResources()
              .getColor(ResUtils.getColorId("m4399_ope_ball_tv_in")));
    } else {
      phoneBound = true;
      bindPhoneItem.setRightContentWithColor(userInfo.getBindedPhone(),
          SdkCore.getInstance().getAppContext().getResources()
              .getColor(ResUtils.getColorId("m4399_ope_right_content_color")));
    }
  }

  /**
   * With state 0 or 4 the row stays clickable and idCardChecked is false. Any other state shows
   * "verified", hides the arrow and disables the row, so onClick never opens ID binding again.
   */
  public void updateIdCardState() {
    if (userInfo.getIdCardState() == 0
        || userInfo.getIdCardState() == 4) {// 用户状态未改变
      idCardChecked = false;
      bindIdItem.setRightContent(ResUtils.getString("m4399_ope_setting_click_upd"));
      bindIdItem.setEnabled(true);
    } else {
      idCardChecked = true;
      bindIdItem.setRightContent(ResUtils.getString("m4399_ope_setting_has_checked"));
      bindIdItem.hideArrow();
      bindIdItem.setEnabled(false);
    }
  }

  /**
   * On success the dialog cannot be cancelled by back or outside touch and has only a confirm
   * button, so the user must log out after changing the password.
   */
  public void onChangePwd(String top, String bottom) {
    openWebPage(top, bottom,
        ResUtils.getString("m4399_ope_usercenter_action_change_pwd"),
        new WebResultListener() {
          @Override
          public void onResult(CustomWebFragment webFragment, WebView view, String url) {
            final DialogCommon dialog = new DialogCommon(getActivity());
            DialogCommon.Params params = new DialogCommon.Params();
            params.title = ResUtils.getString("m4399_ope_warnning");
            params.message = ResUtils.getString("m4399_ope_usercenter_change_pwd_warnning_msg");
            params.buttons = new String[]{ResUtils.getString("m4399_ope_confirm")};
            dialog.setup(params, new DialogCommon.OnConfirmClickListener() {
              @Override
              public void onConfirmClick() {
                dialog.dismiss();
                logout();
              }
            }, null);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
          }
        });
  }

  public void onBindPhone(String top, String bottom) {
    openWebPage(top, bottom,
        ResUtils.getString("m4399_ope_usercenter_action_bind_phone"),
        new WebResultListener() {
          @Override
          public void onResult(CustomWebFragment webFragment, WebView view, String url) {
            // After phone binding succeeds, the user is revalidated. updatePhoneText runs on
            // success even when the activity is gone; only the toasts are guarded.
            if (null != getActivity()) {
              UserValidator userValidator = new UserValidator();
              userValidator.validate(getActivity(), true, new UserValidator.ValidateListener() {
                @Override
                public void onFailure(int code, String message, String originalResponse) {
                  if (null != getActivity()) {
                    Toast.makeText(
                        getActivity(),
                        ResUtils.getString("m4399_ope_error_unlogin"),
                        Toast.LENGTH_SHORT).show();
                  }
                }

                @Override
                public void onSuccess(User user) {
                  if (null != getActivity()) {
                    Toast.makeText(
                        getActivity(),
                        ResUtils.getString("m4399_ope_usercenter_action_bind_phone_success"),
                        Toast.LENGTH_LONG).show();
                  }
                  updatePhoneText();
                }
              });
            }
          }
        });
  }

  @Override
  public void onClick(View v) {
    // Rows are matched by resource ID. Every row except logout first checks
    // SdkStateChecker.exitIfNoConfig and does nothing further when it returns true. The numbers
    // passed to StatsReporter.report are per-row event codes.
    if (v.getId() == ResUtils.getId("personal_info")) {
      if (!SdkStateChecker.exitIfNoConfig(getActivity())) {
        StatsReporter.report(26);
        AccountNavigator.pushFragment(getActivity(), new PerfectInfoFragment());
      }
    } else if (v.getId() == ResUtils.getId("personal_bind_phone")) {
      if (SdkStateChecker.exitIfNoConfig(getActivity())) {
        return;
      }
      StatsReporter.report(22);
      // Once a phone is bound, the row only toasts; no rebind flow is offered.
      if (phoneBound) {
        ToastUtils.show(getActivity(),
            ResUtils.getString("m4399_ope_usercenter_action_bind_phone_exist"));
      } else {
        AccountNavigator.openVerify(getActivity(), ApiUrls.baseUrl, ApiUrls.bindPhonePath,
            new AccountNavigator.VerifyListener() {
              @Override
              public void onVerify(String top, String bottom) {
                onBindPhone(top, bottom);
              }
            });
      }
    } else if (v.getId() == ResUtils.getId("personal_bind_id")) {
      if (!SdkStateChecker.exitIfNoConfig(getActivity())) {
        StatsReporter.report(25);
        // Opens CommonActivity on the ID-bind fragment, with the extras read by that activity.
        // startActivityForResult is called on the activity, so request code 1001 returns to the
        // activity's result handler, not this fragment's.
        if (!idCardChecked) {
          Intent intent = new Intent(SdkCore.getInstance().getActivity(), CommonActivity.class);
          Bundle b = new Bundle();
          b.putInt("fragment_type", FragmentFactory.ID_BIND);
          b.putBoolean("is_ban_close", false);
          b.putBoolean("show_cancel", true);
          b.putBoolean("should_activate", false);
          intent.putExtras(b);
          getActivity().startActivityForResult(intent, 1001);
        }
      }
    } else if (v.getId() == ResUtils.getId("personal_pwd")) {
      if (SdkStateChecker.exitIfNoConfig(getActivity())) {
        return;
      }
      StatsReporter.report(23);
      AccountNavigator.openVerify(getActivity(), ApiUrls.baseUrl, ApiUrls.changePwdPath,
          new AccountNavigator.VerifyListener() {
            @Override
            public void onVerify(String top, String bottom) {
              onChangePwd(top, bottom);
            }
          });
    } else if (v.getId() == ResUtils.getId("personal_logout")) {
      StatsReporter.report(24);
      showLogoutDialog();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // When exitIfNoConfig returns true, the superclass view is returned and none of the setup
    // below runs. The fields then stay null, so onRefresh and the update methods must not be
    // reached in that state.
    if (SdkStateChecker.exitIfNoConfig(getActivity())) {
      return super.onCreateView(inflater, container, savedInstanceState);
    }
    View v = inflater.inflate(ResUtils.getLayoutId("m4399_ope_personal_setting"), container, false);

    personalInfoItem = (UserCenterItemView) v.findViewById(ResUtils.getId("personal_info"));
    bindPhoneItem = (UserCenterItemView) v.findViewById(ResUtils.getId("personal_bind_phone"));
    bindIdItem = (UserCenterItemView) v.findViewById(ResUtils.getId("personal_bind_id"));
    changePwdItem = (UserCenterItemView) v.findViewById(ResUtils.getId("personal_pwd"));
    logoutItem = (UserCenterItemView) v.findViewById(ResUtils.getId("personal_logout"));
    navView = (CommonNavView) v.findViewById(ResUtils.getId("personal_nav"));
    navView.setLeftText(ResUtils.getString("m4399_ope_usercenter_nav_title"));
    navView.setRightButton(ResUtils.getString("m4399_ope_usercenter_back_to_game"));
    navView.setNavListener(new CommonNavView.NavListener() {
      @Override
      public void onLeftClick() {
        // Back pops the top entry of the activity's support back stack; the getFragments result is
        // unused.
        getActivity().getSupportFragmentManager().getFragments();
        getActivity().getSupportFragmentManager().popBackStack();
      }

      @Override
      public void onRightClick() {
        if (getActivity() != null) {
          getActivity().finish();
        }
      }
    });

    ((UserCenterActivity) getActivity()).setRefreshListener(this);
    // Setup order matters: views first, then data (initItems), then click listeners, then the
    // environment switch. The cast above requires the host to be a UserCenterActivity.
    initItems();
    bindClickListeners();
    initEnvSwitch(v);

    return v;
  }
}
