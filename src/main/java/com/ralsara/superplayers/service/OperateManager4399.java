/*
 * Wraps the OperateCenter SDK behind a lazily created singleton. init reads the game key from
 * resources, builds a landscape configuration, applies it and starts the center. login, logout,
 * switchAccount, isLogin and getCurrentAccount then forward to that center. init must run first,
 * because mOpeCenter and _context stay null until then. destroy releases the center and clears it,
 * and after that the forwarding calls need init again.
 */
package com.ralsara.superplayers.service;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.Log;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.User;

import com.ralsara.superplayers.R;

public class OperateManager4399 {

    private static final String TAG = "OperateManager4399";
    private static OperateManager4399 _instance;
    private Context _context;
    private OperateCenter mOpeCenter;


    private OperateManager4399() {
    }

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static OperateManager4399 getInstance() {
        if (_instance == null) {
            _instance = new OperateManager4399();
        }


        return _instance;
    }

    public void destroy() {
        if (mOpeCenter != null) {
            // The field is cleared after destroying, so a second destroy call does nothing.
            mOpeCenter.destroy();
            mOpeCenter = null;
        }
    }

    public User getCurrentAccount() {
        // Throws NullPointerException if init has not run or destroy has cleared the center.
        return mOpeCenter.getCurrentAccount();
    }

    public void init(Context context) {
        String gameKey = context.getResources().getString(R.string.game_key_4399);
        // The stored Context is the one later passed to the SDK by login and switchAccount.
        _context = context;
        mOpeCenter = OperateCenter.getInstance();
        OperateCenterConfig config = new OperateCenterConfig.Builder(context)
                .setGameKey(gameKey).setDebugEnabled(false)//是否开启调试
                .setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                .setSupportExcess(false).setPopLogoStyle(OperateCenterConfig.PopLogoStyle.POPLOGOSTYLE_ONE)
                .setPopWinPosition(OperateCenterConfig.PopWinPosition.POS_LEFT).setSMEnable(true).build();
        mOpeCenter.setConfig(config);


        mOpeCenter.init(context, new OperateCenter.OnInitGloabListener() {

            @Override
            public void onInitFinished(boolean isLogin, User user) {
                // Only the init callback acts, logging the returned user; the switch and logout
                // callbacks are empty.
                Log.i(TAG, user.toString());
            }

            @Override
            public void onSwitchUserAccountFinished(boolean success, User user) {

            }

            @Override
            public void onUserAccountLogout(boolean fromUserCenter, int code) {

            }
        });
    }

    public boolean isLogin() {
        return mOpeCenter.isLogin();
    }

    public void login(OperateCenter.OnLoginFinishedListener listener) {
        mOpeCenter.login(_context, listener);
    }

    public void logout() {
        mOpeCenter.logout();
    }

    public void switchAccount(OperateCenter.OnLoginFinishedListener listener) {
        mOpeCenter.switchAccount(_context, listener);
    }


}
