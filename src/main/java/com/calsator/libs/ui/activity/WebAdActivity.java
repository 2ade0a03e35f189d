/*
 * Shows an ad landing page in a WebView, either loaded from a URL or rendered from an HTML string,
 * and reports to VideoActivity through PageEvent posts on EventBus. A tap released after JsBridge
 * calls hideLoading is posted as a click, and the close button posts a close. APK downloads
 * started by the page go to handleDownload, which opens an installed app, downloads directly on
 * Wi‑Fi or otherwise defers to DialogActivity. The status received in EXTRA_STATUS is returned
 * unchanged as the result when the user leaves by back or close.
 */
package com.calsator.libs.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.calsator.libs.R;
import com.calsator.libs.bean.AdvertModel;
import com.calsator.libs.download.InstallManager;
import com.calsator.libs.event.PageEvent;
import com.calsator.libs.util.AppOpener;
import com.calsator.libs.util.Logger;
import com.calsator.libs.util.NetworkUtils;
import com.calsator.libs.util.PackageUtils;
import com.calsator.libs.utils.JsBridge;
import com.calsator.libs.ui.dialog.DialogActivity;
import com.calsator.libs.report.AdReporter;

import org.greenrobot.eventbus.EventBus;

public class WebAdActivity extends Activity implements View.OnClickListener, JsBridge.JsCallback {

    public static final String WEB_URL = "webUrl";

    public static final String WEB_BEAN = "bean";

    /**
     * Only VALUE_TYPE_HTML changes loading by treating the url extra as markup; every other value,
     * VALUE_TYPE_POST included, loads it as a URL.
     */
    public static final String EXTRA_URL_TYPE = "type";

    public static final String EXTRA_STATUS = "status";

    public static final int VALUE_TYPE_URL = 0;

    public static final int VALUE_TYPE_HTML = 1;

    public static final int VALUE_TYPE_POST = 2;

    private String tag = getClass().getSimpleName();

    private String url;

    private WebView webView;

    private Context context;

    private AppOpener appOpener;

    private int urlType;

    /**
     * Received from the caller and returned unchanged by sendResult; nothing here modifies it.
     */
    private int status;

    /**
     * Set only by hideLoading, so touches made before the page reports it has loaded are not
     * posted as clicks.
     */
    private boolean loadFinished = false;

    private AdvertModel advert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qys_dynamic_webview);
        context = this;
        // readIntent has to run first, because initWebView and loadContent use url and urlType.
        readIntent();
        appOpener = AppOpener.getInstance(context);
        Logger.info(tag, "PluginWebAdActivity onCreate url = " + url);
        initWebView();
        loadContent();
    }

    /**
     * 读取intent数据
     */
    private void readIntent() {
        Intent intent = getIntent();
        url = intent.getStringExtra(WEB_URL);
        advert = (AdvertModel) intent.getSerializableExtra(WEB_BEAN);
        urlType = intent.getIntExtra(EXTRA_URL_TYPE, VALUE_TYPE_URL);
        status = intent.getIntExtra(EXTRA_STATUS, 0);
    }

    /**
     * 初始化webview
     */
    private void initWebView() {
        webView = findViewById(R.id.web_view);
        findViewById(R.id.back_tv).setOnClickListener(this);
        findViewById(R.id.close_btn).setOnClickListener(this);
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_UP posts, so each tap gives one click event; returning false leaves
                // the WebView to handle the touch normally.
                if (event.getAction() == MotionEvent.ACTION_UP && loadFinished) {
                    PageEvent adEvent = new PageEvent();
                    adEvent.setClicked(true);
                    EventBus.getDefault().post(adEvent);
                }
                return false;
            }
        });
    }

    /**
     * 加载网页数据
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void loadContent() {
        // The bridge and download listener are attached before loading so the page can call back
        // from its first script.
        new JsBridge(this, webView).setCallback(this);
        webView.setDownloadListener(new DownloadStarter());
        if (urlType == VALUE_TYPE_HTML) {
            // With a null base URL the markup passed in the url field is rendered directly.
            webView.loadDataWithBaseURL(null, url, "text/html", "utf-8", null);
        } else {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        webView.removeAllViews();
        webView.clearCache(true);
        webView.destroy();
        Logger.info(tag, "PluginWebAdActivity onDestroy");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first steps back through page history; only when there is none does
        // onBackPressed run and set the result.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class DownloadStarter implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // An APK is detected by MIME type or a ".apk" suffix. With an advert, the URL is
            // stored on it, handleDownload runs and the page closes; without one, and for any
            // non-APK file, the URL is handed to the system as ACTION_VIEW.
            if ("application/vnd.android.package-archive".equals(mimetype) || (url != null && url.endsWith(".apk")))
            {
                if (null != advert) {
                    advert.url = url;
                    handleDownload();
                    finish();
                } else {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            } else {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        }

    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.back_tv) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                // Leaving through back_tv posts no close event, so VideoActivity's openedWebPage
                // stays set.
                sendResult();
                finish();
            }
        } else if (id == R.id.close_btn) {
            // The close event is posted before finishing so VideoActivity can report the web
            // close.
            PageEvent adEvent = new PageEvent();
            adEvent.setClosed(true);
            EventBus.getDefault().post(adEvent);
            sendResult();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        sendResult();
        super.onBackPressed();
    }

    @Override
    public void onLowMemory() {
        // Child views are released and a garbage collection requested before the normal low-memory
        // handling.
        webView.removeAllViews();
        System.gc();
        super.onLowMemory();
    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {
        loadFinished = true;
    }

    @Override
    public void closePage() {
        // Called through JsBridge; it finishes without writing a result or posting a close event.
        finish();
    }

    /**
     * 已安装则打开应用，否则开始下载
     */
    private void handleDownload() {
        if (null == advert) {
            return;
        }
        //如果安装了直接打开
        if (PackageUtils.isAppInstalled(context, advert.appPackageName)) {
            AdReporter.reportAppLaunch(advert);
            appOpener.openApp(advert.appPackageName);
        } else /* 走正常的下载流程 */ {
            // Off Wi‑Fi, the advert goes to DialogActivity under "bean" with NEW_TASK; on Wi‑Fi
            // the download starts immediately.
            if (!NetworkUtils.isWifiConnected(context)) {
                Intent intent = new Intent(context, DialogActivity.class);

                intent.putExtra("bean", advert);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else /* 无线网络直接下载 */
            {
                InstallManager.getInstance().download(advert);
            }
        }
    }

    private void sendResult() {
        // Reuses the launching intent, so the caller gets its extras back with the unchanged
        // status.
        Intent data = getIntent();
        data.putExtra(EXTRA_STATUS, status);
        setResult(Activity.RESULT_OK, data);
    }
}
