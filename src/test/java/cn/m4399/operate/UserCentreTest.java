package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import cn.m4399.operate.support.FragmentFactory;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.ui.activity.CommonActivity;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.operate.ui.activity.GetActivationCodeActivity;
import cn.m4399.operate.ui.activity.LoginActivity;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.fragment.CouponListFragment;
import cn.m4399.operate.ui.fragment.PerfectInfoFragment;
import cn.m4399.operate.ui.fragment.PersonalSettingFragment;
import cn.m4399.operate.ui.widget.HintBannerView;
import cn.m4399.operate.ui.widget.NameAuthenticationDialog;
import cn.m4399.operate.ui.widget.QuitAlertDialog;
import cn.m4399.operate.ui.widget.ball.AssistBallController;
import cn.m4399.operate.ui.widget.ball.AssistView;
import cn.m4399.operate.ui.widget.ball.CloseAreaView;
import cn.m4399.operate.ui.widget.ball.state.HideState;
import cn.m4399.operate.ui.widget.ball.state.LockState;
import cn.m4399.operate.ui.widget.ball.state.LongPressState;
import cn.m4399.operate.ui.widget.ball.state.ShowState;
import cn.m4399.recharge.ui.widget.InquiryBar;
import cn.m4399.recharge.utils.common.ResUtils;
import server.LocalServer;
import server.OperateEndpoints;
import server.RechargeEndpoints;

/** The user centre, the floating ball and the SDK's dialogs, for a user logged in through the login page. */
@RunWith(RobolectricTestRunner.class)
public class UserCentreTest {
    private static int users;
    private AppActivity game;
    private OperateEndpoints.Account user;

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        user = OperateEndpoints.account("uc" + ++users, "pw", "Player" + users);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Cocos2dxJavascriptJavaBridge.SCRIPTS.clear();
        game = Robolectric.buildActivity(AppActivity.class).setup().get();
        await(() -> !ShadowLog.getLogsForTag("OperateManager4399").isEmpty());
    }

    @After
    public void tearDown() {
        OperateCenter.getInstance().destroy();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.call());
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void logIn() throws Exception {
        NativeProxy.login4399(1);
        LoginActivity login = opened(LoginActivity.class);
        assertTrue(WebPage.submitLogin(login, user.name, "pw"));
        await(login::isFinishing);
    }

    private static <T extends Activity> T opened(Class<T> screen) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static View view(Object in, String id) {
        return in instanceof Activity ? ((Activity) in).findViewById(ResUtils.getId(id))
                : in instanceof Dialog ? ((Dialog) in).findViewById(ResUtils.getId(id)) : ((View) in).findViewById(ResUtils.getId(id));
    }

    private static String text(Object in, String id) {
        return ((TextView) view(in, id)).getText().toString();
    }

    /** The windows over the game of the given kind (the ball, its close area, the coupon banner). */
    private <T extends View> T window(Class<T> kind) {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE))).getViews();
        for (View v : views) {
            if (kind.isInstance(v)) {
                return kind.cast(v);
            }
        }
        return null;
    }

    private static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static Fragment shown(FragmentActivity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> fragments = screen.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    /** Taps the ball and opens the user centre it starts. */
    private UserCenterActivity openUserCentre() throws Exception {
        AssistView ball = window(AssistView.class);
        for (int tap = 0; tap < 2; tap++) { // the first tap wakes the half-hidden ball
            touch(ball, MotionEvent.ACTION_DOWN, 5, 5);
            touch(ball, MotionEvent.ACTION_UP, 5, 5);
        }
        UserCenterActivity centre = opened(UserCenterActivity.class);
        await(() -> view(centre, "index_gv") != null && ((AdapterView<?>) view(centre, "index_gv")).getCount() == 5);
        return centre;
    }

    @Test
    public void ballAppearsAfterLoginHidesLocksAndGoesAtLogout() throws Exception {
        assertNull(window(AssistView.class));
        logIn();
        await(() -> window(AssistView.class) != null);
        AssistBallController ball = SdkCore.getInstance().getFloatBall();
        idleFor(3100);
        assertTrue(ball.getState2() instanceof HideState);
        idleFor(60100);
        assertTrue(ball.getState2() instanceof LockState);
        view(window(AssistView.class), "pop_window_logo").performLongClick();
        assertTrue(ball.getState2() instanceof ShowState);
        idleFor(3100);
        assertTrue(ball.getState2() instanceof HideState);
        touch(window(AssistView.class), MotionEvent.ACTION_DOWN, 5, 5);
        assertTrue(ball.getState2() instanceof ShowState);
        view(window(AssistView.class), "pop_window_logo").performLongClick();
        assertTrue(ball.getState2() instanceof LongPressState);

        NativeProxy.logout4399();
        assertNull(window(AssistView.class));
    }

    @Test
    public void ballDraggedIntoTheCloseAreaIsRemoved() throws Exception {
        logIn();
        await(() -> window(AssistView.class) != null);
        AssistView ball = window(AssistView.class);
        Rect close = ball.getPosition().getLimitRect();
        touch(ball, MotionEvent.ACTION_DOWN, 5, 5);
        touch(ball, MotionEvent.ACTION_MOVE, 200, 200);
        touch(ball, MotionEvent.ACTION_MOVE, close.centerX(), close.centerY());
        assertEquals(View.VISIBLE, window(CloseAreaView.class).getVisibility());
        touch(ball, MotionEvent.ACTION_UP, close.centerX(), close.centerY());
        assertNull(window(AssistView.class));
        assertEquals(ResUtils.getString("m4399_ope_pop_close_warning"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingTheBallOpensTheUserCentreWithTheServersData() throws Exception {
        logIn();
        RechargeEndpoints.setBalance(user.uid, 12);
        await(() -> window(AssistView.class) != null);
        UserCenterActivity centre = openUserCentre();
        assertEquals("Player" + users, text(centre, "index_user_name"));
        TextView balance = (TextView) ((android.view.ViewGroup) view(view(centre, "inquiry_bar"), "content")).getChildAt(1);
        await(() -> "12".equals(balance.getText().toString()));
        assertEquals(4, ((AdapterView<?>) view(centre, "index_video_gv")).getCount());
        assertEquals(4, ((AdapterView<?>) view(centre, "index_game_gv")).getCount());
        assertTrue(text(centre, "index_recommend_reason_tv").startsWith("Players of"));
    }
}
