package cn.m4399.operate;

import android.content.Context;

/**
 * The operate SDK's entry point for the game: init, login, account state and destroy.
 */
public class OperateCenter {
    public interface OnInitGloabListener {
        void onInitFinished(boolean isLogin, User user);

        void onSwitchUserAccountFinished(boolean success, User user);

        void onUserAccountLogout(boolean fromUserCenter, int code);
    }

    public interface OnLoginFinishedListener {
        void onLoginFinished(boolean success, int code, User user);
    }

    private static OperateCenter instance;
    private OperateCenterConfig config;
    private OnInitGloabListener initListener;
    private User user;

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

    public void init(Context context, OnInitGloabListener listener) {
        initListener = listener;
        listener.onInitFinished(isLogin(), getCurrentAccount());
    }

    public boolean isLogin() {
        return user != null;
    }

    public User getCurrentAccount() {
        return user != null ? user : new User();
    }

    public void login(Context context, OnLoginFinishedListener listener) {
        listener.onLoginFinished(false, 18, getCurrentAccount());
    }

    public void switchAccount(Context context, OnLoginFinishedListener listener) {
        login(context, listener);
    }

    public void logout() {
        user = null;
        if (initListener != null) {
            initListener.onUserAccountLogout(false, 0);
        }
    }

    public void destroy() {
        initListener = null;
    }
}
