/*
 * Hosts a WebView inside a fragment with a nav bar, a progress bar and an optional fading back
 * button, and forwards page events to a CustomWebClient that decides how closing, errors and SSL
 * problems are handled. Setters such as setTitle, setUrl, enableBackButton and
 * addJavascriptInterface store values, and onCreateView applies them when it builds the view. Each
 * page start posts a 15-second timeout that finishes or is cancelled on page finish or destroy. If
 * it fires, the container given by setContainerId is replaced with an error fragment.
 * Custom-scheme and sms: links are routed to external apps instead of loading.
 */
package cn.m4399.operate.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import cn.m4399.operate.common.SdkStateChecker;
import cn.m4399.operate.common.SystemDownloader;
import cn.m4399.operate.control.accountcenter.WechatLoginHandler;
import cn.m4399.operate.support.ApiUrls;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.ui.widget.CommonNavView;
import cn.m4399.operate.ui.widget.ContactServiceDialog;
import cn.m4399.recharge.thirdparty.smoothprogressbar.SmoothProgressBar;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.NetworkUtils;
import cn.m4399.recharge.utils.common.ResUtils;

import java.lang.reflect.Method;

import org.apache.http.util.EncodingUtils;

public class CustomWebFragment extends Fragment implements View.OnClickListener {

    private SmoothProgressBar progressBar;
    private CommonNavView navView;
    private String rightButtonText;
    private String title;

    /**
     * One flag shared by every instance. It is set at the end of onCreateView and cleared in
     * onDestroyView and onDestroy, so it reflects whichever instance changed it last.
     */
    private static boolean sWebViewActive;

    /**
     * The what code of the message that the timeout runnable sends to mHandler.
     */
    private final int TIMEOUT_ERROR = 9527;

    private boolean backButtonEnabled = false;
    private WebView webView = null;
    private String url = null, postUrl = null;
    private CustomWebClient customWebClient = null;
    private String jsInterfaceName = null;
    private Object jsInterface = null;
    private String postData = null;
    private String appCachePath = null;
    private View backButton = null;
    private boolean navCompact = false;
    /**
     * The layout id where the error fragment is placed on timeout. It stays 0 unless
     * setContainerId is called, and 0 turns the timeout into a no-op.
     */
    private int containerId;

    public CustomWebFragment() {
    }

    /**
     * Bound to the looper of the thread that constructs the fragment. Returning false lets
     * Handler's own handleMessage run as well.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The activity check avoids building a fragment transaction after the fragment has
            // been detached. Error type 2 is passed to NetworkFragment as its "error_type"
            // argument.
            if (msg.what == TIMEOUT_ERROR && (getActivity() != null)) {
                if (containerId > 0) {
                    goNetWorkErrorFragment(2);
                }
            }
            return false;
        }
    });
    private Runnable timeoutRunnable = new Runnable() {

        @Override
        public void run() {
            // Posting a message rather than acting here lets cancelTimeout drop both a pending
            // runnable and a message it has already queued.
            mHandler.obtainMessage(TIMEOUT_ERROR).sendToTarget();
        }
    };

    private void loadPage(String url) {
        webView.loadUrl(url);
    }

    /**
     * True only for a non-empty URL starting with ApiUrls.baseUrl. Pages under that base never
     * show the back button.
     */
    private boolean isBaseUrl(String url) {
        return (!TextUtils.isEmpty(url) && url.startsWith(ApiUrls.baseUrl));
    }

    private void initNavView(View parent) {
        navView = (CommonNavView) parent.findViewById(ResUtils.getId("webview_nav"));
        // Defaulting to an empty string keeps the equals checks below from throwing when setTitle
        // was never called.
        if (title == null) {
            title = "";
        }
        navView.setLeftText(title);
        if (navCompact) {
            navView.showLogo();
        }
        // Falls back to the "back to game" string when setRightButton gave null or empty text.
        navView.setRightButton(TextUtils.isEmpty(rightButtonText) ? ResUtils.getString("m4399_ope_usercenter_back_to_game") : rightButtonText);
        navView.setNavListener(new CommonNavView.NavListener() {
            @Override
            public void onLeftClick() {
                if (customWebClient != null) {
                    customWebClient.onClose(CustomWebFragment.this);
                }
            }

            @Override
            public void onRightClick() {
                // The activity is finished only when a client is set. Without one, the right
                // button does nothing.
                if (customWebClient != null) {
                    customWebClient.onClose(CustomWebFragment.this);
                    getActivity().finish();
                }
            }
        });

        if(title.equals(ResUtils.getString("m4399_ope_common_problems")) || title.equals(ResUtils.getString("m4399_ope_feedback")) || title.equals(ResUtils.getString("m4399_ope_coupon_how_to_get"))){
            // The support icon appears only for the three titles matched above, and only when the
            // user's VIP state is non-zero or the game has customer service enabled.
            if(SdkCore.getInstance().getUserInfo().getVipState()!=0 || SdkCore.getInstance().getGameInfo().isCustomerServiceEnabled()){
                showCustomerService(parent);
            }
        }
    }

    private void showCustomerService(View parent) {
        ImageView customerServiceImg=(ImageView)parent.findViewById(ResUtils.getId("customerServiceImg"));
        customerServiceImg.setVisibility(View.VISIBLE);
        customerServiceImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactServiceDialog dialog=new ContactServiceDialog(getActivity());
                dialog.show();
            }
        });
    }
    public static boolean isWebViewActive() {
        return sWebViewActive;
    }

    // 显示BACK按钮，延时后淡出为半透明
    private void showBackButton() {
        // The button exists only if enableBackButton was called before onCreateView, so this
        // returns early otherwise.
        if (!backButtonEnabled) {
            return;
        }
        if (backButton != null) {
            backButton.setVisibility(View.VISIBLE);
            backButton.startAnimation(createBackAnimation());
        }
    }

    /**
     * The button stays fully opaque for 1.5 s, then fades over 1 s, which puts it at half opacity
     * 2.5 s after it appears. It stays there because of setFillAfter.
     */
    private Animation createBackAnimation() {
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.5f);
        anim.setFillAfter(true); // 动画执行完后是否停留在执行完的状态
        anim.setDuration(1000); // 动画的执行时间
        anim.setStartOffset(1500); // 动画执行的延时时间
        return anim;
    }

    private void cancelTimeout() {

        // removeCallbacks drops every pending copy of the runnable, including the extra copies
        // posted by repeated page starts. The second call also clears any TIMEOUT_ERROR message
        // the runnable already sent.
        mHandler.removeCallbacks(timeoutRunnable);
        mHandler.removeCallbacksAndMessages(null);
    }

    private void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private boolean hasSmsApp() {
        // Treats a missing or invalid default-SMS-app name as no SMS app.
        return !StringUtils.isInvalid(NetworkUtils.getDefaultSmsApp(getActivity()));
    }

    private void showNoSmsToast() {
        Toast.makeText(getActivity(),
                ResUtils.getString("m4399_ope_have_no_sms"),
                Toast.LENGTH_LONG).show();
    }

    private DownloadListener downloadListener = new DownloadListener() {
        @SuppressLint("NewApi")
        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype, long contentLength) {
            Logger.debug("onDownloadStart:URL=" + url);
            // Every download the page starts is handed to the system downloader instead of the
            // WebView.
            SystemDownloader.download(getActivity(), url);
        }
    };
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            if (customWebClient != null) {
                // The client is notified before the custom-scheme check, so it also sees
                // custom-scheme resource URLs.
                customWebClient.onResourceLoading(CustomWebFragment.this, view, url);
            }
            if (url.startsWith("m4399://")) {
                handleCustomScheme(view, url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Logger.debug("onPageFinishedURL=" + url);
            view.requestFocus();
            hideProgress();
            if (customWebClient != null) {
                customWebClient.onPageFinished(CustomWebFragment.this, view, url);
            }
            // A finished page cancels the pending timeout. For example, a load that finishes at 3
            // s never reaches the 15 s error page.
            cancelTimeout();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            view.getSettings().getUserAgentString();
            // Back-button visibility is recomputed on every navigation: it is shown only when
            // there is history and the new URL is outside baseUrl.
            if (webView.canGoBack() && !isBaseUrl(url)) {
                showBackButton();
            } else {
                hideBackButton();
            }
            // Custom-scheme pages return before the network check, so no timeout is posted and the
            // client's onPageStarted is not called for them.
            if (url.startsWith("m4399://")) {
                handleCustomScheme(view, url);
                return;
            }
            // When offline, the user gets a toast and the view steps back, or the client closes
            // the fragment when there is no history. When online, a 15 s timeout is posted; a load
            // that has not finished by 15 s opens the error fragment through mHandler.
            if ((getActivity() != null)
                    && (!NetworkUtils.isNetworkAvailable(getActivity()))) {
                Toast.makeText(getActivity(),
                        ResUtils.getString("m4399_ope_error_known"),
                        Toast.LENGTH_LONG).show();
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    customWebClient.onClose(CustomWebFragment.this);
                }

            } else {
                //超过15秒就算网络超时
                mHandler.postDelayed(timeoutRunnable, 15000);
            }
            // 处理游戏中短信调起和，调用系统短信程序。
            if (url.startsWith("sms:")) {
                // 判断是否有短信应用程序
                if (hasSmsApp()) {
                    // Opens the system SMS app, then goBack takes the WebView off the sms: entry
                    // so it does not stay on that URL.
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    view.goBack();
                } else {
                    showNoSmsToast();
                }
            }
            if (customWebClient != null) {
                // The client is notified last, after the back button, timeout and sms handling for
                // this URL.
                customWebClient.onPageStarted(CustomWebFragment.this, view, url, favicon);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (customWebClient != null) {
                customWebClient.onReceivedError(CustomWebFragment.this, view, errorCode, description, failingUrl);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       android.net.http.SslError error) {
            if (customWebClient != null) {
                // Handling SSL errors is left entirely to the client. With no client set, nothing
                // calls proceed or cancel on the handler.
                customWebClient.onReceivedSslError(CustomWebFragment.this, view, handler, error);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true keeps the WebView from loading custom-scheme and sms: URLs itself.
            if (url.startsWith("m4399://")) {
                handleCustomScheme(view, url);
                return true;
            }
            if (url != null) {
                // 判断url是否以sms:开头
                if (url.startsWith("sms:")) {
                    // 判断是否有短信应用程序
                    if (hasSmsApp()) {
                        getActivity().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } else {
                        showNoSmsToast();
                    }
                    return true;
                }
            }
            if (customWebClient != null) {
                // Once the fragment's own cases are handled, the client decides. Without a client,
                // the base WebViewClient lets the WebView load the URL.
                return customWebClient.shouldOverrideUrlLoading(CustomWebFragment.this, view, url);
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        // When the game-center app is installed, it receives the URL with "&from=SDK" appended, so
        // "…?id=5" becomes "…?id=5&from=SDK", and the WebView stops loading. Otherwise the view
        // steps back if it can, shows a download tip and opens the game-center page from SdkCore.
        // Either way the progress bar is hidden.
        private void handleCustomScheme(WebView view, String url) {
            if (isGameCenterInstalled()) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url + "&from=SDK"));
                startActivity(i);
                view.stopLoading();
            } else {
                if (view.canGoBack()) {
                    view.goBack();
                }
                Toast.makeText(getActivity(), ResUtils.getString("m4399_ope_download_gamecenter_tips"), Toast.LENGTH_LONG).show();
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(SdkCore.getInstance().getGameCenterPage()));
                startActivity(i);
            }
            hideProgress();
        }

        private boolean isGameCenterInstalled() {
            boolean found = true;
            PackageInfo packageInfo = null;

            try {
                // NameNotFoundException is swallowed and leaves packageInfo null, which reports
                // the app as not installed.
                packageInfo = getActivity().getPackageManager().getPackageInfo("com.m4399.gamecenter", 0);
            } catch (PackageManager.NameNotFoundException e) {
            }

            if (packageInfo == null) {
                found = false;
            }
            return found;
        }

    };

    public void setCustomWebClient(CustomWebClient client) {
        customWebClient = client;
    }

    @SuppressLint("JavascriptInterface")
    public void addJavascriptInterface(Object object, String name) {
        // Before the view exists, only the latest object and name are kept. onCreateView registers
        // them once the WebView is created.
        if (webView != null) {
            webView.addJavascriptInterface(object, name);
        } else {
            jsInterfaceName = name;
            jsInterface = object;
        }
    }

    public void enableBackButton() {
        backButtonEnabled = true;
    }

    public void hideBackButton() {
        if (!backButtonEnabled) {
            return;
        }
        if (backButton != null) {
            backButton.clearAnimation();
            backButton.setVisibility(View.GONE);
        }
    }

    /**
     * Steps back through history while possible. At the first page it asks the client to close the
     * fragment instead.
     */
    public void goBack() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            customWebClient.onClose(this);
        }
    }

    public WebSettings getSettings() {
        return webView.getSettings();
    }

    public void loadUrl(String url) {
        // The URL is always stored, so a call made before onCreateView is loaded when the view is
        // built.
        this.url = url;
        if (webView != null) {
            loadPage(url);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResUtils.getId("webview_go_back")) {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        } else if (id == ResUtils.getId("webview_go_forward")) {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        } else if (id == ResUtils.getId("webview_close")) {
            if (customWebClient != null) {
                customWebClient.onClose(CustomWebFragment.this);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requests hardware acceleration for the whole window before the fragment's own creation
        // runs. onCreateView sets the same flag again.
        getActivity().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        super.onCreate(savedInstanceState);
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the SDK has no config, the base Fragment view is returned and none of the fields
        // below are set.
        if (SdkStateChecker.exitIfNoConfig(getActivity())) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        final View parent = inflater.inflate(ResUtils.getLayoutId("m4399_ope_fragment_webview"), container, false);
        progressBar = (SmoothProgressBar) parent.findViewById(ResUtils.getId("smooth_progressbar"));
        webView = (WebView) parent.findViewById(ResUtils.getId("webview_browser"));
        // The back button is wired only if enableBackButton was called before this point. After
        // stepping back, it stays hidden when no history is left.
        if (backButtonEnabled) {
            backButton = parent.findViewById(ResUtils.getId("webview_back_btn"));
            backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    backButton.clearAnimation();
                    backButton.setVisibility(View.GONE);
                    webView.goBack();
                    if (!webView.canGoBack()) {
                        hideBackButton();
                    }
                }

            });
        }
        try {
            // Calls the hidden emulateShiftHeld method by reflection: up to ECLAIR it takes a
            // boolean, after that it takes no arguments. If reflection fails for any reason, a
            // synthetic left-shift key-down is dispatched to the WebView instead.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR) {
                Method method = WebView.class.getMethod("emulateShiftHeld", Boolean.TYPE);
                method.invoke(webView, false);
            } else {
                Method method = WebView.class.getMethod("emulateShiftHeld");
                method.invoke(webView);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            KeyEvent shiftPressEvent = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
            shiftPressEvent.dispatch(webView, webView.getKeyDispatcherState(), webView);
        }
        WebSettings settings = webView.getSettings();
        // Tokens are appended to the default user agent. In the test environment a further token
        // is added, so the agent ends with " 4399android 4399OperateSDK Environment:Test".
        settings.setUserAgentString(settings.getUserAgentString()
                + " 4399android 4399OperateSDK");
        if (ApiUrls.testEnv) {
            settings.setUserAgentString(settings.getUserAgentString()
                    + " Environment:Test");
        }
        settings.setJavaScriptEnabled(true);
        webView.addJavascriptInterface(jsInterface, jsInterfaceName);
        webView.addJavascriptInterface(new WechatLoginHandler(getActivity()), "javaWechatLoginSupport");
        settings.setSupportZoom(true);
        settings.setDomStorageEnabled(true);
        // Pages are never served from the HTTP cache. The app cache and file access below are
        // enabled only when appCachePath is set.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        getActivity().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        if (appCachePath != null) {
            settings.setAppCachePath(appCachePath);
            settings.setAllowFileAccess(true);
            settings.setAppCacheEnabled(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, HTTP content is blocked inside HTTPS pages.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(webViewClient);
        webView.setDownloadListener(downloadListener);
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                //对于找不到页面，提示错误并返回
                Logger.debug(title);
                // A page whose title is the not-found title is treated like a load failure: toast,
                // then stop and go back, or finish the activity when there is no history.
                if ("找不到网页".equals(title)) {
                    Toast.makeText(getActivity(),
                            ResUtils.getString("m4399_ope_error_known"),
                            Toast.LENGTH_LONG).show();
                    if (webView.canGoBack()) {
                        webView.stopLoading();
                        webView.goBack();
                    } else {
                        getActivity().finish();
                    }
                }
            }
        });
        // A stored URL takes priority. A POST is made only when there is no URL and both postUrl
        // and postData are set.
        if (url != null) {
            loadPage(url);
        } else if (postUrl != null && postData != null) {
            webView.postUrl(postUrl, EncodingUtils.getBytes(postData, "base64"));
            webView.reload();
        }

        if (jsInterfaceName != null) {
            webView.addJavascriptInterface(jsInterface, jsInterfaceName);
        }

        initNavView(parent);

        // The back-button check runs again here because the view may already have history by the
        // time this line is reached.
        sWebViewActive = true;
        if (webView.canGoBack() && !isBaseUrl(url)) {
            showBackButton();
        } else {
            hideBackButton();
        }

        webView.setVisibility(View.VISIBLE);

        return parent;
    }

    @Override
    public void onDestroy() {
        // createInstance must run before CookieSyncManager.getInstance, which throws otherwise.
        // Session cookies and then all cookies are removed, and this affects every WebView in the
        // app, not only this one.
        CookieSyncManager.createInstance(getActivity());
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().removeSessionCookie();
        CookieManager.getInstance().removeAllCookie();
        sWebViewActive = false;
        hideBackButton();
        // Cancelling here keeps a pending timeout from swapping in the error fragment after the
        // fragment is gone.
        cancelTimeout();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fragment can outlive its view, so the WebView is stopped and destroyed here and the
        // shared flag is cleared here as well as in onDestroy.
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }

        hideProgress();
        sWebViewActive = false;
    }

    public void setRightButton(String rightButton) {
        this.rightButtonText = rightButton;
    }

    public void setTitle(String title) {
        this.title = title;
        // If the nav view already exists, the title updates at once. Otherwise initNavView applies
        // it.
        if (navView != null) {
            navView.setLeftText(title);
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** Loads the page given with setUrl; before the fragment is added, it loads once the view is made. */
    public void start() {
        loadUrl(url);
    }

    public void setNavCompact(boolean navCompact) {
        this.navCompact = navCompact;
    }

    private void goNetWorkErrorFragment(int errorType) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        NetworkFragment networkFragment = new NetworkFragment();
        networkFragment.setTargetFragment(CustomWebFragment.this);
        Bundle bundle = new Bundle();
        bundle.putInt("error_type", errorType);
        bundle.putString("nav_title", ResUtils.getString("m4399_ope_back"));
        bundle.putString("nav_right", ResUtils.getString("m4399_ope_usercenter_back_to_game"));
        bundle.putInt("container_id", containerId);
        networkFragment.setArguments(bundle);
        transaction.replace(containerId, networkFragment);
        // commitAllowingStateLoss lets the timeout replace the fragment even after the activity
        // has saved its state, where a plain commit would throw. NetworkFragment gets this
        // fragment as its target plus the container id so it can put content back.
        transaction.commitAllowingStateLoss();
    }

    public void setContainerId(int containerId) {
        this.containerId = containerId;
    }
}
