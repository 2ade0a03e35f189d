/*
 * Shows a CustomWebFragment inside a LinearLayout built in code, loading the "custom.web.url"
 * extra under the "custom.web.title" extra or a fallback string. A ComplaintsJSHandler is exposed
 * to the page as "CommitComplaintsSuccess", and its commit callback finishes the activity. The web
 * client also finishes the activity when the fragment closes. When a title extra was given, it
 * reports load errors and SSL errors to EventReporter as "operate.web.load_url" events. The back
 * key is forwarded to the fragment's goBack.
 */
package cn.m4399.operate.ui.activity;

import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.LinearLayout;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.common.SdkStateChecker;
import cn.m4399.operate.control.accountcenter.ComplaintListener;
import cn.m4399.operate.control.accountcenter.ComplaintsJSHandler;
import cn.m4399.operate.support.EventReporter;
import cn.m4399.operate.ui.fragment.CustomWebClient;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomWebActivity extends FragmentActivity {
    /**
     * Null until onCreate builds it; onKeyDown checks for that.
     */
    CustomWebFragment customWebFragment = null;
    /**
     * Id given to the LinearLayout and used as the fragment's container, both via setContainerId
     * and in the add transaction.
     */
    private int layoutId = 1134100481;
    /**
     * Holds the raw extra, not the fallback, so it stays null when no title was passed and error
     * reporting is then skipped.
     */
    private String title = null;
    private String url;

    public void finish() {
        super.finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        // Pan mode is set before the content exists, so the soft keyboard shifts the page rather
        // than resizing it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        title = this.getIntent().getStringExtra("custom.web.title");
        super.onCreate(savedInstanceState);
        // Without SDK config the activity exits before any view or fragment is built.
        if (SdkStateChecker.exitIfNoConfig(this)) {
            return;
        }
        setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());

        LinearLayout ll = new LinearLayout(this);
        ll.setId(layoutId);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        this.setContentView(ll);

        customWebFragment = new CustomWebFragment();
        customWebFragment.setContainerId(layoutId);

        // The fragment shows the "m4399_ope_game_store" string when no title extra is present, but
        // the title field itself stays null.
        customWebFragment.setTitle((title != null) ? title : ResUtils.getString("m4399_ope_game_store"));

        ComplaintsJSHandler complaintsJSHandler = new ComplaintsJSHandler();
        customWebFragment.addJavascriptInterface(complaintsJSHandler, "CommitComplaintsSuccess");
        // The listener is attached after registration; the handler registered and the one
        // configured are the same object, so a later commit still finishes the activity.
        complaintsJSHandler.setListener(new ComplaintListener() {
            public void onCommitSuccess() {
                CustomWebActivity.this.finish();
            }
        });
        url = this.getIntent().getStringExtra("custom.web.url");
        Logger.debug("title: %s, url: %s", title, url);

        customWebFragment.setUrl(url);
        customWebFragment.setCustomWebClient(new CustomWebClient() {
            @Override
            public void onClose(CustomWebFragment fragment) {
                // The base close handling runs before the activity finishes.
                super.onClose(fragment);
                CustomWebActivity.this.finish();
            }

            @Override
            public void onReceivedError(CustomWebFragment fragment, final WebView webView, final int errorCode, final String description, final String failingUrl) {
                super.onReceivedError(fragment, webView, errorCode, description, failingUrl);

                // Example: errorCode -2 with a description fills errorResponse, statusCode and
                // tab. The params are turned into a string by toString and stored as "response"
                // beside "url" = failingUrl.
                if (title != null) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("url", failingUrl);
                        RequestParams params = new RequestParams();
                        // A null description is left out, but the status code and tab are still
                        // sent.
                        if (description != null) {
                            params.put("errorResponse", description);
                        }
                        params.put("statusCode", errorCode);
                        params.put("tab", title);
                        jsonObject.put("response", params.toString());
                        EventReporter.report("operate.web.load_url", jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onReceivedSslError(CustomWebFragment fragment, final WebView webView, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(fragment, webView, handler, error);

                if (title != null) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        // SSL errors give no failing URL, so the WebView's current URL is reported
                        // instead, and no status code is sent.
                        jsonObject.put("url", webView.getUrl());

                        RequestParams params = new RequestParams();
                        if (error != null) {
                            // The SslError's string form becomes errorResponse when an error
                            // object is present.
                            params.put("errorResponse", error.toString());
                        }
                        params.put("tab", title);
                        jsonObject.put("response", params.toString());

                        EventReporter.report("operate.web.load_url", jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        customWebFragment.start();
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The fragment is added into the empty LinearLayout instead of replacing existing content.
        ft.add(layoutId, customWebFragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * The back key steps the web fragment back. false is returned for every key, and
     * super.onKeyDown is not called.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && customWebFragment != null) {
            customWebFragment.goBack();
        }
        return false;
    }
}
