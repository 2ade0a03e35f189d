/*
 * Hosts the user-centre screens in framelayout, choosing the first fragment from the FRG_TYPE
 * extra: the index, the coupon list, a message web page or the coupon guide page. An account
 * change comes back through onActivityResult with request code 6666. switchUser then posts the new
 * refresh token to the SSO endpoint, updates the shared UserInfo and notifies the game's global
 * listener. During the switch, the first fragment receives loading and outcome calls through the
 * nested interfaces. The static needScreenshot flag makes onDestroy hand off to AuthActivity with
 * a screenshot request.
 */
package cn.m4399.operate.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.widget.Toast;

import java.util.List;

import cn.m4399.common.ActionResult;
import cn.m4399.common.ResultCallback;
import cn.m4399.common.http.HttpClient;
import cn.m4399.common.permission.AuthActivity;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.common.SdkStateChecker;
import cn.m4399.operate.control.accountcenter.AccountCenterHelper;
import cn.m4399.operate.control.accountcenter.ComplaintListener;
import cn.m4399.operate.control.accountcenter.ComplaintsJSHandler;
import cn.m4399.operate.info.UserInfo;
import cn.m4399.operate.screenshot.ShareDialog;
import cn.m4399.operate.support.ApiUrls;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.ui.fragment.CouponListFragment;
import cn.m4399.operate.ui.fragment.CustomWebClient;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import cn.m4399.operate.ui.fragment.IndexFragment;
import cn.m4399.recharge.model.RechargeConfig;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResUtils;
import cn.m4399.recharge.utils.common.StringUtils;

import org.apache.http.Header;
import org.json.JSONObject;

public class UserCenterActivity extends FragmentActivity {

    /**
     * Read from FRG_TYPE in onCreate; type 2 also makes onDestroy restore the custom float ball.
     */
    private int fragmentType = 0;
    private String messageUrl;
    /**
     * Public and static, so it is shared by every instance. onDestroy clears it right after
     * starting AuthActivity, so one request starts it once.
     */
    public static boolean needScreenshot = false;
    /**
     * Starts as a no-op, so request code 1001 in onActivityResult can call it before any fragment
     * has set its own.
     */
    private RefreshListener refreshListener = new RefreshListener() {
        @Override
        public void onRefresh() {
        }
    };

    public interface RefreshListener {
        void onRefresh();
    }

    public interface AccountChangeListener {
        void onSwitchFinished();
    }

    /**
     * Implemented by the first fragment to show progress for an account switch; switchUser calls
     * showLoading with 2.
     */
    public interface SwitchUserView {
        void hideLoading();
        void showLoading(int type);
        void onSwitchFailed();
    }

    public void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    /**
     * Posts the refresh token and device info to SSO_LOGIN_URL in the same shape as
     * LoginActivity.ssoLogin. On code 200 the UserInfo is updated when a result is present. The
     * game's init listener then gets onSwitchUserAccountFinished, or the app is relaunched when
     * there is no listener or no built user. Other codes show the server message as a toast.
     */
    private void switchUser(String authCode, String uid, final String platform) {
        HttpClient client = new HttpClient();
        RequestParams param = new RequestParams();
        param.add("refresh_token", authCode);
        param.add("device", SdkCore.getInstance().buildInfoJsonWithUid(uid));
        if (SdkCore.getInstance().getGameInfo().hasGzClient()) {
            param.put("suid", SdkCore.getInstance().getUserInfo().getValidSuid());
        }

        // Only the first fragment in the manager is consulted. getFragments() must hold at least
        // one fragment here, or get(0) throws.
        Fragment fragment = getSupportFragmentManager().getFragments().get(0);
        SwitchUserView switchUserView = fragment instanceof SwitchUserView ? (SwitchUserView) fragment : null;
        AccountChangeListener accountChangeListener = fragment instanceof AccountChangeListener ? (AccountChangeListener) fragment : null;

        client.post(ApiUrls.SSO_LOGIN_URL, param, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                if (switchUserView != null) switchUserView.showLoading(2);
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.debug("onSuccess: [ statusCode=" + statusCode + ", response=" + response + "]");

                if (switchUserView != null) switchUserView.hideLoading();

                if (response.optInt("code") == 200) {
                    UserInfo userInfo = SdkCore.getInstance().getUserInfo();
                    if (response.optJSONObject("result") != null) {
                        // The new uid is compared with the stored one before updateFromJson
                        // overwrites it. On a change, the coupon countdown is stopped and the
                        // float ball records the uid before the update, and a coupon delay is
                        // requested after it.
                        if (!uid.equals(userInfo.getUid())) {
                            SdkCore.getInstance().getCouponDelayManager().stopCountDown();
                            SdkCore.getInstance().getFloatBall().recordForUid(uid);
                            userInfo.updateFromJson(response.optJSONObject("result"), platform);
                            SdkCore.getInstance().getCouponDelayManager().delayCoupon(new ResultCallback() {
                                @Override
                                public void onResult(ActionResult actionResult) {
                                    Logger.info("UserCenterActivity request delay coupon finished");
                                }
                            });
                        } else {
                            userInfo.updateFromJson(response.optJSONObject("result"), platform);
                        }
                    }

                    OperateCenter.OnInitGloabListener initListener = OperateCenter.getInstance().getOnInitGloabListener();
                    // When the first fragment isn't an AccountChangeListener, the listener is
                    // still told the switch finished, while the view, if any, receives
                    // onSwitchFailed.
                    if (initListener != null && userInfo != null && userInfo.buildUser() != null) {
                        initListener.onSwitchUserAccountFinished(true, userInfo.buildUser());
                        if (accountChangeListener != null) {
                            accountChangeListener.onSwitchFinished();
                            // only accounts without a checked id are asked for it
                            if (!userInfo.isIdChecked()) {
                                AccountCenterHelper.showIdCheck(UserCenterActivity.this);
                            }
                        } else {
                            if (switchUserView != null) switchUserView.onSwitchFailed();
                        }
                    } else {
                        // restart the app when there is no listener or no user
                        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                        // FLAG_ACTIVITY_CLEAR_TOP clears the activities above an existing instance
                        // of the launcher activity in the task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                } else {
                    String errorMsg = response.optString("message");
                    Toast toast;
                    // An empty or missing message falls back to the generic switch-failure string.
                    if (StringUtils.isEmpty(errorMsg)) {
                        toast = Toast.makeText(UserCenterActivity.this, ResUtils.getString("m4399_ope_switch_user_failed_error_known"), Toast.LENGTH_SHORT);
                    } else {
                        toast = Toast.makeText(UserCenterActivity.this, errorMsg, Toast.LENGTH_SHORT);
                    }
                    toast.show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Only this String-body failure overload is handled here. It shows the generic
                // toast and tells the view the switch failed.
                Logger.debug("onFailure: [ statusCode=" + statusCode + ", errorResponse=" + responseString + "]");
                Toast.makeText(UserCenterActivity.this, ResUtils.getString("m4399_ope_switch_user_failed_error_known"), Toast.LENGTH_SHORT).show();
                if (switchUserView != null) switchUserView.onSwitchFailed();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 8888 && data != null) {
            Uri uri = data.getData();
            ShareDialog.instance.loadImage(uri);
            return;
        }

        if (requestCode == 1001) {
            refreshListener.onRefresh();
            return;
        }

        if (requestCode == 6666) {// when account changes
            // Only RESULT_OK with data starts switchUser. Cancellation, missing data and any other
            // result code all go to onAccountChangeCancelled, which does nothing.
            if (resultCode == RESULT_CANCELED) {//cancel
                onAccountChangeCancelled();
            } else if (resultCode == RESULT_OK) {//the account changes
                if (data != null) {
                    String authCode = data.getStringExtra("refresh_token");
                    String platform = data.getStringExtra("account_type");
                    String uid = "";
                    if (data.hasExtra("uid")) {
                        // uid may arrive as a String or as a long (getStringExtra then gives null)
                        uid = data.getStringExtra("uid");
                        if (uid == null) {
                            uid = String.valueOf(data.getLongExtra("uid", 0L));
                        }
                    }

                    Logger.debug("After account changed: [" + platform + ", " + uid + "]");

                    switchUser(authCode, uid, platform);
                } else {
                    onAccountChangeCancelled();
                }
            } else {
                onAccountChangeCancelled();
            }
        }
    }

    private void onAccountChangeCancelled() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A true result ends onCreate before the config is read or any fragment is created.
        if (SdkStateChecker.exitIfNoConfig(this)) {
            return;
        }
        setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        fragmentType = getIntent().getIntExtra("FRG_TYPE", 0);
        Fragment fragment = createFragment();
        if (fragment == null) { // no message URL, or a web page is already open
            finish();
            return;
        }
        // The fragment is added before setContentView. The transaction is committed without
        // running immediately, so the framelayout container exists when it executes.
        getSupportFragmentManager().beginTransaction().replace(ResUtils.getId("framelayout"), fragment).commitAllowingStateLoss();
        setContentView(ResUtils.getLayoutId("m4399_ope_activity_usercenter"));
    }

    @Override
    protected void onDestroy() {
        if(fragmentType == 2){
            SdkCore.getInstance().getFloatBall().restoreCustomBall();
        }
        // Runs before super.onDestroy so the hand-off to AuthActivity still starts from this
        // activity.
        if (needScreenshot) {
            Intent i = new Intent(this, AuthActivity.class);
            i.putExtra("screenshot_request", true);
            this.startActivity(i);
            needScreenshot = false;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any visible IndexFragment restores the float ball. The key is then passed on to the
        // default handling.
        List<Fragment> list = getSupportFragmentManager().getFragments();
        for(Fragment fragment : list){
            if(fragment instanceof IndexFragment && fragment.isVisible()){
                SdkCore.getInstance().getFloatBall().restoreBall();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Case 2 returns null when MSG_URL is missing. Cases 2 and 3 also return null when
     * createWebFragment finds a WebView already active, which onCreate turns into finish. Unknown
     * types fall back to IndexFragment.
     */
    private Fragment createFragment() {
        Fragment fragment = null;
        switch (fragmentType) {
            case 0:
                fragment = new IndexFragment();
                break;
            case 1:
                fragment = new CouponListFragment();
                break;
            case 2:
                messageUrl = getIntent().getStringExtra("MSG_URL");
                if (messageUrl == null) break;
                fragment = createWebFragment(messageUrl, ResUtils.getString("m4399_ope_usercenter_information_center"));
                break;
            case 3:
                fragment = createWebFragment(RechargeConfig.getInstance().getUrlConfig().getCouponGuideUrl(), ResUtils.getString("m4399_ope_coupon_how_to_get"));
                break;
            default:
                fragment = new IndexFragment();
                break;
        }

        return fragment;
    }

    private void popOrFinish() {
        FragmentManager manager = getSupportFragmentManager();
        // With only one fragment left the activity closes; otherwise the back stack is popped.
        if (manager.getFragments().size() == 1) {
            finish();
        } else {
            manager.popBackStack();
        }
    }

    /**
     * Returns null while CustomWebFragment reports an active WebView, so only one web page is open
     * at a time. The page's close action calls popOrFinish. A successful complaint submission
     * through the CommitComplaintsSuccess script object closes the whole activity.
     */
    public CustomWebFragment createWebFragment(String url, String title) {
        if (CustomWebFragment.isWebViewActive()) return null;

        CustomWebFragment fragment = new CustomWebFragment();

        fragment.setTitle(title);
        fragment.setUrl(url);
        fragment.setContainerId(ResUtils.getId("framelayout"));
        fragment.enableBackButton();

        fragment.setCustomWebClient(new CustomWebClient() {
            @Override
            public void onClose(CustomWebFragment customWebFragment) {
                super.onClose(customWebFragment);
                UserCenterActivity.this.popOrFinish();
            }
        });

        ComplaintsJSHandler complaintsJSHandler = new ComplaintsJSHandler();
        // The handler is registered before its listener is set; the listener only has to be in
        // place before a page script calls it.
        fragment.addJavascriptInterface(complaintsJSHandler, "CommitComplaintsSuccess");
        complaintsJSHandler.setListener(new ComplaintListener() {
            @Override
            public void onCommitSuccess() {
                UserCenterActivity.this.finish();
            }
        });

        return fragment;
    }
}
