/*
 * Test helper that builds a login form submission from a username and password and returns what
 * the screen's WebViewClient decides about loading it.
 */
package cn.m4399.operate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.ralsara.superplayers.R;

import cn.m4399.operate.support.ApiUrls;

/**
 * Plays the login page's part (the WebView runs no pages under Robolectric): submits the page's form as
 * a browser would, handing the form's URL to the screen's WebViewClient.
 */
public final class WebPage {
    public static boolean submitLogin(Activity screen, String username, String password) {
        WebView web = screen.findViewById(R.id.webview_browser);
        // Uri.encode percent-encodes each value, so a space, '&' or '=' in a name or password
        // cannot split the query or add parameters.
        String url = ApiUrls.LOGIN_VERIFY_URL + "?username=" + Uri.encode(username) + "&password=" + Uri.encode(password);
        // The shadow returns the client the activity set on the view; true means that client
        // handled the URL itself rather than letting the WebView load it.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }
}
