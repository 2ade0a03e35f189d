/*
 * Serves as the game's facade over the SDK. init() stores the listener, sets up SdkCore and crash
 * handling, and then chains asynchronously: the user is loaded, then the server config, and
 * onConfigLoaded runs whether or not the config loads. It checks for updates, starts the floating
 * ball and coupon countdown for a logged-in user, and reports to the init listener. login() parks
 * its listener for LoginActivity to take once through takeLoginListener. switchAccount wraps that
 * listener to restore the previous user on failure. The login state everywhere comes from whether
 * UserInfo holds a non-empty state.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import cn.m4399.common.ActionResult;
import cn.m4399.common.ResultCallback;
import cn.m4399.operate.common.CrashHandler;
import cn.m4399.operate.control.accountcenter.AccountSession;
import cn.m4399.operate.control.update.UpdateManager;
import cn.m4399.operate.info.UserInfo;
import cn.m4399.operate.support.ApiUrls;
import cn.m4399.operate.support.SdkConfigLoader;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.ui.activity.LoginActivity;
import cn.m4399.operate.upload.LogUploader;
import cn.m4399.recharge.utils.common.Logger;

/**
 * The operate SDK's entry point for the game: init, login, account state and destroy.
 */
public class OperateCenter {
    /**
     * init keeps this listener; within this class only onInitFinished is called on it, and
     * getOnInitGloabListener hands it out.
     */
    public interface OnInitGloabListener {
        void onInitFinished(boolean isLogin, User user);

        void onSwitchUserAccountFinished(boolean success, User user);

        void onUserAccountLogout(boolean fromUserCenter, int code);
    }

    public interface OnLoginFinishedListener {
        void onLoginFinished(boolean success, int code, User user);
    }

    public interface OnRechargeFinishedListener {
        void onRechargeFinished(boolean success, int code, String message);
    }

    public interface OnDownloadListener {
        void onDownloadStart();

        void onDownloadSuccess();

        void onDownloadFail(int code, String message);

        void onDownloadProgress(long current, long total);
    }

    public interface OnCheckFinishedListener {
        void onCheckResponse(UpgradeInfo info);
    }

    public interface NameAuthSuccessListener {
        void onAuthSuccess(int idCardState);
    }

    /**
     * Created on the first getInstance call and kept across destroy().
     */
    private static OperateCenter instance;
    /**
     * init passes whatever is set here to SdkCore.init, null if setConfig was never called.
     */
    private OperateCenterConfig config;
    private OnInitGloabListener initListener;
    /**
     * Holds the listener of the latest login() call until takeLoginListener takes it; a newer
     * login replaces an untaken one.
     */
    private OnLoginFinishedListener loginListener;

    public static OperateCenter getInstance() {
        if (instance == null) {
            instance = new OperateCenter();
        }
        return instance;
    }

    public void setConfig(OperateCenterConfig config) {
        this.config = config;
    }

    public OperateCenterConfig getConfig() {
        return config;
    }

    public OnInitGloabListener getOnInitGloabListener() {
        return initListener;
    }

    /**
     * Sets the SDK going for the game's activity: keeps the config, readies the SDK's state, installs the
     * crash handler and uploads earlier crash logs, loads the user (temp-user id) and the server config,
     * checks for an update, shows a logged-in user's floating ball and counts down the user's delay
     * coupons, and then tells the listener whether a user is logged in.
     */
    public void init(final Context context, OnInitGloabListener listener) {
        // Stored before any asynchronous step, so onConfigLoaded can report to it later.
        initListener = listener;
        final SdkCore core = SdkCore.getInstance();
        core.init(context, config);
        CrashHandler.getInstance().install();
        new LogUploader().uploadLogFiles();
        // The config is fetched only after the user has loaded, so the config request and
        // isLogin() in onConfigLoaded see the loaded user.
        core.getUserInfo().loadUser(new ResultCallback() {
            @Override
            public void onResult(ActionResult result) {
                new SdkConfigLoader(context).load(true, new SdkConfigLoader.ConfigLoadCallback() {
                    @Override
                    public void onLoadSuccess(JSONObject settings) {
                        onConfigLoaded(context);
                    }

                    // A failed config load still goes on to onConfigLoaded, so the game hears from
                    // init either way.
                    @Override
                    public void onLoadFailed() {
                        onConfigLoaded(context);
                    }
                });
            }
        });
    }

    private void onConfigLoaded(Context context) {
        UpdateManager.getInstance().setContext(context);
        UpdateManager.getInstance().autoCheck();
        // Only a logged-in user gets the floating ball and the delay-coupon countdown; the coupon
        // outcome is only logged, never passed to the game.
        if (isLogin()) {
            SdkCore.getInstance().getFloatBall().create();
            SdkCore.getInstance().getCouponDelayManager().delayCoupon(new ResultCallback() {
                @Override
                public void onResult(ActionResult result) {
                    Logger.info("delay coupons: %s", result);
                }
            });
        }
        if (initListener != null) {
            // isLogin is asked again here, after the user has loaded, so the answer reflects the
            // loaded account.
            initListener.onInitFinished(isLogin(), getCurrentAccount());
        }
    }

    public boolean isLogin() {
        UserInfo userInfo = SdkCore.getInstance().getUserInfo();
        // Logged in means UserInfo has a non-empty state: a null or "" state counts as logged out.
        return userInfo != null && userInfo.getState() != null && !userInfo.getState().isEmpty();
    }

    public User getCurrentAccount() {
        // Never returns null: a logged-out caller gets the blank User.
        return isLogin() ? SdkCore.getInstance().getUserInfo().toUser() : new User();
    }

    /**
     * Opens the login screen (the web login page, or the Game-Box app where the server config allows it);
     * the listener gets the result (LoginResultHelper.deliverResult).
     */
    public void login(Context context, OnLoginFinishedListener listener) {
        loginListener = listener;
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("login_url", ApiUrls.LOGIN_URL);
        intent.putExtra("backup_url", ApiUrls.LOGIN_BACKUP_URL);
        // Only an Activity can start another activity in its own task; other contexts need
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The listener of the login under way, handed out once. */
    public OnLoginFinishedListener takeLoginListener() {
        // Read and cleared together, so a login result reaches its listener only once and a second
        // call returns null.
        OnLoginFinishedListener listener = loginListener;
        loginListener = null;
        return listener;
    }

    /** Logs in again; the user is kept as a backup and comes back (stored again) if the new login fails. */
    public void switchAccount(Context context, final OnLoginFinishedListener listener) {
        // The user is cleared before the new login, so isLogin() is false while the login screen
        // is open.
        final UserInfo userInfo = SdkCore.getInstance().getUserInfo();
        userInfo.clearUser();
        login(context, new OnLoginFinishedListener() {
            @Override
            public void onLoginFinished(boolean success, int code, User user) {
                // On failure the previous account is brought back and written to storage again, so
                // a failed switch leaves the user logged in as before.
                if (!success) {
                    userInfo.restoreBackup();
                    userInfo.saveToStorage();
                }
                // listener must be non-null. On failure the game gets the restored account from
                // getCurrentAccount, not the user the failed login passed.
                listener.onLoginFinished(success, code, success ? user : getCurrentAccount());
            }
        });
    }

    public void logout() {
        AccountSession.logout(false, false);
    }

    /** Releases what init started: the update manager and the SDK's state. */
    public void destroy() {
        UpdateManager.getInstance().destroy();
        SdkCore.getInstance().release();
        initListener = null;
    }
}
