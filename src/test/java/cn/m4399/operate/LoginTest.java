/*
 * Robolectric tests of the login flows as the game sees them. Each test calls a NativeProxy entry
 * with a callback id, drives the screens that open (login page, captcha, ID check), and reads back
 * the JS the app sends through Cocos2dxJavascriptJavaBridge.SCRIPTS. setUp starts a local server
 * with two accounts and a ready game activity. js consumes scripts in arrival order, and
 * userCallback builds the expected success callback. tearDown destroys the OperateCenter singleton
 * so login state does not leak into the next test.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static cn.m4399.operate.Screens.await;
import static cn.m4399.operate.Screens.opened;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.ralsara.superplayers.AppActivity;
import com.ralsara.superplayers.NativeProxy;
import com.ralsara.superplayers.R;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;


import cn.m4399.operate.support.ApiUrls;
import cn.m4399.operate.support.FragmentFactory;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.ui.activity.CaptchaActivity;
import cn.m4399.operate.ui.activity.CommonActivity;
import cn.m4399.operate.ui.activity.LoginActivity;
import cn.m4399.operate.ui.widget.captcha.TextSeekBar;
import server.LocalServer;
import server.OperateEndpoints;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private ActivityController<AppActivity> game;
    private OperateEndpoints.Account alice;

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        // The password contains '#', '&' and '+', which have special meaning in URL-encoded form
        // data, so a successful login shows it reached the server intact.
        alice = OperateEndpoints.account("alice", "pw#a&+", "Alice");
        OperateEndpoints.account("bob", "pw-b", "Bob");
        // Granting storage up front keeps the permission screen from opening during activity
        // setup.
        shadowOf((Application) RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without this, scripts collected by an earlier test would be read as this test's
        // callbacks.
        Cocos2dxJavascriptJavaBridge.SCRIPTS.clear();
        game = Robolectric.buildActivity(AppActivity.class).setup();
    }

    @After
    public void tearDown() {
        OperateCenter.getInstance().destroy();
    }

    /** The next script the app sends to the game's JS. */
    private static String js() throws Exception {
        // Waits for at least one script and removes the oldest, so each call consumes exactly one
        // callback in order.
        await(() -> !Cocos2dxJavascriptJavaBridge.SCRIPTS.isEmpty());
        return Cocos2dxJavascriptJavaBridge.SCRIPTS.remove(0);
    }

    private static String userCallback(int id, OperateEndpoints.Account user, String nick) {
        // The state field is read from the current account when the expected text is built, so
        // call this only after the login it describes.
        return "JSToNativeProxy.triggerCallback(" + id + ", \"" + user.uid + "\", \""
                + OperateCenter.getInstance().getCurrentAccount().getState() + "\", \"" + user.name + "\", \"" + nick + "\")";
    }

    private String logIn(int id, String name, String password) throws Exception {
        NativeProxy.login4399(id);
        LoginActivity login = opened(LoginActivity.class);
        assertTrue(WebPage.submitLogin(login, name, password));
        return js();
    }

    @Test
    public void loginOpensTheLoginPageAndTheUserStaysAfterARestart() throws Exception {
        NativeProxy.login4399(1);
        LoginActivity login = opened(LoginActivity.class);
        // The login page receives the main and backup URLs as extras named login_url and
        // backup_url.
        assertEquals(ApiUrls.LOGIN_URL, login.getIntent().getStringExtra("login_url"));
        assertEquals(ApiUrls.LOGIN_BACKUP_URL, login.getIntent().getStringExtra("backup_url"));

        assertTrue(WebPage.submitLogin(login, "alice", "pw#a&+"));
        String script = js();
        assertEquals(userCallback(1, alice, "Alice"), script);
        assertFalse(OperateCenter.getInstance().getCurrentAccount().getState().isEmpty());
        assertTrue(login.isFinishing());

        // Destroying and rebuilding the game activity checks that the logged-in user survives.
        // Afterwards the isLogin call answers true, and the account query returns the first
        // callback text with only its id changed to 3.
        game.pause().stop().destroy();
        game = Robolectric.buildActivity(AppActivity.class).setup();
        NativeProxy.isLogin4399(2);
        assertEquals("JSToNativeProxy.triggerCallback(2, true)", js());
        NativeProxy.getCurrentAccount4399(3);
        assertEquals(script.replace("(1,", "(3,"), js());
    }

    @Test
    public void wrongPasswordKeepsThePageAndClosingItFails() throws Exception {
        NativeProxy.login4399(4);
        LoginActivity login = opened(LoginActivity.class);
        WebPage.submitLogin(login, "alice", "wrong");
        // A rejected submit gives no event to await, so the test sleeps and then idles the main
        // looper to run any pending reply before checking that nothing happened.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(login.isFinishing());
        assertTrue(Cocos2dxJavascriptJavaBridge.SCRIPTS.isEmpty());

        // Closing the page with its navigation button answers the pending call with an empty uid
        // and leaves nobody logged in.
        login.findViewById(R.id.nav_right_btn).performClick();
        assertEquals("JSToNativeProxy.triggerCallback(4, \"\")", js());
        assertTrue(login.isFinishing());
        assertFalse(OperateCenter.getInstance().isLogin());
    }

    /** The Game-Box app is installed and the game's config (once loaded) lets it authorize the login. */
    private static void gameBox() throws Exception {
        // Waiting for the manager's first log ensures init has finished before the switch is set
        // on its game info.
        await(() -> !ShadowLog.getLogsForTag("OperateManager4399").isEmpty());
        ResolveInfo box = new ResolveInfo();
        box.activityInfo = new ActivityInfo();
        box.activityInfo.name = "com.m4399.gamecenter.OAuthActivity";
        box.activityInfo.applicationInfo = new ApplicationInfo();
        box.activityInfo.packageName = box.activityInfo.applicationInfo.packageName = "com.m4399.gamecenter";
        // Registering an activity for the OAuth action makes that intent resolve as if the box app
        // were installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("com.m4399.gamecenter.action.OAUTH"), box);
        SdkCore.getInstance().getGameInfo().setSwitchGameboxAuthLogin(true);
    }

    @Test
    public void gameBoxLoginThatCannotStartOrReachTheServerFails() throws Exception {
        gameBox();
        // With activity checking on, the box's screen cannot start, and the login call answers
        // with an empty uid while the page finishes.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true); // the box's screen won't start
        NativeProxy.login4399(16);
        LoginActivity login = opened(LoginActivity.class);
        assertEquals("JSToNativeProxy.triggerCallback(16, \"\")", js());
        assertTrue(login.isFinishing());

        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(false);
        NativeProxy.login4399(17);
        login = opened(LoginActivity.class);
        // The login page starts the box's authorize screen for a result. Feeding back RESULT_OK
        // with a refresh token and uid makes the app exchange them with the server, which here
        // cannot be reached, so the call answers with an empty uid.
        Intent authorize = shadowOf(login).getNextStartedActivityForResult().intent;
        String base = System.getProperty("server.base");
        System.setProperty("server.base", "http://127.0.0.1:9"); // no network
        try {
            shadowOf(login).receiveResult(authorize, Activity.RESULT_OK, new Intent()
                    .putExtra("refresh_token", OperateEndpoints.refreshToken("alice")).putExtra("uid", Long.parseLong(alice.uid)));
            assertEquals("JSToNativeProxy.triggerCallback(17, \"\")", js());
        } finally {
            // The old value is restored in finally so later tests reach the local server again.
            System.setProperty("server.base", base);
        }
        assertTrue(login.isFinishing());
    }

    @Test
    public void switchGivesTheOtherUserAndAFailedSwitchKeepsTheCurrentOne() throws Exception {
        logIn(5, "alice", "pw#a&+");
        NativeProxy.switchAccount4399(6);
        assertTrue(WebPage.submitLogin(opened(LoginActivity.class), "bob", "pw-b"));
        String bob = js();
        // A successful switch answers with the second account's name and nickname at the end.
        assertTrue(bob, bob.endsWith("\"bob\", \"Bob\")"));

        NativeProxy.switchAccount4399(7);
        LoginActivity login = opened(LoginActivity.class);
        // During a switch, the current user already reports as logged out while the page is open.
        assertFalse(OperateCenter.getInstance().isLogin());
        // Backing out answers the switch with an empty uid. The later account query still returns
        // the second user, with only the id changed from 6 to 8.
        login.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertEquals("JSToNativeProxy.triggerCallback(7, \"\")", js());
        NativeProxy.getCurrentAccount4399(8);
        assertEquals(bob.replace("(6,", "(8,"), js());
    }

    @Test
    public void logoutClearsTheUser() throws Exception {
        logIn(9, "alice", "pw#a&+");
        // After logout, the isLogin call answers false and the account query returns four empty
        // strings.
        NativeProxy.logout4399();
        NativeProxy.isLogin4399(10);
        assertEquals("JSToNativeProxy.triggerCallback(10, false)", js());
        NativeProxy.getCurrentAccount4399(11);
        assertEquals("JSToNativeProxy.triggerCallback(11, \"\", \"\", \"\", \"\")", js());
    }

    @Test
    public void userWithoutACheckedIdIsLedToTheIdCheckThenToTheActivation() throws Exception {
        OperateEndpoints.Account dave = OperateEndpoints.account("dave", "pw-d", "Dave");
        // Clearing the ID card and activation makes the server require both checks after login.
        dave.idCard = null;
        dave.activated = false;
        // logIn still waits for one script, so a script is sent for the login call even though the
        // check screens follow.
        logIn(14, "dave", "pw-d");
        CommonActivity check = opened(CommonActivity.class);
        assertEquals(FragmentFactory.ID_BIND, check.getIntent().getIntExtra("fragment_type", -1));
        ((EditText) check.findViewById(R.id.id_bind_realname)).setText("Dave");
        ((EditText) check.findViewById(R.id.id_bind_identify)).setText("110101199003070011");
        // Submitting the name and ID number finishes the bind screen, and the activation screen
        // opens next.
        check.findViewById(R.id.id_bind_submit).performClick();
        await(check::isFinishing);
        assertEquals(FragmentFactory.ACTIVATION, opened(CommonActivity.class).getIntent().getIntExtra("fragment_type", -1));

        NativeProxy.logout4399();
        // A second login goes straight to activation, which shows the bound ID was kept.
        logIn(15, "dave", "pw-d");
        assertEquals(FragmentFactory.ACTIVATION, opened(CommonActivity.class).getIntent().getIntExtra("fragment_type", -1));
    }

    @Test
    public void sessionMarkedForSmsCaptchaLogsInAfterTheRightCode() throws Exception {
        OperateEndpoints.Account carol = OperateEndpoints.account("carol", "pw-c", "Carol");
        CaptchaActivity captcha = captchaOnLogin(12, "carol", "pw-c", 1);

        captcha.findViewById(R.id.captcha_sms_send).performClick();
        await(() -> OperateEndpoints.smsInbox.containsKey(carol.phone));
        EditText code = captcha.findViewById(R.id.captcha_sms_code);
        // The "x" prefix makes the code wrong: the error toast appears, the screen stays open and
        // no script is sent.
        code.setText("x" + OperateEndpoints.smsInbox.get(carol.phone));
        captcha.findViewById(R.id.captcha_submit).performClick();
        await(() -> "wrong answer, try again".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(captcha.isFinishing());
        assertTrue(Cocos2dxJavascriptJavaBridge.SCRIPTS.isEmpty());

        // The correct code from the server's inbox completes the login with callback id 12.
        code.setText(OperateEndpoints.smsInbox.get(carol.phone));
        captcha.findViewById(R.id.captcha_submit).performClick();
        assertEquals(userCallback(12, carol, "Carol"), js());
        assertTrue(captcha.isFinishing());
    }

    @Test
    public void sessionMarkedForSliderCaptchaLogsInOnceTheBlockReachesTheEnd() throws Exception {
        CaptchaActivity captcha = captchaOnLogin(13, "bob", "pw-b", 2);
        View bar = captcha.findViewById(R.id.captcha_seek_bar);

        // A drag to half the width is rejected; the following drag to the full width passes.
        slide(bar, bar.getWidth() / 2);
        await(() -> "wrong answer, try again".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Cocos2dxJavascriptJavaBridge.SCRIPTS.isEmpty());
        slide(bar, bar.getWidth());
        assertTrue(js().endsWith("\"bob\", \"Bob\")"));
        assertTrue(captcha.isFinishing());
    }

    private CaptchaActivity captchaOnLogin(int id, String name, String password, int type) throws Exception {
        // The server is told to require a captcha of the given type for that user; the tests here
        // use 1 for SMS and 2 for the slider. After the submit, the login page finishes and the
        // captcha screen opens.
        OperateEndpoints.requireCaptcha(name, type);
        NativeProxy.login4399(id);
        LoginActivity login = opened(LoginActivity.class);
        WebPage.submitLogin(login, name, password);
        await(login::isFinishing);
        return opened(CaptchaActivity.class);
    }

    private static void slide(View bar, int toX) {
        float y = bar.getHeight() / 2f;
        // Presses at x 10, moves to 24 px short of toX, and releases there.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX - 24, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX - 24, y, 0));
    }

    @Test
    public void sliderDragCancelledByTheParentIsStillChecked() throws Exception {
        CaptchaActivity captcha = captchaOnLogin(14, "bob", "pw-b", 2);
        View bar = captcha.findViewById(R.id.captcha_seek_bar);
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, bar.getWidth() - 24, y, 0));
        // A cancel in place of the release, as when a parent takes over the gesture, still submits
        // the reached position.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, bar.getWidth() - 24, y, 0));
        assertTrue(js().endsWith("\"bob\", \"Bob\")"));
        assertTrue(captcha.isFinishing());
    }

    @Test
    public void sliderAtTheEndOfItsTrackReportsItsMaximum() throws Exception {
        TextSeekBar bar = captchaOnLogin(15, "bob", "pw-b", 2).findViewById(R.id.captcha_seek_bar);
        // Holds the last value reported by onProgress; it stays -1 if onProgress never fires.
        int[] progress = {-1};
        bar.setListener(new TextSeekBar.SeekListener() {
            @Override
            public void onStartTracking() {
            }

            @Override
            public void onStopTracking() {
            }

            @Override
            public void onProgress(int pixel) {
                progress[0] = pixel;
            }
        });
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int x = 10; x <= bar.getWidth(); x++) { // moves past the end leave the thumb there
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // After many moves past the track's end, the last report is 100.
        assertEquals(100, progress[0]);
    }
}
