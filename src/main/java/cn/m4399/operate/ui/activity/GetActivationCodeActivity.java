/*
 * Loads the activation-code page in a CustomWebFragment and returns its result to the caller. The
 * page calls onRequestFinished through the "native_activation_code_callback" bridge, and the
 * activity finishes with RESULT_OK and a "qrCode" extra. Network trouble swaps in a
 * NetworkFragment with an error type: 1 when no network is found at creation or at page start, 2
 * when a page is still under 100% progress 15 seconds after starting, and 3 on a proxy connection
 * failure. mTimer, mTask and mHandler form shared timeout state. removeTask clears that state on
 * timeout, on full load, before each new page start, and in onDestroy.
 */
package cn.m4399.operate.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.common.SdkStateChecker;
import cn.m4399.operate.support.ApiUrls;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.ui.fragment.CustomWebClient;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import cn.m4399.operate.ui.fragment.NetworkFragment;
import cn.m4399.recharge.utils.common.NetworkUtils;
import cn.m4399.recharge.utils.common.ResUtils;

import java.util.Timer;
import java.util.TimerTask;

public class GetActivationCodeActivity extends FragmentActivity {

    /**
     * The Message.what code that marks a page-load timeout.
     */
    private final int TIMEOUT_ERROR = 1000;
    private CustomWebFragment customWebFragment;
    /**
     * Rebuilt at each page start, because a cancelled Timer cannot schedule new tasks.
     */
    private Timer mTimer;
    private TimerTask mTask;
    /**
     * Filled in by initWebViewFragment.
     */
    private String mUrl = "";
    /**
     * Bound to the main looper, so the fragment swap for error type 2 runs on the UI thread after
     * the timer state is cleared.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == TIMEOUT_ERROR) {
                removeTask();
                goNetWorkErrorFragment(2);
            }
        }
    };

    private CustomWebClient customWebClient = new CustomWebClient() {

        @Override
        public void onClose(CustomWebFragment fragment) {
            // Closing the web fragment ends the activity with no result set here.
            finish();
        }

        @Override
        public void onReceivedError(CustomWebFragment fragment, WebView webView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(fragment, webView, errorCode, description, failingUrl);
            // Only this exact error text leads to error type 3; other errors get just the base
            // handling.
            if (description.equals("net::ERR_PROXY_CONNECTION_FAILED")) {
                goNetWorkErrorFragment(3);
            }
        }

        @Override
        public void onPageFinished(CustomWebFragment fragment, WebView webView, String url) {
            super.onPageFinished(fragment, webView, url);
        }

        @Override
        public void onPageStarted(CustomWebFragment fragment, final WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(fragment, webView, url, favicon);
            // No network at page start leads to error type 1, and no timeout is armed.
            if (!NetworkUtils.isNetworkAvailable(getBaseContext())) {
                goNetWorkErrorFragment(1);
            } else {
                // 15 * 1000 = 15000 ms after the page starts, the WebView's progress is read on
                // its own thread through post. Below 100 sends TIMEOUT_ERROR, while 100 just stops
                // the timer. A timer of an earlier page start is cancelled first.
                removeTask();
                mTimer = new Timer();
                mTask = new TimerTask() {
                    @Override
                    public void run() {
                        // The Timer fires on its own background thread, so the progress check is
                        // posted over to the WebView.
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (webView.getProgress() < 100) {
                                    Message message = new Message();
                                    message.what = TIMEOUT_ERROR;
                                    mHandler.sendMessage(message);
                                } else {
                                    removeTask();
                                }
                            }
                        });
                    }
                };
                // A one-shot task: it runs once, 15000 ms after scheduling, unless removeTask
                // cancels it first.
                mTimer.schedule(mTask, 15 * 1000);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (SdkStateChecker.exitIfNoConfig(this)) {
            return;
        }
        setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        setContentView(ResUtils.getLayoutId("m4399_ope_activity_get_activation_code"));
        initWebView();
    }

    private void initWebView() {
        // The fragment is built and its URL set even when offline, so the error fragment can
        // receive it as its target.
        initWebViewFragment();
        if (!NetworkUtils.isNetworkAvailable(GetActivationCodeActivity.this)) {
            goNetWorkErrorFragment(1);
        } else {
            goWebViewFragment();
        }
    }

    /**
     * The NetworkFragment replaces whatever fills "framelayout" and gets the error type, the nav
     * title and the container id in its arguments.
     */
    private void goNetWorkErrorFragment(int type) {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        NetworkFragment networkFragment = new NetworkFragment();
        networkFragment.setTargetFragment(customWebFragment);
        Bundle bundle = new Bundle();
        bundle.putInt("error_type", type);
        bundle.putString("nav_title", ResUtils.getString("m4399_ope_activation_get"));
        bundle.putInt("container_id", ResUtils.getId("framelayout"));
        networkFragment.setArguments(bundle);
        fragmentTransaction.replace(ResUtils.getId("framelayout"), networkFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void goWebViewFragment() {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The web fragment is added, not replaced, into "framelayout".
        fragmentTransaction.add(ResUtils.getId("framelayout"), customWebFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void initWebViewFragment() {
        customWebFragment = new CustomWebFragment();
        customWebFragment.setTitle(ResUtils.getString("m4399_ope_activation_get"));
        customWebFragment.setContainerId(ResUtils.getId("framelayout"));
        // Example: a game key K and user state S give ACTIVATION_CODE_URL + "?gamekey=K&state=S".
        mUrl = ApiUrls.ACTIVATION_CODE_URL + "?gamekey=" + SdkCore.getInstance().getGameInfo().getGameKey() + "&state=" + SdkCore.getInstance().getUserInfo().getState();
        // The activity itself is the bridge object, so the page can call its @JavascriptInterface
        // method onRequestFinished.
        customWebFragment.addJavascriptInterface(this, "native_activation_code_callback");
        customWebFragment.setCustomWebClient(customWebClient);
        customWebFragment.loadUrl(mUrl);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the timer and queued messages here stops a pending timeout from swapping
        // fragments after destruction.
        removeTask();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same back handling as a plain web screen: the fragment goes back, and false is returned
        // for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK && customWebFragment != null) {
            customWebFragment.goBack();
        }
        return false;
    }

    /**
     * cancel stops the timer, purge drops cancelled tasks from its queue, and the nulled fields
     * let the next page start build fresh ones. Removing all handler messages also discards a
     * TIMEOUT_ERROR that is already queued.
     */
    private void removeTask() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }

        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
        mHandler.removeCallbacksAndMessages(null);
    }

    @JavascriptInterface
    public void onRequestFinished(String qrCode) {
        Intent intent = new Intent();
        intent.putExtra("qrCode", qrCode);
        setResult(RESULT_OK, intent);
        finish();
    }

}
