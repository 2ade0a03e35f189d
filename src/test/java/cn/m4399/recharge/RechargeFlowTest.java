/*
 * Drives the recharge SDK's payment flow under Robolectric against a local HTTP server whose
 * recharge endpoints the tests steer: balances, id-card state, coupons, unusual orders, captchas
 * and paid notices. setUp starts a game activity and logs in a fresh uid. Each test then calls
 * recharge, whose callback records each result in results, opens the RechargeActivity that call
 * started, and clicks through pay types, dialogs and chooser screens. await waits for each
 * condition, since the SDK answers asynchronously. tearDown resets the shared fakes and destroys
 * OperateCenter, so tests do not depend on one another's order.
 */
package cn.m4399.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static cn.m4399.operate.Screens.await;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.ralsara.superplayers.AppActivity;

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
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.control.recharge.RechargeHelper;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.ui.activity.CommonActivity;
import cn.m4399.recharge.control.payimpl.YoubiExchangePay;
import cn.m4399.recharge.core.ChannelManager;
import cn.m4399.recharge.core.PayTypeLoader;
import cn.m4399.recharge.model.PayChannel;
import cn.m4399.recharge.model.RechargeModel;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.ui.fragment.concrete.confirm.WoCfmFragment;
import cn.m4399.recharge.ui.fragment.other.PayResultFragment;
import cn.m4399.recharge.ui.fragment.other.SmsTimerFragment;
import cn.m4399.recharge.ui.widget.FtnnIDCodeDialog;
import cn.m4399.recharge.ui.widget.InquiryBar;
import cn.m4399.recharge.utils.common.ResUtils;
import server.LocalServer;
import server.RechargeEndpoints;

/** The recharge SDK's payment flow, called as a game calls RechargeHelper.recharge. */
@RunWith(RobolectricTestRunner.class)
public class RechargeFlowTest {
    /**
     * Static, so it keeps counting across tests and every test gets its own uid (7001, 7002, ...).
     * Server-side state keyed by uid, such as balances, coupons and id-card state, therefore
     * starts empty in each test.
     */
    private static int users;
    private LocalServer server;
    private Activity game;
    private String uid;
    /**
     * Each callback is appended as "ok code msg", for example "false 6001 Payment cancelled"; most
     * tests check only the first entry.
     */
    private final List<String> results = new ArrayList<String>();
    /**
     * Kept so a test can drive the opened page's lifecycle, as the channel chooser test does with
     * pause().resume().
     */
    private ActivityController<RechargeActivity> pageController;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the game starts, so the SDK finds storage and SMS permissions already
        // held and the SMS pay tests can send.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.SEND_SMS);
        game = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Tests begin only after the SDK has written at least one log line under this tag.
        await(() -> !ShadowLog.getLogsForTag("OperateManager4399").isEmpty());
        // Pre-increment, so the first test's uid is "7001".
        uid = String.valueOf(7000 + ++users);
        // Login JSON is parsed straight into the user info, giving username "player7001" and
        // access token "at7001". The balance bar tests rebuild that token as "at" + uid.
        SdkCore.getInstance().getUserInfo().parseLoginJson(new JSONObject().put("uid", uid)
                .put("username", "player" + uid).put("state", "st" + uid).put("access_token", "at" + uid));
    }

    @After
    public void tearDown() {
        // Restores the default Alipay answer 6001 (cancelled), which the cancelled-payment tests
        // expect when they set nothing else.
        PayTask.answerWith(6001);
        RechargeEndpoints.setUnusual(false);
        // Clears the last sent SMS, so the next test's wait for a sent message cannot be satisfied
        // by this test's message.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        OperateCenter.getInstance().destroy();
    }

    private void recharge(int amount, String mark) {
        // The product name "60 Gold" is what the page later shows in rec_product; each callback is
        // turned into a results entry.
        new RechargeHelper(game).recharge(game, amount, mark, "60 Gold",
                (ok, code, msg) -> results.add(ok + " " + code + " " + msg));
    }

    /** Recharges 6 yuan and opens the recharge page the call starts. */
    private RechargeActivity openPage() throws Exception {
        recharge(6, "mark-" + uid);
        Application app = RuntimeEnvironment.getApplication();
        Intent[] started = new Intent[1];
        // getNextStartedActivity takes the intent off the queue. The short-circuit keeps the first
        // non-null intent in the array cell instead of polling again and overwriting it with null.
        await(() -> started[0] != null || (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(RechargeActivity.class.getName(), started[0].getComponent().getClassName());
        // setup() runs the activity through create, start and resume with the recharge call's
        // intent, as if the system had launched it.
        pageController = Robolectric.buildActivity(RechargeActivity.class, started[0]).setup();
        return pageController.get();
    }

    private static View view(Activity a, String id) {
        return a.findViewById(ResUtils.getId(id));
    }

    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < group.getChildCount(); i++) {
            // Assumes every child is a TextView; any other child throws ClassCastException.
            texts.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private static void payWith(RechargeActivity page, String type) {
        ViewGroup types = (ViewGroup) view(page, "rec_pay_types");
        // An unlisted type gives indexOf -1, getChildAt(-1) returns null, and the click then
        // throws NullPointerException. A listed type is selected first, and then rec_pay submits
        // it.
        types.getChildAt(texts(types).indexOf(type)).performClick();
        view(page, "rec_pay").performClick();
    }

    private static Fragment shown(RechargeActivity page) {
        // The fragment currently in the rec_content container tells which step of the flow the
        // page is showing.
        return page.getSupportFragmentManager().findFragmentById(ResUtils.getId("rec_content"));
    }

    @Test
    public void badAmountAndBadMarkAreRefusedBeforeAnyRequest() {
        // Taken before the calls, so the final check proves none of the refused calls reached the
        // server.
        int before = server.requests.size();
        recharge(0, "m1");
        recharge(60000, "m1");
        recharge(6, "bad mark!");
        // This mark has 33 characters, one more than the other marks used here, and is refused for
        // its length alone.
        recharge(6, "012345678901234567890123456789012");
        // Amounts 0 and 60000 both fail with code 67. The two bad marks fail with 68, and the
        // message for "bad mark!" ends with the offending space quoted.
        assertEquals("false 67", results.get(0).substring(0, 8));
        assertEquals("false 67", results.get(1).substring(0, 8));
        assertTrue(results.get(2), results.get(2).startsWith("false 68") && results.get(2).endsWith("' '"));
        assertTrue(results.get(3).startsWith("false 68"));
        assertEquals(before, server.requests.size());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void goodRechargeOpensThePageWithAmountProductAndPayTypes() throws Exception {
        RechargeActivity page = openPage();
        View amount = view(page, "rec_amount");
        assertEquals("6", ((TextView) amount).getText().toString());
        // The amount value must start to the right of the row's first child, its label, so the two
        // do not overlap.
        assertTrue("label and value apart", amount.getLeft() > ((ViewGroup) amount.getParent()).getChildAt(0).getRight());
        assertEquals("60 Gold", ((TextView) view(page, "rec_product")).getText().toString());
        assertEquals("player" + uid, ((TextView) view(page, "rec_account")).getText().toString());
        assertEquals(List.of("Youbi", "Alipay", "QQ Wallet", "SMS", "SMS with code", "Phone bill", "Game card"),
                texts((ViewGroup) view(page, "rec_pay_types")));
        View pay = view(page, "rec_pay");
        // Scrolls the pay button into view; the next check requires all of its height to be
        // visible afterwards.
        pay.requestRectangleOnScreen(new Rect(0, 0, pay.getWidth(), pay.getHeight()), true);
        Rect shown = new Rect();
        assertTrue("Pay button reachable in the landscape game",
                pay.getHeight() > 0 && pay.getGlobalVisibleRect(shown) && shown.height() == pay.getHeight());
    }

    @Test
    public void alipayCancelledByDefaultShowsTheResultAndTellsTheGame() throws Exception {
        RechargeActivity page = openPage();
        payWith(page, "Alipay");
        await(() -> !results.isEmpty());
        // Relies on PayTask's default answer 6001 (cancelled); the game gets false together with
        // that code and its message.
        assertEquals("false 6001 Payment cancelled", results.get(0));
        assertTrue(shown(page) instanceof PayResultFragment);
        assertEquals("Payment cancelled", ((TextView) view(page, "result_message")).getText().toString());
        // The order string handed to Alipay must carry the order number the server issued for this
        // recharge.
        assertTrue(PayTask.lastOrder().contains(RechargeEndpoints.lastOrder()));
    }

    @Test
    public void alipayPaidGoesThroughTheStatusPageToThePaidResult() throws Exception {
        PayTask.answerWith(9000);
        RechargeActivity page = openPage();
        payWith(page, "Alipay");
        await(() -> shown(page) instanceof SmsTimerFragment);
        // Three seconds of fake main-looper time let the status page poll. results stays empty
        // because the server has not yet been told the order is paid.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertTrue("unpaid until the channel says so", results.isEmpty());
        RechargeEndpoints.notifyPaid(RechargeEndpoints.lastOrder());
        // Up to five rounds of 3 s fake time plus 200 ms real time give the status page's polling
        // time to reach the server after notifyPaid. The loop stops early once a result arrives.
        for (int i = 0; i < 5 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
            await(() -> true);
            Thread.sleep(200);
        }
        await(() -> !results.isEmpty());
        assertEquals("true 9000 Paid", results.get(0));
        assertTrue(shown(page) instanceof PayResultFragment);
    }

    @Test
    public void youbiExchangeIsRefusedForBalanceZeroAndAcceptedWithABalance() throws Exception {
        RechargeActivity page = openPage();
        payWith(page, "Youbi");
        // With no balance set, the uid's Youbi balance is zero and the page only shows a toast.
        await(() -> "Not enough Youbi".equals(ShadowToast.getTextOfLatestToast()));
        // No exchange request may be sent while the balance is zero.
        assertFalse(server.requests.stream().anyMatch(r -> r.contains("ac=exchange")));

        // A balance of 100 covers the 6-yuan order, so a second page opened now completes the
        // exchange with code 9000.
        RechargeEndpoints.setBalance(uid, 100);
        RechargeActivity again = openPage();
        payWith(again, "Youbi");
        await(() -> !results.isEmpty());
        assertEquals("true 9000 Paid", results.get(0));
        assertTrue(shown(again) instanceof PayResultFragment);
    }

    @Test
    public void smsPaySendsTheSmsAndOpensTheStatusPage() throws Exception {
        RechargeActivity page = openPage();
        payWith(page, "SMS");
        await(() -> view(page, "goto_pay") != null);
        view(page, "goto_pay").performClick();
        await(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
        String order = RechargeEndpoints.lastOrder();
        // The SMS goes to 10690000 with the body "PAY " plus the order number the server issued.
        assertEquals("10690000", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("PAY " + order, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        // Fires the sent-status PendingIntent with RESULT_OK, as the system does after the message
        // leaves. Only then does the status page open.
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(Activity.RESULT_OK);
        await(() -> shown(page) instanceof SmsTimerFragment);
        assertEquals(order, ((TextView) view(page, "timer_order")).getText().toString());
    }

    @Test
    public void realNameCheckIdcardNoneAsksForTheIdBindPage() throws Exception {
        // This uid's id-card state becomes idcard_none, so the real-name check stops the payment
        // before it is placed.
        RechargeEndpoints.setIdcard(uid, "idcard_none");
        RechargeActivity page = openPage();
        int before = server.requests.size();
        payWith(page, "Alipay");
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(ResUtils.getId("alert_sure")) != null);
        ShadowDialog.getLatestDialog().findViewById(ResUtils.getId("alert_sure")).performClick();
        Intent bind = shadowOf(page).getNextStartedActivity();
        assertEquals(CommonActivity.class.getName(), bind.getComponent().getClassName());
        // The bind screen opens as fragment type 1 with is_ban_close set, so the user cannot close
        // it.
        assertEquals(1, bind.getIntExtra("fragment_type", -1));
        assertTrue(bind.getBooleanExtra("is_ban_close", false));
        // After the pay click there is no request containing "ac=api", so no order was placed.
        assertFalse(server.requests.subList(before, server.requests.size()).stream().anyMatch(r -> r.contains("ac=api")));
        CommonActivity idBind = Robolectric.buildActivity(CommonActivity.class, bind).setup().get();
        assertNotNull(view(idBind, "id_bind_identify"));
    }

    @Test
    public void couponChooserPicksACouponAndReturnsItToThePage() throws Exception {
        // A 5-yuan coupon whose limit of 6 matches the 6-yuan recharge, so the chooser lists it as
        // usable.
        RechargeEndpoints.addCoupon(uid, new JSONObject().put("serial", "C" + uid).put("game_name", "Super Players")
                .put("amount", 5).put("limit", 6).put("normal", true));
        RechargeActivity page = openPage();
        view(page, "rec_coupon").performClick();
        Intent choose = shadowOf(page).getNextStartedActivity();
        CommonActivity chooser = Robolectric.buildActivity(CommonActivity.class, choose).setup().get();
        ListView list = (ListView) view(chooser, "coupon_lv");
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        assertTrue(chooser.isFinishing());
        // Robolectric does not link the two activities, so the chooser's result is delivered to
        // the page by hand with request code 1002.
        shadowOf(page).receiveResult(choose, 1002, new Intent());
        assertEquals("C" + uid, RechargeModel.getInstance().getCoupon().getSerial());
        assertTrue(((TextView) view(page, "rec_coupon")).getText().toString().contains("5 yuan"));
    }

    @Test
    public void channelChooserPicksAChannelAndReturnsToThePage() throws Exception {
        RechargeActivity page = openPage();
        view(page, "rec_more_types").performClick();
        Intent choose = shadowOf(page).getNextStartedActivity();
        CommonActivity chooser = Robolectric.buildActivity(CommonActivity.class, choose).setup().get();
        ListView list = (ListView) view(chooser, "channel_lv");
        // Seven entries, one for each pay type the page lists.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 7);
        list.performItemClick(null, 1, 0);
        assertTrue(chooser.isFinishing());
        assertEquals(1, ChannelManager.getCurrentIndex());
        // Pausing and resuming makes the page apply the chosen channel; index 1 maps to pay type
        // 77.
        pageController.pause().resume();
        assertEquals(77, page.getPayType());
    }

    @Test
    public void unusualOrderShowsTheCaptchaPictureRefusesAWrongCodeAndResendsWithTheRightOne() throws Exception {
        RechargeEndpoints.setUnusual(true);
        RechargeActivity page = openPage();
        payWith(page, "Alipay");
        // Waits until the captcha dialog is up and its picture has loaded, not merely until a
        // dialog exists.
        await(() -> ShadowDialog.getLatestDialog() instanceof FtnnIDCodeDialog
                && ((ImageView) ShadowDialog.getLatestDialog().findViewById(ResUtils.getId("id_code"))).getDrawable() != null);
        Dialog captcha = ShadowDialog.getLatestDialog();
        ImageView picture = (ImageView) captcha.findViewById(ResUtils.getId("id_code"));
        // The captcha bitmap from the server is 80 pixels wide.
        assertEquals(80, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        EditText input = (EditText) captcha.findViewById(ResUtils.getId("id_edittext"));
        View cancel = captcha.findViewById(ResUtils.getId("alert_cancel"));
        View ok = captcha.findViewById(ResUtils.getId("alert_sure"));
        assertTrue("code box shown", input.getWidth() > 0);
        // Compares content edges with padding taken off, so the two buttons count as apart only
        // when their visible parts do not touch.
        assertTrue("Cancel and OK apart", ok.getLeft() + ok.getPaddingLeft() > cancel.getRight() - cancel.getPaddingRight());
        input.setText("wrong");
        ok.performClick();
        // A wrong code makes id_message visible while the dialog stays open and no result reaches
        // the game.
        await(() -> captcha.findViewById(ResUtils.getId("id_message")).getVisibility() == View.VISIBLE);
        assertTrue(captcha.isShowing() && results.isEmpty());
        // With the code the server issued, the order is resent and the ordinary Alipay path
        // continues, ending cancelled with the default answer.
        input.setText(RechargeEndpoints.lastCaptcha());
        ok.performClick();
        await(() -> !results.isEmpty());
        assertFalse(captcha.isShowing());
        assertEquals("false 6001 Payment cancelled", results.get(0));
        assertTrue(PayTask.lastOrder().contains(RechargeEndpoints.lastOrder()));
    }

    @Test
    public void captchaSmsPaySendsTheCodeValidatesItAndOpensTheStatusPage() throws Exception {
        RechargeActivity page = openPage();
        payWith(page, "SMS with code");
        await(() -> shown(page) instanceof WoCfmFragment);
        ((EditText) view(page, "edt_tel")).setText("13800138000");
        view(page, "btn_get_captcha").performClick();
        // The number field is disabled once the code request succeeds; the order exists from that
        // point.
        await(() -> !view(page, "edt_tel").isEnabled());
        String order = RechargeEndpoints.lastOrder();
        ((EditText) view(page, "edt_captcha")).setText(RechargeEndpoints.captchaOf(order));
        view(page, "goto_pay").performClick();
        await(() -> shown(page) instanceof SmsTimerFragment);
        assertEquals(order, ((TextView) view(page, "timer_order")).getText().toString());
    }

    @Test
    public void youbiBalanceBarShowsTheBalanceAndRetriesAfterAFailure() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        InquiryBar bar = new InquiryBar(host);
        ViewGroup content = (ViewGroup) bar.findViewById(ResUtils.getId("content"));
        TextView balance = (TextView) content.getChildAt(1);
        RechargeEndpoints.setBalance(uid, 12);
        // The base URL is saved first, because the finally block must restore it for the retry and
        // for later tests.
        String base = System.getProperty("server.base");
        // Points requests at a local port the test server does not serve, so the balance query
        // fails.
        System.setProperty("server.base", "http://127.0.0.1:9");
        try {
            bar.refreshBalance(uid, "at" + uid, "union");
            await(() -> "Load failed, tap to retry".equals(balance.getText().toString()));
        } finally {
            System.setProperty("server.base", base);
        }
        // The tap retries against the restored base URL and shows the balance 12.
        balance.performClick();
        await(() -> "12".equals(balance.getText().toString()));
        assertEquals(View.VISIBLE, balance.getVisibility());
    }

    /**
     * Sends the SMS but leaves its sent intent unfired, so each caller chooses the outcome the
     * system reports.
     */
    private static SmsManager smsSent(RechargeActivity page) throws Exception {
        payWith(page, "SMS");
        await(() -> view(page, "goto_pay") != null);
        view(page, "goto_pay").performClick();
        await(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
        return SmsManager.getDefault();
    }

    @Test
    public void smsThatTheSystemCouldNotSendEndsAsASendError() throws Exception {
        RechargeActivity page = openPage();
        // A no-service result from the system ends the payment with code 6, and the status page
        // never opens.
        shadowOf(smsSent(page)).getLastSentTextMessageParams().getSentIntent().send(SmsManager.RESULT_ERROR_NO_SERVICE);
        await(() -> !results.isEmpty());
        assertEquals("false 6 The SMS could not be sent", results.get(0));
        assertFalse(shown(page) instanceof SmsTimerFragment);
    }

    @Test
    public void smsSentAsTheLastCheckIsDueEndsOnceAsSent() throws Exception {
        RechargeActivity page = openPage();
        SmsManager sms = smsSent(page);
        // Runs the page's timers for 10.5 s of fake time with no sent report yet, bringing the
        // flow close to its last check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
        shadowOf(sms).getLastSentTextMessageParams().getSentIntent().send(Activity.RESULT_OK);
        // The last check falls due while the sent broadcast is being received.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // Delivers the queued sent broadcast as a single task. The following idle then runs the
        // check that has fallen due.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(page) instanceof SmsTimerFragment);
        // The message lists any results that arrived, since the flow must still be waiting on the
        // status page.
        assertTrue(results.toString(), results.isEmpty());
    }

    @Test
    public void captchaSmsPageKeepsTheNumberEditableAfterAFailedSendAndToastsANetworkErrorOnce() throws Exception {
        RechargeActivity page = openPage();
        payWith(page, "SMS with code");
        await(() -> shown(page) instanceof WoCfmFragment);
        ((EditText) view(page, "edt_tel")).setText("13800138000");
        ((WoCfmFragment) shown(page)).onCaptchaSent(false, "Sending the code failed");
        assertTrue(view(page, "edt_tel").isEnabled() && view(page, "btn_get_captcha").isEnabled());

        view(page, "btn_get_captcha").performClick();
        await(() -> !view(page, "edt_tel").isEnabled());
        ((EditText) view(page, "edt_captcha")).setText("1234");
        int before = ShadowToast.shownToastCount();
        String base = System.getProperty("server.base");
        // The failing base URL makes the code check fail as a network error.
        System.setProperty("server.base", "http://127.0.0.1:9");
        try {
            view(page, "goto_pay").performClick();
            await(() -> ShadowToast.shownToastCount() > before);
        } finally {
            System.setProperty("server.base", base);
        }
        // Exactly one toast appears for the failed check.
        assertEquals(before + 1, ShadowToast.shownToastCount());
        assertEquals("Checking the code failed: network", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void channelChooserListsEveryChannelWhenOneIsForYoubiOnly() throws Exception {
        RechargeActivity page = openPage();
        // Waits until the Youbi balance query has finished, which is when its value is no longer
        // "UninquiryYoubi".
        await(() -> !"UninquiryYoubi".equals(YoubiExchangePay.getYoubiBalance()));
        // PayTypeLoader's pay types are shared across tests, so the flag on pay type 80 is reset
        // in the finally block.
        PayTypeLoader.getPayType(80).info.youbiOnly = true;
        try {
            view(page, "rec_more_types").performClick();
            CommonActivity chooser = Robolectric.buildActivity(CommonActivity.class, shadowOf(page).getNextStartedActivity())
                    .setup().get();
            ListView list = (ListView) view(chooser, "channel_lv");
            await(() -> list.getAdapter() != null);
            assertEquals(7, list.getAdapter().getCount());
            // Even with one channel marked Youbi-only, all seven are listed and Game card stays
            // last at index 6.
            assertEquals("Game card", ((PayChannel) list.getAdapter().getItem(6)).name);
        } finally {
            PayTypeLoader.getPayType(80).info.youbiOnly = false;
        }
    }

    @Test
    public void youbiBalanceBarInAThemedContextShowsTheBalance() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Builds the bar in a dialog-themed wrapper context rather than the activity itself; the
        // balance must still load and show.
        InquiryBar bar = new InquiryBar(new ContextThemeWrapper(host, android.R.style.Theme_Dialog));
        TextView balance = (TextView) ((ViewGroup) bar.findViewById(ResUtils.getId("content"))).getChildAt(1);
        RechargeEndpoints.setBalance(uid, 12);
        bar.refreshBalance(uid, "at" + uid, "union");
        await(() -> "12".equals(balance.getText().toString()));
    }
}
