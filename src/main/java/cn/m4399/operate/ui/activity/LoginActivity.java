/*
 * Runs the SDK login screen and hands the outcome to LoginResultHelper. onCreate picks one of two
 * paths. If the game's switch allows it and the game-center app answers the OAuth action, it
 * launches that app for a result; onActivityResult then exchanges the returned refresh token for a
 * session through ssoLogin. Otherwise it shows a CustomWebFragment on loginUrl, with
 * LoginUrlHandler exposed to page scripts, and customWebClient intercepts verify URLs. Each page
 * start restarts a one-minute timer that reports a stalled page as an event.
 */
package cn.m4399.operate.ui.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Toast;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.common.SdkStateChecker;
import cn.m4399.operate.common.ToastUtils;
import cn.m4399.operate.control.accountcenter.LoginResultHelper;
import cn.m4399.operate.control.accountcenter.LoginUrlHandler;
import cn.m4399.operate.control.accountcenter.LoginUrlListener;
import cn.m4399.operate.info.GameInfo;
import cn.m4399.operate.info.UserInfo;
import cn.m4399.operate.support.ApiUrls;
import cn.m4399.operate.support.EventReporter;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.ui.fragment.CustomWebClient;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import cn.m4399.operate.ui.fragment.NetworkFragment;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.PropertyStore;
import cn.m4399.recharge.utils.common.ResUtils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends FragmentActivity {

    /**
     * Primary and fallback page addresses, read from the launch intent's login_url and backup_url
     * extras. Both stay null on the game-center path, where no web client is installed.
     */
    private String loginUrl;
    private String backupUrl;
    /**
     * A new dialog is created by each ssoLogin call. It is shown when the request starts and
     * dismissed in onFinish, whatever the outcome.
     */
    private FtnnProgressDialog progressDialog;
    /**
     * Null on the game-center path, which is why onKeyDown checks it before forwarding the back
     * key.
     */
    private CustomWebFragment customWebFragment;

    /**
     * Kept so the failure reports in onCreate and onActivityResult can include the extras sent to
     * the game-center app.
     */
    private Intent oauthIntent;
    /**
     * At most one timer is live: onPageStarted cancels the previous one before starting a new one,
     * and onDestroy cancels the last.
     */
    private CountDownTimer timeoutTimer;
    /**
     * Created in initWebView and shared with page scripts. requestLoginUrl creates one lazily if
     * it is still null.
     */
    private LoginUrlHandler loginUrlHandler;

    /**
     * Web callbacks for the login page. Closing the page fails the login with code 18. A load
     * error swaps in a network-error screen and retries on backupUrl. Verify URLs are fetched
     * natively instead of being shown.
     */
    private CustomWebClient customWebClient = new CustomWebClient() {
        @Override
        public void onClose(CustomWebFragment customWebFragment) {
            notifyLoginResult(false, 18, null);
        }

        @Override
        public void onReceivedError(CustomWebFragment customWebFragment, WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(customWebFragment, view, errorCode, description, failingUrl);
            goNetWorkErrorFragment(3);
            // When loginUrl equals backupUrl no retry is made, since it would reload the address
            // that just failed.
            if (!loginUrl.equals(backupUrl)) {
                view.loadUrl(backupUrl);
            }
        }

        @Override
        public void onPageFinished(CustomWebFragment customWebFragment, WebView view, String url) {
            view.getSettings().getUserAgentString();
            super.onPageFinished(customWebFragment, view, url);
        }

        @Override
        public void onPageStarted(final CustomWebFragment customWebFragment, WebView view, final String url, Bitmap favicon) {
            if (timeoutTimer != null) timeoutTimer.cancel();
            // One minute with one-second ticks; the ticks do nothing and only onFinish matters. If
            // no new page starts within the minute and the activity is still open, the URL that
            // started last is reported as a login.web.intercept_url event.
            timeoutTimer = new CountDownTimer(1 * 60 * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    if (isFinishing()) return;

                    JSONObject info = new JSONObject();
                    try {
                        info.put("url", url);
                        EventReporter.report("login.web.intercept_url", info);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    timeoutTimer.cancel();
                }
            };
            timeoutTimer.start();

            // Verify URLs can reach this callback as well as shouldOverrideUrlLoading. They are
            // fetched with HttpClient, and the superclass callback is skipped for them.
            if (url.startsWith(ApiUrls.LOGIN_VERIFY_URL)) {
                requestLoginUrl(url);
                return;
            }
            super.onPageStarted(customWebFragment, view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(CustomWebFragment customWebFragment, WebView view, String url) {
            // Returning true keeps the WebView from navigating to the verify URL; the native
            // request in requestLoginUrl takes its place.
            if (url.startsWith(ApiUrls.LOGIN_VERIFY_URL)) {
                requestLoginUrl(url);
                return true;
            }
            return super.shouldOverrideUrlLoading(customWebFragment, view, url);
        }

        // Fetches the verify URL as JSON. A code of "100" or "101" is passed as text to
        // loginUrlHandler.parseLoginResponse and the activity finishes. Any other code is only
        // logged and the page stays open. Both failure overloads show a network-error toast and
        // also leave the page open.
        private void requestLoginUrl(String url) {
            HttpClient client = new HttpClient();
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    ToastUtils.show(LoginActivity.this, ResUtils.getString("m4399_ope_verify_network_err_text"));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    ToastUtils.show(LoginActivity.this, ResUtils.getString("m4399_ope_verify_network_err_text"));
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Logger.debug(" response: " + response);
                    if (response.optString("code").equals("100")
                            || response.optString("code").equals("101")) {
                        if (loginUrlHandler == null) loginUrlHandler = new LoginUrlHandler();
                        loginUrlHandler.parseLoginResponse(response.toString());
                        finish();
                    } else {
                        Logger.error(" response: code is not 100 or 101");
                    }
                }
            });

        }

        // Replaces the framelayout contents with a NetworkFragment that targets customWebFragment,
        // passing the error type, title and container id as arguments. commitAllowingStateLoss
        // lets this run from a web callback that may fire after the activity state is saved.
        private void goNetWorkErrorFragment(int type) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            NetworkFragment fragment = new NetworkFragment();
            fragment.setTargetFragment(customWebFragment);
            Bundle data = new Bundle();
            data.putInt("error_type", type);
            data.putString("nav_title", ResUtils.getString("m4399_ope_login_title"));
            data.putInt("container_id", ResUtils.getId("framelayout"));
            fragment.setArguments(data);
            transaction.replace(ResUtils.getId("framelayout"), fragment);
            transaction.commitAllowingStateLoss();
        }
    };

    /**
     * Common exit for reported outcomes: it delivers the result, then finishes. Codes used in this
     * class: 16 with the updated UserInfo on SSO success, 17 on any SSO failure, 18 on closing,
     * cancelling, missing device info or launch errors.
     */
    private void notifyLoginResult(boolean isSucceed, int code, UserInfo userInfo) {
        LoginResultHelper.deliverResult(isSucceed, code, userInfo, this);
        finish();
    }

    /**
     * Posts the refresh token from the game-center app to SSO_LOGIN_URL, with device info built
     * around uid, plus suid when hasGzClient() is true. Only code 200 with a non-null result
     * object counts as success; that object updates the shared UserInfo under platform. Any other
     * code or a failure delivers code 17.
     */
    private void ssoLogin(String authCode, String uid, String platform) {
        progressDialog = new FtnnProgressDialog(this, ResUtils.getString("m4399_ope_loading_page"));
        HttpClient client = new HttpClient();
        RequestParams params = new RequestParams();
        params.add("refresh_token", authCode);
        params.add("device", SdkCore.getInstance().buildInfoJsonWithUid(uid));
        if (SdkCore.getInstance().getGameInfo().hasGzClient()) {
            params.put("suid", SdkCore.getInstance().getUserInfo().getValidSuid());
        }
        Logger.debug("SSO Login: " + ApiUrls.SSO_LOGIN_URL);

        client.post(ApiUrls.SSO_LOGIN_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                progressDialog.show();
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.info("SSO LOGIN SUCCESS RESULT: " + response);
                if (response.optInt("code") == 200 && response.optJSONObject("result") != null) {
                    UserInfo userInfo = SdkCore.getInstance().getUserInfo().updateFromJson(response.optJSONObject("result"), platform);
                    notifyLoginResult(true, 16, userInfo);
                } else {
                    notifyLoginResult(false, 17, null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Logger.info("SSO LOGIN FAILURE RESULT: " + responseString);
                notifyLoginResult(false, 17, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Logger.info("SSO LOGIN FAILURE RESULT: " + errorResponse);
                notifyLoginResult(false, 17, null);
            }

            // Runs after the success or failure callback, so the dialog closes on every outcome.
            @Override
            public void onFinish() {
                if (progressDialog != null) progressDialog.dismiss();
                super.onFinish();
            }

        });
    }

    /**
     * Whether to use the game box for login.
     *
     * @return GB authorization is supported
     */
    private boolean isGameBoxAvailable() {
        GameInfo gameInfo = SdkCore.getInstance().getGameInfo();
        // The game's switch must be on before the intent is even resolved; a null GameInfo also
        // means no game-center login.
        if (gameInfo == null || !SdkCore.getInstance().getGameInfo().isSwitchGameboxAuthLogin()) {
            return false;
        }

        Intent intent = new Intent("com.m4399.gamecenter.action.OAUTH");
        // The implicit action is resolved and the answering package name is compared. This makes
        // sure the activity that would receive the OAuth request belongs to the game-center
        // package and not to another app declaring the same action.
        ComponentName componentName = intent.resolveActivity(getPackageManager());
        if (componentName != null && "com.m4399.gamecenter".equals(componentName.getPackageName())) {
            return true;
        }

        return false;
    }

    /**
     * Must run after loginUrl and backupUrl are set, because LoginUrlHandler receives them here.
     * The handler is registered as the page's LoginNativeInterface object before loadUrl is
     * called. The fragment is then added to framelayout.
     */
    private void initWebView() {
        customWebFragment = new CustomWebFragment();
        customWebFragment.setTitle(ResUtils.getString("m4399_ope_login_title"));
        customWebFragment.setNavCompact(true);
        customWebFragment.setContainerId(ResUtils.getId("framelayout"));
        customWebFragment.setRightButton(ResUtils.getString("m4399_ope_back"));

        loginUrlHandler = new LoginUrlHandler();
        loginUrlHandler.setUrl(loginUrl, backupUrl);
        loginUrlHandler.setListener(new LoginUrlListener() {
            @Override
            public void onLoadFailed(String response) {
                JSONObject info = new JSONObject();
                try {
                    info.put("url", loginUrl);
                    RequestParams requestParams = new RequestParams();
                    // Both the settings object and its agent string are checked for null before
                    // the ua parameter is added.
                    if (customWebFragment.getSettings() != null && customWebFragment.getSettings().getUserAgentString() != null)
                        requestParams.put("ua", customWebFragment.getSettings().getUserAgentString());
                    if (response != null) requestParams.put("errorResponse", response);
                    info.put("response", requestParams.toString());
                    EventReporter.report("login.web.load_url", info);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                finish();
                Toast.makeText(LoginActivity.this, response, Toast.LENGTH_LONG).show();
            }
        }, this);

        customWebFragment.addJavascriptInterface(loginUrlHandler, "LoginNativeInterface");

        customWebFragment.setCustomWebClient(customWebClient);
        customWebFragment.loadUrl(loginUrl);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(ResUtils.getId("framelayout"), customWebFragment);
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (data != null) {// come back from the GameBox
                Logger.debug(data.toString());

                String authCode = data.getStringExtra("refresh_token");
                String platform = data.getStringExtra("account_type");
                String udid = data.getStringExtra("udid");

                Logger.debug("%s", udid);

                // Without device info the udid cannot be stored. The result is delivered first,
                // then the event is reported.
                if (SdkCore.getInstance().getDeviceInfo() == null) {
                    Logger.debug("%s", "getDeviceInfo() == null");

                    notifyLoginResult(false, 18, null);

                    JSONObject info = new JSONObject();
                    try {
                        if (oauthIntent != null && oauthIntent.getExtras() != null) {
                            info.put("params", oauthIntent.getExtras().toString());
                        }
                        RequestParams requestParams = new RequestParams();
                        requestParams.put("statusCode", resultCode);
                        info.put("response", requestParams.toString());

                        EventReporter.report("login.auth.refresh_token", info);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return;
                }

                SdkCore.getInstance().getDeviceInfo().setUdid(udid);

                String uid = "";
                if (data.hasExtra("uid")) {
                    // uid may arrive as a String or as a long
                    uid = data.getStringExtra("uid");
                    // getStringExtra yields null when the extra holds a long. In that case, for
                    // example, 12345L is read with getLongExtra and becomes "12345". An absent
                    // extra leaves uid empty.
                    if (uid == null) {
                        uid = String.valueOf(data.getLongExtra("uid", 0L));
                    }
                }
                ssoLogin(authCode, uid, platform);// and request a ssoLogin
                return;
            } else {// no data returned
                JSONObject info = new JSONObject();
                try {
                    if (oauthIntent != null && oauthIntent.getExtras() != null) {
                        info.put("params", oauthIntent.getExtras().toString());
                    }
                    RequestParams requestParams = new RequestParams();
                    requestParams.put("statusCode", resultCode);
                    info.put("response", requestParams.toString());

                    EventReporter.report("login.auth.refresh_token", info);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Logger.info("RESULT_DATA:NULL");
            }
        } else if (resultCode != RESULT_CANCELED) {
            JSONObject info = new JSONObject();
            try {
                if (oauthIntent != null && oauthIntent.getExtras() != null) {
                    info.put("params", oauthIntent.getExtras().toString());
                }
                RequestParams requestParams = new RequestParams();
                requestParams.put("statusCode", resultCode);
                info.put("response", requestParams.toString());

                EventReporter.report("login.auth.refresh_token", info);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Logger.info("RESULT_CODE:OTHER");
        }

        // Reached for missing data, unexpected codes and RESULT_CANCELED; only the branches that
        // return earlier skip it.
        notifyLoginResult(false, 18, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the SDK isn't ready, the orientation comes from the device property store, with 0
        // (SCREEN_ORIENTATION_LANDSCAPE) when the stored value is empty. ResUtils is initialised
        // here because every later step looks up resources through it. Otherwise the configured
        // orientation is used.
        if (SdkStateChecker.isSdkNotReady()) {
            PropertyStore propertyStore = new PropertyStore(this, "device");
            String orientation = propertyStore.getProperty("screen_orientation");
            setRequestedOrientation(TextUtils.isEmpty(orientation) ? 0 : Integer.parseInt(orientation));

            ResUtils.init(this);
        } else {
            setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        }


        if (isGameBoxAvailable()) {
            try {
                // The translucent theme, with no content view set on this path, leaves nothing of
                // this activity visible while the game-center app handles the login.
                setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

                GameInfo gameInfo = SdkCore.getInstance().getGameInfo();
                String gameKey = OperateCenter.getInstance().getConfig().getGameKey();
                String channel = SdkCore.getInstance().getGameInfo().getChannel();

                oauthIntent = new Intent("com.m4399.gamecenter.action.OAUTH");
                // The explicit package pins the launch to the package checked in
                // isGameBoxAvailable. game_id falls back to 0 when the game-box id doesn't parse.
                oauthIntent.setPackage("com.m4399.gamecenter");
                oauthIntent.putExtra("client_id", gameInfo.getClientId());
                oauthIntent.putExtra("game_id", StringUtils.parseInt(gameInfo.getGameBoxId(), 0));
                oauthIntent.putExtra("device_id", SdkCore.getInstance().getDeviceInfo().getId());
                oauthIntent.putExtra("game_key", gameKey);
                oauthIntent.putExtra("channel", channel);
                Logger.debug("Gamebox oauth2 params: %s", oauthIntent.toString());
                startActivityForResult(oauthIntent, 0);
            } catch (Exception e) {
                // Any failure while building or launching the intent is reported as
                // login.auth.launch_app, with the extras, package and reason, and then delivers
                // code 18.
                JSONObject info = new JSONObject();
                try {
                    Bundle oauthIntentExtras = oauthIntent.getExtras();
                    if (oauthIntentExtras != null) info.put("params", oauthIntentExtras.toString());
                    info.put("package", oauthIntent.getPackage());
                    info.put("reason", e.toString());
                    EventReporter.report("login.auth.launch_app", info);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
                notifyLoginResult(false, 18, null);
            }
        } else {
            // Both addresses must be read before initWebView, which hands them to LoginUrlHandler
            // and loads loginUrl.
            loginUrl = getIntent().getStringExtra("login_url");
            backupUrl = getIntent().getStringExtra("backup_url");
            setContentView(ResUtils.getLayoutId("m4399_ope_activity_login"));
            initWebView();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a pending timer so its onFinish cannot run after the activity is gone.
        if (timeoutTimer != null) timeoutTimer.cancel();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key event returns false without calling super. The back key is forwarded to the
        // web fragment's goBack when one exists.
        if (keyCode == KeyEvent.KEYCODE_BACK && customWebFragment != null) {
            customWebFragment.goBack();
        }

        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
