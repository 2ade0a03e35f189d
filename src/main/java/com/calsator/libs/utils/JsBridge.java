/*
 * Configures a WebView for ad pages and exposes this object to the page's JavaScript. Loading
 * events from the WebViewClient and the page's close request all go to one JsCallback. That
 * callback may be set or replaced after construction, because each event reads the field at the
 * moment it fires. While no callback is set, events are dropped.
 */
package com.calsator.libs.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Sets up an ad page's WebView: JavaScript on, loading callbacks, and a "qys" object through
 * which the page closes itself (qys.close()).
 */
public class JsBridge {

    public interface JsCallback {
        void showLoading();

        void hideLoading();

        void closePage();
    }

    private final Activity activity;
    private JsCallback callback;

    public JsBridge(Activity activity, WebView webView) {
        this.activity = activity;
        webView.getSettings().setJavaScriptEnabled(true);
        // DOM storage is enabled so that pages relying on localStorage can run.
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (callback != null) {
                    callback.showLoading();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (callback != null) {
                    callback.hideLoading();
                }
            }
        });
        // Only methods marked @JavascriptInterface, here just close, can be called by the page
        // through this object.
        webView.addJavascriptInterface(this, "qys");
    }

    public void setCallback(JsCallback callback) {
        this.callback = callback;
    }

    @JavascriptInterface
    public void close() {
        // A call from the page arrives on a WebView background thread, so closing is posted to the
        // UI thread, where views may be touched.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.closePage();
                }
            }
        });
    }
}
