/*
 * Drives the game activity through login into the SDK's floating ball, the user centre pages and
 * dialogs, while a local server answers on other threads. Each test starts the server, registers a
 * fresh account and builds the game, then waits for the SDK's init log before acting. logIn goes
 * through the login page and waits for it to finish. Windows over the game are found through the
 * shadow window manager, and views by resource name through ResUtils. Time moves either by
 * advancing the main looper's clock or by real sleeps, where the code under test runs its own
 * threads. tearDown destroys the operate centre and closes any banner left open.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static cn.m4399.operate.Screens.await;
import static cn.m4399.operate.Screens.opened;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.ralsara.superplayers.AppActivity;
import com.ralsara.superplayers.NativeProxy;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.m4399.common.ActionResult;
import cn.m4399.operate.info.GameAssistInfo;
import cn.m4399.operate.support.FragmentFactory;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.ui.activity.CommonActivity;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.operate.ui.activity.GetActivationCodeActivity;
import cn.m4399.operate.ui.activity.LoginActivity;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.fragment.CouponListFragment;
import cn.m4399.operate.ui.fragment.IndexFragment;
import cn.m4399.operate.ui.fragment.PerfectInfoFragment;
import cn.m4399.operate.ui.fragment.PersonalSettingFragment;
import cn.m4399.operate.ui.widget.CommonEditView;
import cn.m4399.operate.ui.widget.ContactServiceDialog;
import cn.m4399.operate.ui.widget.HeadInfoView;
import cn.m4399.operate.ui.widget.HintBannerView;
import cn.m4399.operate.ui.widget.LimitEditText;
import cn.m4399.operate.ui.widget.NameAuthenticationDialog;
import cn.m4399.operate.ui.widget.QuitAlertDialog;
import cn.m4399.operate.ui.widget.SlideSwitchsButton;
import cn.m4399.operate.ui.widget.ball.AssistBallController;
import cn.m4399.operate.ui.widget.ball.AssistPopView;
import cn.m4399.operate.ui.widget.ball.AssistView;
import cn.m4399.operate.ui.widget.ball.CloseAreaView;
import cn.m4399.operate.ui.widget.ball.state.HideState;
import cn.m4399.operate.ui.widget.ball.state.LockState;
import cn.m4399.operate.ui.widget.ball.state.LongPressState;
import cn.m4399.operate.ui.widget.ball.state.ShowState;
import cn.m4399.recharge.utils.common.ResUtils;
import server.LocalServer;
import server.OperateEndpoints;
import server.RechargeEndpoints;

/** The user centre, the floating ball and the SDK's dialogs, for a user logged in through the login page. */
@RunWith(RobolectricTestRunner.class)
public class UserCentreTest {
    /**
     * Static, so it keeps counting across the tests of one run and each test registers a new
     * account name. Tests that register a second account bump it again.
     */
    private static int users;
    private AppActivity game;
    private OperateEndpoints.Account user;

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        // The pre-increment makes the first account uc1 with display name Player1. Its password is
        // the "pw" that logIn submits.
        user = OperateEndpoints.account("uc" + ++users, "pw", "Player" + users);
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the game activity is built, so its setup already finds them held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // SCRIPTS is static, so entries left by an earlier test's game are cleared before this one
        // starts.
        Cocos2dxJavascriptJavaBridge.SCRIPTS.clear();
        game = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The SDK's first log line under this tag is taken as the sign that init has run far
        // enough for a test to act on.
        await(() -> !ShadowLog.getLogsForTag("OperateManager4399").isEmpty());
    }

    @After
    public void tearDown() {
        // Removes the ball and its windows, so the next test's game starts without them.
        OperateCenter.getInstance().destroy();
        if (window(HintBannerView.class) != null) { // its shown flag is static: the next test shows its own banner
            view(window(HintBannerView.class), "close_tv").performClick();
        }
    }

    /**
     * Moves the looper's clock forward, running delayed main-thread work due in that span without
     * real waiting. Work on other threads does not move with it.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * opened fails unless the login page is the activity started last. The page finishes only
     * after the server's answer arrives on another thread, hence the await.
     */
    private void logIn() throws Exception {
        NativeProxy.login4399(1);
        LoginActivity login = opened(LoginActivity.class);
        assertTrue(WebPage.submitLogin(login, user.name, "pw"));
        await(login::isFinishing);
    }

    /**
     * A ClassCastException is thrown for anything that is not an Activity, Dialog or View. A
     * missing name or id gives null from findViewById.
     */
    private static View view(Object in, String id) {
        return in instanceof Activity ? ((Activity) in).findViewById(ResUtils.getId(id))
                : in instanceof Dialog ? ((Dialog) in).findViewById(ResUtils.getId(id)) : ((View) in).findViewById(ResUtils.getId(id));
    }

    /**
     * A NullPointerException is thrown when no such view exists, and a ClassCastException when it
     * is not a TextView.
     */
    private static String text(Object in, String id) {
        return ((TextView) view(in, id)).getText().toString();
    }

    /** The windows over the game of the given kind (the ball, its close area, the coupon banner). */
    private <T extends View> T window(Class<T> kind) {
        // Only the first match is returned, and null when none matches. Tests rely on that null to
        // assert that a window has gone.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE))).getViews();
        for (View v : views) {
            if (kind.isInstance(v)) {
                return kind.cast(v);
            }
        }
        return null;
    }

    /**
     * Down time, event time and meta state are all 0, and x and y are in the view's own
     * coordinates.
     */
    private static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static Fragment shown(FragmentActivity screen) {
        // Idling first commits the fragment transaction a click has posted, before the container
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return screen.getSupportFragmentManager().findFragmentById(ResUtils.getId("framelayout"));
    }

    /** Taps the ball and opens the user centre it starts. */
    private UserCenterActivity openUserCentre() throws Exception {
        // After the wake-up tap, the second down and up pair is the click that starts the user
        // centre.
        AssistView ball = window(AssistView.class);
        for (int tap = 0; tap < 2; tap++) { // the first tap wakes the half-hidden ball
            touch(ball, MotionEvent.ACTION_DOWN, 5, 5);
            touch(ball, MotionEvent.ACTION_UP, 5, 5);
        }
        UserCenterActivity centre = opened(UserCenterActivity.class);
        // The index grid is filled from the server's answer; five entries mean it has loaded.
        await(() -> view(centre, "index_gv") != null && ((AdapterView<?>) view(centre, "index_gv")).getCount() == 5);
        return centre;
    }

    @Test
    public void ballAppearsAfterLoginHidesLocksAndGoesAtLogout() throws Exception {
        // No ball exists before login.
        assertNull(window(AssistView.class));
        logIn();
        await(() -> window(AssistView.class) != null);
        AssistBallController ball = SdkCore.getInstance().getFloatBall();
        // 3100 ms is just past the 3 s after which an untouched ball half-hides.
        idleFor(3100);
        assertTrue(ball.getState() instanceof HideState);
        // A further 60 s in the hidden state locks the ball.
        idleFor(60100);
        assertTrue(ball.getState() instanceof LockState);
        // A long click on the locked ball brings it back to the shown state.
        view(window(AssistView.class), "pop_window_logo").performLongClick();
        assertTrue(ball.getState() instanceof ShowState);
        idleFor(3100);
        assertTrue(ball.getState() instanceof HideState);
        // A down touch alone, with no up, is enough to show a hidden ball.
        touch(window(AssistView.class), MotionEvent.ACTION_DOWN, 5, 5);
        assertTrue(ball.getState() instanceof ShowState);
        // A long click on a shown ball, rather than a locked one, enters the long-press state.
        view(window(AssistView.class), "pop_window_logo").performLongClick();
        assertTrue(ball.getState() instanceof LongPressState);

        // Logout removes the ball's window at once, so no await is needed.
        NativeProxy.logout4399();
        assertNull(window(AssistView.class));
    }

    @Test
    public void ballDraggedIntoTheCloseAreaIsRemoved() throws Exception {
        logIn();
        await(() -> window(AssistView.class) != null);
        AssistView ball = window(AssistView.class);
        // The limit rectangle is where the close area sits; the drag ends at its centre.
        Rect close = ball.getPosition().getLimitRect();
        touch(ball, MotionEvent.ACTION_DOWN, 5, 5);
        // Passing through a middle point first means the ball is already moving when it reaches
        // the close area.
        touch(ball, MotionEvent.ACTION_MOVE, 200, 200);
        touch(ball, MotionEvent.ACTION_MOVE, close.centerX(), close.centerY());
        assertEquals(View.VISIBLE, window(CloseAreaView.class).getVisibility());
        touch(ball, MotionEvent.ACTION_UP, close.centerX(), close.centerY());
        // A drop inside the close area removes the ball and shows a toast with the close warning.
        assertNull(window(AssistView.class));
        assertEquals(ResUtils.getString("m4399_ope_pop_close_warning"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dragEndedByACancelLeavesTheNextTapAClick() throws Exception {
        logIn();
        await(() -> window(AssistView.class) != null);
        AssistView ball = window(AssistView.class);
        touch(ball, MotionEvent.ACTION_DOWN, 5, 5);
        touch(ball, MotionEvent.ACTION_MOVE, 50, 100);
        touch(ball, MotionEvent.ACTION_MOVE, 60, 110);
        // A cancel ends the drag instead of an up. The ball must still settle in the shown state.
        touch(ball, MotionEvent.ACTION_CANCEL, 60, 110);
        assertTrue(SdkCore.getInstance().getFloatBall().getState() instanceof ShowState); // dropped
        // This pair must count as a fresh tap and not as part of the cancelled drag. opened proves
        // it by finding the user centre started.
        touch(ball, MotionEvent.ACTION_DOWN, 5, 5);
        touch(ball, MotionEvent.ACTION_UP, 5, 5);
        opened(UserCenterActivity.class);
    }

    @Test
    public void popDroppedByAFinishingGameCountsAsClosed() throws Exception {
        logIn();
        await(() -> window(AssistView.class) != null);
        AssistView ball = window(AssistView.class);
        game.finish(); // the first drop pops the drag hint, which the finishing game gives no window
        touch(ball, MotionEvent.ACTION_DOWN, 5, 5);
        touch(ball, MotionEvent.ACTION_MOVE, 50, 100);
        touch(ball, MotionEvent.ACTION_MOVE, 60, 110);
        touch(ball, MotionEvent.ACTION_UP, 60, 110);
        idleFor(5100); // the ball hides and the hint's 5 s run out
        assertTrue(SdkCore.getInstance().getFloatBall().getState() instanceof HideState);
        // No pop window is left behind after its time has run out.
        assertNull(window(AssistPopView.class));
    }

    @Test
    public void closeAreaGoesWithTheBallWhenTheGameEnds() throws Exception {
        logIn();
        await(() -> window(AssistView.class) != null);
        assertNotNull(window(CloseAreaView.class));
        game.finish();
        OperateCenter.getInstance().destroy(); // as the game's onDestroy does
        // Both the ball and its close area go with the destroy.
        assertNull(window(AssistView.class));
        assertNull(window(CloseAreaView.class));
    }

    @Test
    public void pingLoopOfABallMadeAgainAtOnceEnds() throws Exception {
        logIn();
        await(() -> window(AssistView.class) != null);
        // Points the ping at the local server's host, so each round of the loop makes a real
        // request.
        SdkCore.getInstance().getGameInfo().setPingAddress(Uri.parse(System.getProperty("server.base")).getHost());
        AssistBallController ball = SdkCore.getInstance().getFloatBall();
        // The ball is destroyed and made again at once, twice. After the 500 ms sleep, the first
        // loop is still asleep when its ball goes.
        ball.destroy();
        ball.create();
        Thread.sleep(500); // each round pings, then sleeps 1 s: this loop sleeps while its ball goes
        ball.destroy();
        ball.create();
        // 2500 ms gives the older loops more than two of their 1 s rounds to see that their ball
        // is gone and end.
        Thread.sleep(2500);
        int loops = 0;
        // Counts threads with a frame from an inner class of AssistView. The break makes each
        // thread count at most once, so 1 means only the newest ball's loop runs.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(AssistView.class.getName() + "$")) {
                    loops++;
                    break;
                }
            }
        }
        assertEquals(1, loops);
    }

    @Test
    public void bannerClosedEarlyLetsNoSecondOneBesideTheNext() throws Exception {
        // create is static and needs no ball. 1500 ms on the clock lets the banner show.
        HintBannerView.create();
        idleFor(1500);
        view(window(HintBannerView.class), "close_tv").performClick();
        assertNull(window(HintBannerView.class));
        Thread.sleep(3000); // the closed banner's countdown runs on for 3 more seconds
        HintBannerView.create();
        idleFor(1500);
        assertNotNull(window(HintBannerView.class));
        // 35 steps of 100 ms give 3.5 s of real time, with the looper drained at each step so the
        // countdown's ticks run.
        for (int i = 0; i < 35; i++) { // past the closed banner's last tick, before the new one's
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Windows are counted here, not looked up with window(), because window() returns only the
        // first banner and would hide a second one.
        HintBannerView.create();
        idleFor(1500);
        int banners = 0;
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            banners += v instanceof HintBannerView ? 1 : 0;
        }
        assertEquals(1, banners);
    }

    @Test
    public void ballPopsTheFirstStartHintThenTheDelayCouponThenTheMessage() throws Exception {
        // The coupon's delay of 300 is what later shows as 4 whole minutes.
        RechargeEndpoints.addCoupon(user.uid, new JSONObject().put("serial", "P" + users).put("game_name", "Super Players")
                .put("amount", 3).put("limit", 10).put("draw_id", 1).put("delay", 300));
        OperateEndpoints.message(user.uid, "Double coins", "All weekend long", "https://www.operate.example/event");
        logIn();
        await(() -> window(AssistView.class) != null);
        assertNull(window(AssistPopView.class));
        // the ball takes its size from the logo's laid-out width: the next layout pass, which a device gives, starts the pops
        window(AssistView.class).requestLayout();
        await(() -> window(AssistPopView.class) != null);
        // The first pop is the close prompt, before any coupon or message pop.
        assertEquals(ResUtils.getString("m4399_ope_pop_close_prompt"), text(window(AssistPopView.class), "pop_title"));
        // The coupon list arrives from the server on its own. The dot on the ball shows once the
        // delay manager holds coupons.
        await(() -> SdkCore.getInstance().getCouponDelayManager().hasCoupons()
                && view(window(AssistView.class), "pop_dot").getVisibility() == View.VISIBLE);
        View logo = view(window(AssistView.class), "pop_window_logo"); // the ball's window is its logo, the dot on it
        // The ball's window is as wide as the logo, and the dot's right edge lines up with the
        // logo's.
        assertEquals(logo.getWidth(), window(AssistView.class).getWidth());
        assertEquals(logo.getRight(), view(window(AssistView.class), "pop_dot").getRight());

        idleFor(5000); // each pop closes itself after 5 s and hands on to the next; the coupon's 300 s are down to 4 whole minutes
        // The prompt's format is filled with the whole minutes left, 4 here.
        assertTrue(text(window(AssistPopView.class), "pop_content").startsWith(String.format(ResUtils.getString("m4399_ope_pop_delay_prompt"), 4)));
        idleFor(5000);
        assertTrue(text(window(AssistPopView.class), "pop_content").startsWith(ResUtils.getString("m4399_ope_pop_msg_prompt")));
        // Filled with 1, the count of pops still to come after this one.
        assertEquals(String.format(ResUtils.getString("m4399_ope_pop_next"), 1), text(window(AssistPopView.class), "pop_next"));
        idleFor(5000);
        // The message pop shows the message's own title.
        assertEquals("Double coins", text(window(AssistPopView.class), "pop_title"));
        idleFor(5000);
        // After the last pop's 5 s, no pop window remains.
        assertNull(window(AssistPopView.class));
    }

    @Test
    public void tappingTheBallOpensTheUserCentreWithTheServersData() throws Exception {
        logIn();
        // Set after login but before the centre opens, so the centre's request reads 12.
        RechargeEndpoints.setBalance(user.uid, 12);
        await(() -> window(AssistView.class) != null);
        UserCenterActivity centre = openUserCentre();
        assertEquals("Player" + users, text(centre, "index_user_name"));
        // The balance is the second child of the inquiry bar's content group.
        TextView balance = (TextView) ((android.view.ViewGroup) view(view(centre, "inquiry_bar"), "content")).getChildAt(1);
        // The balance comes from a later answer than the grid, hence its own wait.
        await(() -> "12".equals(balance.getText().toString()));
        // Both grids hold what the server returned, 4 entries each.
        assertEquals(4, ((AdapterView<?>) view(centre, "index_video_gv")).getCount());
        assertEquals(4, ((AdapterView<?>) view(centre, "index_game_gv")).getCount());
        assertTrue(text(centre, "index_recommend_reason_tv").startsWith("Players of"));
        assertEquals(ResUtils.getString("m4399_ope_switch_account"), text(centre, "nav_right_tv"));

        ((AdapterView<?>) view(centre, "index_gv")).performItemClick(null, 2, 2);
        // The third entry of the index grid starts a web page. Its URL carries tab=question and
        // the user's state as a path segment.
        Uri feedback = Uri.parse(shadowOf(centre).getNextStartedActivity().getStringExtra("custom.web.url"));
        assertEquals("question", feedback.getQueryParameter("tab"));
        assertTrue(feedback.getPathSegments().contains(SdkCore.getInstance().getUserInfo().getState()));
    }

    @Test
    public void delayCouponsCountDownAfterInitShowTheBannerAndAreClaimedInTheCouponList() throws Exception {
        logIn();
        // Both coupons are added after login, so the first init has not fetched them.
        RechargeEndpoints.addCoupon(user.uid, new JSONObject().put("serial", "D" + users).put("game_name", "Super Players")
                .put("amount", 3).put("limit", 10).put("draw_id", 1).put("delay", 30));
        RechargeEndpoints.addCoupon(user.uid, new JSONObject().put("serial", "N" + users).put("game_name", "Super Players")
                .put("amount", 5).put("limit", 6).put("normal", true));
        // Destroying and rebuilding the game runs init again for the logged-in user, and that init
        // fetches the new coupons.
        OperateCenter.getInstance().destroy();
        game = Robolectric.buildActivity(AppActivity.class).setup().get();
        await(() -> SdkCore.getInstance().getCouponDelayManager().hasCoupons() && window(AssistView.class) != null);
        UserCenterActivity centre = openUserCentre();
        ((AdapterView<?>) view(centre, "index_gv")).performItemClick(null, 0, 0);
        // The first entry of the index grid shows the coupon list in the centre's container.
        assertTrue(shown(centre) instanceof CouponListFragment);
        AdapterView<?> list = (AdapterView<?>) view(centre, "coupon_lv");
        // Two rows: the delayed coupon and the normal one.
        await(() -> list.getAdapter() != null && list.getCount() == 2);
        // Skips the description's first three characters and parses the rest as the seconds left.
        int left = Integer.parseInt(text(list.getAdapter().getView(0, null, list), "coupon_des").substring(3));
        idleFor(1000);
        // One second of looper time must lower the count, so the countdown runs on the main
        // looper's clock.
        assertTrue(Integer.parseInt(text(list.getAdapter().getView(0, null, list), "coupon_des").substring(3)) < left);
        // No banner shows while a delay is still counting down.
        assertNull(window(HintBannerView.class));

        // Another 30 s runs out the coupon's 30 s delay. The banner then shows and the row turns
        // claimable.
        idleFor(30000);
        assertNotNull(window(HintBannerView.class));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, view(row, "coupon_get_mask").getVisibility());
        // Draw requests counted before the taps, so only this test's draws are compared.
        int draws = draws();
        list.performItemClick(row, 0, 0);
        list.performItemClick(row, 0, 0); // a second tap before the answer sends no second draw
        await(() -> ResUtils.getString("m4399_ope_draw_coupon_success").equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(SdkCore.getInstance().getCouponDelayManager().hasCoupons());
        // A real sleep gives any second draw time to reach the server before the count.
        Thread.sleep(300);
        assertEquals(draws + 1, draws());

        // Going back from the list returns to the index fragment without finishing the centre.
        view(centre, "navigation_left").performClick();
        assertTrue(shown(centre) instanceof IndexFragment);
        assertFalse(centre.isFinishing());
    }

    /**
     * Counts every recorded request whose text holds the draw path, across the whole run's
     * requests.
     */
    private static int draws() throws Exception {
        int draws = 0;
        for (String request : LocalServer.start().requests) {
            draws += request.contains("/openapi/coupon/draw") ? 1 : 0;
        }
        return draws;
    }

    @Test
    public void delayCouponsAnsweredWithoutAResultListEndAsAFailure() throws Exception {
        // a delay-coupon answer with code 200 and no result list, under its own prefix of the server
        LocalServer.start().route("/bare/openapi/coupon/delay",
                (p, ex) -> LocalServer.Reply.json("{\"code\":200,\"message\":\"no delayed coupons\"}"));
        // The route answers code 200 with a message but no result list.
        logIn();
        // A one-element array, so the callback lambda can store the result.
        ActionResult[] result = {null};
        String base = System.getProperty("server.base");
        // The base is changed only while delayCoupon runs, so only its request takes the /bare
        // prefix. The finally restores it even if the call throws.
        System.setProperty("server.base", base + "/bare");
        try {
            SdkCore.getInstance().getCouponDelayManager().delayCoupon(r -> result[0] = r);
        } finally {
            System.setProperty("server.base", base);
        }
        await(() -> result[0] != null);
        // The message from the server's answer is passed through into the failed result.
        assertFalse(result[0].isSuccess());
        assertEquals("no delayed coupons", result[0].getMessage());
    }

    @Test
    public void pictureCodeThatFailedToLoadIsLoadedAgainByATap() throws Exception {
        logIn();
        String base = System.getProperty("server.base");
        System.setProperty("server.base", base + "/offline"); // no such page: the first picture fails
        CommonActivity bind;
        try {
            // The first picture request is made during setup, while the base still points at the
            // missing page.
            bind = Robolectric.buildActivity(CommonActivity.class,
                    new Intent().putExtra("fragment_type", FragmentFactory.PHONE_BIND)).setup().get();
        } finally {
            System.setProperty("server.base", base);
        }
        // A failed picture load shows the network toast and hides the loading view.
        await(() -> ResUtils.getString("m4399_ope_please_check_network").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, view(bind, "phone_bind_loading").getVisibility());
        // A tap on the picture-code area asks for the picture again, now from the right base.
        touch(view(bind, "phone_bind_pic_code"), MotionEvent.ACTION_DOWN, 5, 5);
        touch(view(bind, "phone_bind_pic_code"), MotionEvent.ACTION_UP, 5, 5);
        await(() -> view(bind, "phone_bind_pic_code_img").getVisibility() == View.VISIBLE);
    }

    @Test
    public void contactDialogShowsASingleServiceNumberAndDialsTheFirstOfTwo() throws Exception {
        // One number fills the single-number label with that number.
        SdkCore.getInstance().getGameInfo().setClientPhone("4001234567");
        new ContactServiceDialog(game).show();
        assertEquals(String.format(ResUtils.getString("m4399_ope_game_contact_one_phone"), "4001234567"),
                text(ShadowDialog.getLatestDialog(), "contact_phone_label"));

        // With two numbers separated by a comma, a tap on the phone entry dials the first one.
        SdkCore.getInstance().getGameInfo().setClientPhone("4001234567,02012345678");
        new ContactServiceDialog(game).show();
        view(ShadowDialog.getLatestDialog(), "contact_phone").performClick();
        assertEquals(Uri.parse("tel:4001234567"), shadowOf(game).getNextStartedActivity().getData());
    }

    @Test
    public void twoSlideSwitchesKeepTheirOwnStates() throws Exception {
        // Records each value the listener receives, in order.
        List<Boolean> states = new ArrayList<>();
        SlideSwitchsButton first = new SlideSwitchsButton(game, Robolectric.buildAttributeSet().build());
        first.setOnChangedListener(states::add);
        toggle(first);
        // A second switch is made between the toggles. The first switch must still go from false
        // to true, so the second shares no state with it.
        new SlideSwitchsButton(game, Robolectric.buildAttributeSet().build());
        toggle(first);
        assertEquals(Arrays.asList(false, true), states);
    }

    /** Taps the switch and plays its slide to the end. */
    private static void toggle(SlideSwitchsButton button) {
        touch(button, MotionEvent.ACTION_DOWN, 5, 5);
        touch(button, MotionEvent.ACTION_UP, 5, 5);
        // The slide is driven by hand: time 0 starts it and 1000 ms later is taken as past its
        // end.
        Animation slide = button.getChildAt(0).getAnimation();
        slide.getTransformation(0, new Transformation());
        slide.getTransformation(1000, new Transformation());
    }

    @Test
    public void siteEntryComesBackWithItsDivider() throws Exception {
        logIn();
        // The centre is built directly, not through the ball, so no ball window is needed.
        UserCenterActivity centre = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        await(() -> view(centre, "index_gv") != null && ((AdapterView<?>) view(centre, "index_gv")).getCount() == 5);
        HeadInfoView head = (HeadInfoView) view(centre, "head_info_view");
        JSONObject info = new JSONObject().put("game_assist_gift_action", "https://www.operate.example/gift");
        head.updateInfo(new GameAssistInfo(info));
        // With only the gift action, the second divider stays hidden.
        assertEquals(View.GONE, view(head, "index_line_two").getVisibility());
        head.updateInfo(new GameAssistInfo(info.put("game_assist_website_action", "https://www.operate.example/site")));
        // Adding the website action shows both the site entry and its divider.
        assertEquals(View.VISIBLE, view(head, "index_site").getVisibility());
        assertEquals(View.VISIBLE, view(head, "index_line_two").getVisibility());
    }

    @Test
    public void personalInfoIsSavedAndAnEmptyBirthdayRefused() throws Exception {
        // Set before login, so the user info that login fetches carries it.
        user.vipState = 1;
        logIn();
        await(() -> window(AssistView.class) != null);
        UserCenterActivity centre = openUserCentre();
        view(centre, "index_head_avater_view").performClick();
        assertTrue(shown(centre) instanceof PersonalSettingFragment);
        assertEquals(View.VISIBLE, view(centre, "personal_info").getVisibility());
        view(centre, "personal_info").performClick();
        assertTrue(shown(centre) instanceof PerfectInfoFragment);
        // The phone is filled from the server's account record once the page's info loads.
        await(() -> user.phone.equals(((CommonEditView) view(centre, "perfect_phone")).getContent()));
        ((CommonEditView) view(centre, "perfect_realname")).setTextContent("\u738b\u5c0f\u660e");
        ((CommonEditView) view(centre, "perfect_qq")).setTextContent("123456");
        view(centre, "navigation_right_view_group").performClick();
        // Submitting with an empty birthday shows the length toast and sends nothing.
        assertEquals(ResUtils.getString("m4399_ope_perfect_info_birthday_length_wrong"), ShadowToast.getTextOfLatestToast());

        ((CommonEditView) view(centre, "perfect_birthday")).setTextContent("1990-03-07");
        view(centre, "navigation_right_view_group").performClick();
        await(() -> ResUtils.getString("m4399_ope_perfect_info_submit_success").equals(ShadowToast.getTextOfLatestToast()));
        // The server's account record shows what the page submitted.
        assertEquals("123456", user.qq);
        assertEquals("1990-03-07", user.birthday);
        // After a successful save the centre returns to the settings fragment and stays open.
        assertTrue(shown(centre) instanceof PersonalSettingFragment);
        assertFalse(centre.isFinishing());
    }

    @Test
    public void realNameBindRefusesABadIdNumberAndBindsAGoodOne() throws Exception {
        // No ID card on the account, so the SDK sees it unchecked after login.
        user.idCard = null;
        logIn();
        assertFalse(SdkCore.getInstance().getUserInfo().isIdChecked());
        UserCenterActivity centre = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        view(centre, "index_head_avater_view").performClick();
        shown(centre);
        view(centre, "personal_bind_id").performClick();
        // The bind entry starts a CommonActivity carrying ID_BIND, which the test then builds from
        // that intent.
        Intent started = shadowOf(centre).getNextStartedActivity();
        assertEquals(FragmentFactory.ID_BIND, started.getIntExtra("fragment_type", -1));
        CommonActivity bind = Robolectric.buildActivity(CommonActivity.class, started).setup().get();
        ((EditText) view(bind, "id_bind_realname")).setText("Wang");
        ((EditText) view(bind, "id_bind_identify")).setText("110101199003070012");
        view(bind, "id_bind_submit").performClick();
        await(() -> "the name or the ID number is not valid".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(bind.isFinishing());

        ((EditText) view(bind, "id_bind_identify")).setText("110101199003070011");
        view(bind, "id_bind_submit").performClick();
        await(bind::isFinishing);
        assertTrue(SdkCore.getInstance().getUserInfo().isIdChecked());
        assertEquals("110101199003070011", user.idCard);
    }

    @Test
    public void realNameFieldsDropRefusedTextAndKeepSubmitOffWhileOneIsEmpty() throws Exception {
        logIn();
        CommonActivity bind = Robolectric.buildActivity(CommonActivity.class,
                new Intent().putExtra("fragment_type", FragmentFactory.ID_BIND)).setup().get();
        EditText name = (EditText) view(bind, "id_bind_realname");
        EditText id = (EditText) view(bind, "id_bind_identify");
        id.setText("110101199003070011");
        name.setText("abcdefghijklmnopqrstuvwxyz12345"); // over the length, only letters and digits: nothing left
        assertEquals("", name.getText().toString());
        // Submit stays off while the name is empty, though the ID number is filled.
        assertFalse(view(bind, "id_bind_submit").isEnabled());

        name.setText("\u738b\u5c0f\u660e");
        id.setText("11010119900307001|"); // a pipe is no X
        assertEquals("11010119900307001", id.getText().toString());
        // A lone x is dropped whole, leaving the field empty.
        id.setText("x");
        assertEquals("", id.getText().toString());
        // The name is filled but the ID number is empty, so submit is still off.
        assertFalse(view(bind, "id_bind_submit").isEnabled());
    }

    @Test
    public void nameFieldsKeepARewrittenNameThatFitsAndTheDialogRefusesAPipeForX() throws Exception {
        String name = "\u738b\u5c0f\u660e\u738b\u5c0f\u660e\u738b\u5c0f\u660e\u738b\u5c0f\u660e"; // 24 of the 30
        CommonEditView realName = new CommonEditView(game, null);
        realName.showRealNameInput();
        // The digits appended to a name that fits are dropped, and the name is kept.
        realName.setTextContent(name + "1234567");
        assertEquals(name, realName.getContent());

        logIn();
        new NameAuthenticationDialog(game, idCardState -> { }).show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog sets its submit listener only after its data loads.
        await(() -> view(dialog, "id_bind_submit").hasOnClickListeners());
        ((EditText) view(dialog, "id_bind_realname")).setText(name + "1234567");
        // The dialog's name field keeps the name and drops the appended digits, as the plain field
        // does.
        assertEquals(name, text(dialog, "id_bind_realname"));
        ((EditText) view(dialog, "id_bind_identify")).setText("11010119900307001|");
        assertEquals("11010119900307001", text(dialog, "id_bind_identify"));
    }

    @Test
    public void idNumberFieldTakesComposedDigitsAndRefusesAPipeForX() {
        LimitEditText field = new LimitEditText(game);
        // With limit type 2 the field takes the ID-number input rules tested below.
        field.setLimitType(2);
        InputConnection input = field.onCreateInputConnection(new EditorInfo());
        // Each composing call replaces the previous composition, so the field holds the latest
        // one.
        input.setComposingText("1101011990", 1);
        input.setComposingText("11010119900", 1);
        assertEquals("11010119900", field.getText().toString());
        input.finishComposingText();
        field.setText("");
        // Committing text that ends in a pipe is refused as a whole: commitText returns false and
        // the field stays empty.
        assertFalse(input.commitText("11010119900307001|", 1));
        assertEquals("", field.getText().toString());
    }

    @Test
    public void switchingAccountFromTheIdBindPageEndsWellAfterThePageIsGone() throws Exception {
        logIn();
        // A second account to switch to; users moves on with it.
        OperateEndpoints.Account other = OperateEndpoints.account("uc" + ++users, "pw", "Player" + users);
        ActivityController<CommonActivity> bind = Robolectric.buildActivity(CommonActivity.class,
                new Intent().putExtra("fragment_type", FragmentFactory.ID_BIND)).setup();
        view(bind.get(), "id_bind_switch_account").performClick();
        LoginActivity login = opened(LoginActivity.class);
        // The bind page is destroyed before the login answers. The switch must still finish with
        // the other user's uid.
        bind.pause().stop().destroy();
        assertTrue(WebPage.submitLogin(login, other.name, "pw"));
        await(login::isFinishing);
        assertEquals(other.uid, SdkCore.getInstance().getUserInfo().getUid());
    }

    @Test
    public void personalInfoPageWorksBeforeItsInfoHasLoaded() throws Exception {
        logIn();
        UserCenterActivity centre = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        // commitNow places the fragment at once, before the info that the page would load has
        // arrived.
        centre.getSupportFragmentManager().beginTransaction().replace(ResUtils.getId("framelayout"), new PerfectInfoFragment()).commitNow();
        ((CommonEditView) view(centre, "perfect_realname")).setTextContent("\u738b\u5c0f\u660e");
        ((CommonEditView) view(centre, "perfect_qq")).setTextContent("123456");
        ((CommonEditView) view(centre, "perfect_birthday")).setTextContent("1990-03-07");
        ((CommonEditView) view(centre, "perfect_phone")).setTextContent("13912345678");
        view(centre, "navigation_left").performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // asks whether to submit the changes
    }

    @Test
    public void accountChangeCarryingALongUidSwitchesTheUser() throws Exception {
        logIn();
        OperateEndpoints.Account other = OperateEndpoints.account("uc" + ++users, "pw", "Player" + users);
        UserCenterActivity centre = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        Intent change = new Intent("com.m4399.gamecenter.action.SWITCH_USER");
        // The request code 6666 must match the one the result is delivered under.
        centre.startActivityForResult(change, 6666);
        // The uid is sent as a long extra, not as a string.
        shadowOf(centre).receiveResult(change, Activity.RESULT_OK, new Intent().putExtra("refresh_token", OperateEndpoints.refreshToken(other.name))
                .putExtra("account_type", "4399").putExtra("uid", Long.parseLong(other.uid)));
        await(() -> other.uid.equals(SdkCore.getInstance().getUserInfo().getUid()));
    }

    @Test
    public void messageCentreWithoutAUrlCloses() {
        // Message centre type 2 with no URL extra finishes the page during setup.
        UserCenterActivity centre = Robolectric.buildActivity(UserCenterActivity.class, new Intent().putExtra("FRG_TYPE", 2)).setup().get();
        assertTrue(centre.isFinishing());
    }

    @Test
    public void phoneIsBoundWithThePictureAndSmsCodes() throws Exception {
        // Starts the account with an empty phone, so the bind ends with the number the page sends.
        user.phone = "";
        logIn();
        // Cleared so the count starts with this page's picture.
        OperateEndpoints.picCodes.clear();
        CommonActivity bind = Robolectric.buildActivity(CommonActivity.class,
                new Intent().putExtra("fragment_type", FragmentFactory.PHONE_BIND)).setup().get();
        // One code on the server and a visible image mean the first picture has loaded.
        await(() -> OperateEndpoints.picCodes.size() == 1 && view(bind, "phone_bind_pic_code_img").getVisibility() == View.VISIBLE);
        ((EditText) view(bind, "phone_bind_phone")).setText("13912345678");
        ((EditText) view(bind, "phone_bind_code")).setText("x");
        view(bind, "phone_bind_send_msg_code").performClick();
        // "x" is a wrong picture code, and the server's message shows as a toast.
        await(() -> "wrong picture code".equals(ShadowToast.getTextOfLatestToast()));
        await(() -> OperateEndpoints.picCodes.size() == 2); // a failed send draws a new picture
        ((EditText) view(bind, "phone_bind_code")).setText(new ArrayList<>(OperateEndpoints.picCodes.values()).get(1));
        view(bind, "phone_bind_send_msg_code").performClick();
        // The server records the sent SMS code under the phone number.
        await(() -> OperateEndpoints.smsInbox.containsKey("13912345678"));
        ((EditText) view(bind, "phone_bind_msg_code")).setText(OperateEndpoints.smsInbox.get("13912345678"));
        view(bind, "phone_bind_sure").performClick();
        await(bind::isFinishing);
        assertEquals("13912345678", user.phone);
        // Both the server's record and the SDK's user info carry the bound phone.
        assertEquals("13912345678", SdkCore.getInstance().getUserInfo().getBindedPhone());
    }

    @Test
    public void logoutFromTheSettingsEndsTheSessionAndRemovesTheBall() throws Exception {
        logIn();
        await(() -> window(AssistView.class) != null);
        UserCenterActivity centre = openUserCentre();
        view(centre, "index_head_avater_view").performClick();
        shown(centre);
        view(centre, "personal_logout").performClick();
        // Confirming in the dialog logs out, finishes the centre and removes the ball, all at
        // once.
        view(ShadowDialog.getLatestDialog(), "m4399_ope_dialog_confirm").performClick();
        assertTrue(centre.isFinishing());
        assertFalse(OperateCenter.getInstance().isLogin());
        assertNull(window(AssistView.class));
    }

    @Test
    public void activationCodeFromTheActivationPageActivatesTheAccount() throws Exception {
        // Set before login, so the SDK sees the account as not activated.
        user.activated = false;
        logIn();
        CommonActivity activation = Robolectric.buildActivity(CommonActivity.class,
                new Intent().putExtra("fragment_type", FragmentFactory.ACTIVATION)).setup().get();
        ((EditText) view(activation, "activation_code_edit")).setText("NOPE");
        view(activation, "activation_sure").performClick();
        // An unknown code gets the server's message as a toast, and the page stays open.
        await(() -> "no such activation code".equals(ShadowToast.getTextOfLatestToast()));

        view(activation, "activation_go_code_wap").performClick();
        Intent started = shadowOf(activation).getNextStartedActivity();
        GetActivationCodeActivity page = Robolectric.buildActivity(GetActivationCodeActivity.class, started).setup().get();
        // Fetches the HTML of the URL the page loaded, through HttpClient.rebase, the way the
        // page's web view would.
        String html = new String(LocalServer.readAll(new java.net.URL(cn.m4399.common.http.HttpClient.rebase(
                shadowOf((android.webkit.WebView) view(page, "webview_browser")).getLastLoadedUrl())).openStream()));
        // The regex takes the word argument of the page's onRequestFinished call and hands it to
        // the activity as the script would.
        page.onRequestFinished(html.replaceAll("(?s).*onRequestFinished\\('(\\w+)'\\).*", "$1"));
        assertTrue(page.isFinishing());
        // Hands the code page's result back to the activation page, which takes the code from it
        // before the second submit.
        shadowOf(activation).receiveResult(started, Activity.RESULT_OK, shadowOf(page).getResultIntent());
        view(activation, "activation_sure").performClick();
        await(activation::isFinishing);
        assertTrue(SdkCore.getInstance().getUserInfo().isActivated());
    }

    @Test
    @Config(qualifiers = "land") // the game's screen, 320 dp high
    public void realNameDialogAuthenticatesAnAdultAndTakesAMinorThroughTheUnderAgeDialog() throws Exception {
        user.idCard = null;
        logIn();
        int[] states = {-1};
        new NameAuthenticationDialog(game, idCardState -> states[0] = idCardState).show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        await(() -> view(dialog, "id_bind_submit").hasOnClickListeners());
        TextView submit = (TextView) view(dialog, "id_bind_submit"); // whole, not squeezed off the screen
        // The button's height equals its padding plus its text layout, so no part of it is cut
        // off.
        assertEquals(submit.getPaddingTop() + submit.getLayout().getHeight() + submit.getPaddingBottom(), submit.getHeight());
        ((EditText) view(dialog, "id_bind_realname")).setText("\u738b\u5c0f\u660e");
        ((EditText) view(dialog, "id_bind_identify")).setText("110101201503070018");
        view(dialog, "id_bind_submit").performClick();
        Dialog underAge = ShadowDialog.getLatestDialog();
        assertTrue(underAge != dialog && underAge.isShowing());
        view(underAge, "id_bind_cancel").performClick();
        // Cancelling the under-age dialog reports state 2 to the callback.
        await(() -> states[0] == 2);

        SdkCore.getInstance().setSdkEnabled(true);
        new NameAuthenticationDialog(game, idCardState -> states[0] = idCardState).show();
        Dialog adult = ShadowDialog.getLatestDialog();
        await(() -> view(adult, "id_bind_submit").hasOnClickListeners());
        ((EditText) view(adult, "id_bind_realname")).setText("\u738b\u5c0f\u660e");
        ((EditText) view(adult, "id_bind_identify")).setText("110101199003070011");
        view(adult, "id_bind_submit").performClick();
        // The adult's number reports state 1.
        await(() -> states[0] == 1);
    }

    @Test
    public void quitDialogOpensTheGameCircle() throws Exception {
        // The circle entry takes its address from the game_circle_wap action.
        SdkCore.getInstance().getGameInfo().loadActions(new JSONObject().put("game_circle_wap", "https://www.operate.example/circle"));
        new QuitAlertDialog.QuitDialogBuilder(game).setTitle("Quit the game?").create().show();
        shadowOf(Looper.getMainLooper()).idle();
        TextView circle = (TextView) view(ShadowDialog.getLatestDialog(), "circle_view"); // room for its label on one line
        // The label's text fits within the view's width minus its padding.
        assertTrue(circle.getWidth() - circle.getPaddingLeft() - circle.getPaddingRight() >= circle.getPaint().measureText(circle.getText().toString()));
        circle.performClick();
        // The start is read from the application's shadow, where the dialog's start is recorded.
        Intent web = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CustomWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.operate.example/circle", web.getStringExtra("custom.web.url"));
        CustomWebActivity page = Robolectric.buildActivity(CustomWebActivity.class, web).setup().get();
        // The web page loads the same address it was given.
        assertEquals("https://www.operate.example/circle", shadowOf((android.webkit.WebView) view(page, "webview_browser")).getLastLoadedUrl());
    }

    @Test
    public void activationCodePageLeavesNoLoadTimerRunningOnceClosed() throws Exception {
        // Threads that existed before are kept aside, so only timers the page started are checked.
        List<Thread> before = new ArrayList<Thread>(Thread.getAllStackTraces().keySet());
        ActivityController<GetActivationCodeActivity> page = Robolectric.buildActivity(GetActivationCodeActivity.class).setup();
        android.webkit.WebView web = (android.webkit.WebView) view(page.get(), "webview_browser");
        String url = shadowOf(web).getLastLoadedUrl();
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        // Two page starts, the second as a redirect, each able to start a load timer.
        shadowOf(web).getWebViewClient().onPageStarted(web, url + "&redirected=1", null); // a redirect
        page.pause().stop().destroy();
        // Timer- is the default name prefix of java.util.Timer threads. None started by the page
        // may still be alive after destroy.
        await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("Timer-") && !before.contains(t)));
    }
}
