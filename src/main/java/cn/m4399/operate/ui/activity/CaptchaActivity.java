/*
 * Hosts one verification fragment on a screen whose back key does nothing, and acts as the view
 * side of a SessionController. onCreate reads "fragment_type" and "fragment_url" from the intent,
 * installs the matching fragment, then inflates the layout and builds the controller, progress
 * dialog and nav bar in initViews. The controller is built with this activity as its argument. The
 * activity's callbacks toggle the loading dialog, toast messages, and finish on success or after
 * handing over to LoginActivity. The nav bar's right item triggers logout, and onDestroy releases
 * the controller.
 */
package cn.m4399.operate.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.common.ToastUtils;
import cn.m4399.operate.control.verify.CaptchaView;
import cn.m4399.operate.control.verify.SessionController;
import cn.m4399.operate.info.UserInfo;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.ui.fragment.captcha.EasyBlockCaptchaFragment;
import cn.m4399.operate.ui.fragment.captcha.EasyClickCaptchaFragment;
import cn.m4399.operate.ui.fragment.captcha.SMSCaptchaFragment;
import cn.m4399.operate.ui.widget.CommonNavView;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.ResUtils;

public class CaptchaActivity extends FragmentActivity implements SessionController.SessionListener, CaptchaView {
    /**
     * Created in initViews with this activity as argument and released in onDestroy.
     */
    private SessionController controller;
    /**
     * Null when the intent has no "fragment_url" extra; handed on only to the block and click
     * fragments.
     */
    private String mUrl;
    /**
     * Built in initViews, so showLoading and hideLoading work only after onCreate has run.
     */
    private FtnnProgressDialog progressDialog;

    @Override
    public void goLogin() {
        // The login validate key and extra go to LoginActivity as "login_url" and "backup_url". The
        // activity then finishes, so it is not left under the login screen.
        UserInfo userInfo = SdkCore.getInstance().getUserInfo();
        Intent intent = new Intent(CaptchaActivity.this, LoginActivity.class);
        intent.putExtra("login_url", userInfo.getLoginValidateKey());
        intent.putExtra("backup_url", userInfo.getLoginValidateExtra());
        startActivity(intent);
        finish();
    }

    @Override
    public void showLoading() {
        progressDialog.show();
    }

    @Override
    public void hideLoading() {
        progressDialog.dismiss();
    }

    @Override
    public void onVerifySuccess() {
        ToastUtils.show(this, "验证成功!");
        finish();
    }

    @Override
    public void onMessage(String s) {
        ToastUtils.show(this, s);
    }

    /**
     * Back is consumed and ignored; within this class the screen finishes from onVerifySuccess or
     * goLogin.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Type 2 gives the block fragment and type 3 the click fragment, both with mUrl as
     * "fragment_url". Any other value, such as 1 or 7, gives the SMS fragment with an empty
     * bundle.
     */
    private Fragment createFragment(int type) {
        Bundle bundle = new Bundle();
        Fragment fragment = null;

        switch (type) {
            case 2:
                fragment = new EasyBlockCaptchaFragment();
                bundle.putString("fragment_url", mUrl);
                break;
            case 3:
                fragment = new EasyClickCaptchaFragment();
                bundle.putString("fragment_url", mUrl);
                break;
            default:
                fragment = new SMSCaptchaFragment();
                break;
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing extra defaults to 1, which createFragment maps to the SMS fragment.
        int type = intent.getIntExtra("fragment_type", 1);
        mUrl = intent.getStringExtra("fragment_url");
        getSupportFragmentManager().beginTransaction().replace(ResUtils.getId("verify_content"), createFragment(type)).commitAllowingStateLoss();
        setContentView(ResUtils.getLayoutId("m4399_ope_verify_activity"));
        initViews();
    }

    private void initViews() {
        controller = new SessionController(this);
        progressDialog = new FtnnProgressDialog(CaptchaActivity.this, ResUtils.getString("m4399_ope_loading_page"));
        CommonNavView verifyNav = (CommonNavView) findViewById(ResUtils.getId("verify_nav"));
        // The back image is hidden and left clicks do nothing, so the right item is the nav bar's
        // one action.
        verifyNav.hideBackImage();
        verifyNav.setNavListener(new CommonNavView.NavListener() {
            @Override
            public void onLeftClick() {
            }

            @Override
            public void onRightClick() {
                // Logout goes through the controller.
                controller.logout();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The controller is released before the activity's own teardown.
        controller.release();
        super.onDestroy();
    }
}
