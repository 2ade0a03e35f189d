/*
 * Every hook takes the fragment as its first argument, so one client can serve several fragments;
 * subclasses override only the events they need.
 */
package cn.m4399.operate.ui.fragment;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

/**
 * What a screen hosting a CustomWebFragment does with its page's events; each default does nothing
 * (an SSL error cancels the load, and no URL is taken over).
 */
public class CustomWebClient {

    public void onClose(CustomWebFragment fragment) {
    }

    public void onPageStarted(CustomWebFragment fragment, WebView view, String url, Bitmap favicon) {
    }

    public void onPageFinished(CustomWebFragment fragment, WebView view, String url) {
    }

    public void onReceivedError(CustomWebFragment fragment, WebView view, int errorCode, String description,
                                String failingUrl) {
    }

    public void onReceivedSslError(CustomWebFragment fragment, WebView view, SslErrorHandler handler, SslError error) {
        // Without an override, a page whose certificate fails is not loaded.
        handler.cancel();
    }

    public boolean shouldOverrideUrlLoading(CustomWebFragment fragment, WebView view, String url) {
        // Returning false lets the web view load the URL itself.
        return false;
    }

    public void onResourceLoading(CustomWebFragment fragment, WebView view, String url) {
    }
}
