/*
 * Robolectric tests that start AppActivity and call the static bridge classes (NativeProxy,
 * NativeUtils, NativeInfoModule, TalkingDataProxy, AD4399Manager), then check what reached the
 * game through the scripts queued in Cocos2dxJavascriptJavaBridge.SCRIPTS, read back in order by
 * js(). Much of the state is static and shared across tests: SCRIPTS, NativeProxy.token, the
 * OperateCenter instance and SDKWrapper's SDK list. reset() clears the first two before every
 * test, and a test that adds to the SDK list removes its entry again. Other checks read
 * Robolectric shadows instead: shown dialogs, started intents, toasts, log lines and the
 * clipboard.
 */
package com.ralsara.superplayers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.ralsara.superplayers.service.AD4399Manager;
import com.ralsara.superplayers.service.NativeInfoModule;
import com.ralsara.superplayers.service.NativeUtils;
import com.ralsara.superplayers.service.SDKInterface;
import com.ralsara.superplayers.service.TalkingDataProxy;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.m4399.operate.OperateCenter;
import server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
    /**
     * Kept so a test can send new intents and lifecycle steps to the same activity that start()
     * created.
     */
    private ActivityController<AppActivity> controller;

    @Before
    public void reset() throws Exception {
        // Started before every test, so each activity created afterwards finds the server already
        // running.
        LocalServer.start();
        // SCRIPTS is static and outlives a test, so it is cleared here to make js() see only this
        // test's scripts.
        Cocos2dxJavascriptJavaBridge.SCRIPTS.clear();
        // kryptonLoginOpensTheBrowserUntilATokenCameBack shows that a set token stops kryptonLogin
        // from opening the browser, so every test starts with an empty token.
        NativeProxy.token = "";
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * setup() drives the activity through create, start, postCreate, resume and visible; a null
     * intent launches it with the default intent.
     */
    private AppActivity start(Intent intent) {
        controller = Robolectric.buildActivity(AppActivity.class, intent).setup();
        return controller.get();
    }

    /** Waits for the GL thread to evaluate the next script the app sends to the game. */
    static String js() throws InterruptedException {
        // Polls up to 200 times with a 10 ms real sleep, about 2 s in all, and idles the main
        // looper on each pass so posted work can run. Returns the oldest script first, or null on
        // timeout; assertNull(js()) therefore costs the full wait.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!Cocos2dxJavascriptJavaBridge.SCRIPTS.isEmpty()) {
                return Cocos2dxJavascriptJavaBridge.SCRIPTS.remove(0);
            }
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void startShowsSplashForTwoSecondsAndStartsTheSdks() throws Exception {
        AppActivity activity = start(null);
        Dialog splash = ShadowDialog.getShownDialogs().get(0); // the first shown: a slow update check may add its error dialog
        assertTrue(splash.isShowing());
        // The splash is still up at 1900 ms and gone 100 ms later, which pins its dismissal
        // between 1900 and 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue(splash.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(splash.isShowing());
        assertEquals(activity, NativeProxy.context());
        assertTrue(OperateCenter.getInstance().getConfig() != null);
        assertEquals("100001", OperateCenter.getInstance().getConfig().getGameKey());
        // A start without a deep link sends no script to the game.
        assertNull(js());
    }

    @Test
    public void deepLinkRousesTheGameOnColdStartAndOnNewIntent() throws Exception {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("superplayers://login?t=\"1\"")));
        // The token holds the raw URI, quotes included.
        assertEquals("superplayers://login?t=\"1\"", NativeProxy.token);
        // Quotes are backslash-escaped inside the JS string literal: t="1" becomes t=\"1\".
        assertEquals("gameroot.AppRouse(\"superplayers://login?t=\\\"1\\\"\")", js());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("superplayers://b")));
        assertEquals("gameroot.AppRouse(\"superplayers://b\")", js());
        // An intent with no data leaves the token from the previous deep link in place.
        controller.newIntent(new Intent());
        assertEquals("superplayers://b", NativeProxy.token);
        NativeUtils.RouseGame("x\\y");
        // A backslash is doubled, so x\y reaches the script as x\\y.
        assertEquals("gameroot.AppRouse(\"x\\\\y\")", js());
    }

    @Test
    public void kryptonLoginOpensTheBrowserUntilATokenCameBack() throws Exception {
        AppActivity activity = start(null);
        NativeProxy.kryptonLogin("http://login.example/start");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://login.example/start", browser.getDataString());
        // NEW_TASK is needed because the browser is started from a static call, not from within an
        // activity's own flow.
        assertTrue((browser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("superplayers://t1")));
        // Drains the AppRouse that the deep link itself sends, so the next js() sees only what
        // kryptonLogin does.
        js();
        NativeProxy.kryptonLogin("http://login.example/start");
        // Once a token is set, no browser is started; kryptonLogin sends the stored token to the
        // game again instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("gameroot.AppRouse(\"superplayers://t1\")", js());
    }

    @Test
    public void bothCopyCallsPutTheTextOnTheClipboard() throws Exception {
        AppActivity activity = start(null);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        NativeProxy.Text2CopyBoard("code-1");
        // The copy runs through the main looper, so the looper has to be idled before the
        // clipboard is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("code-1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied!", ShadowToast.getTextOfLatestToast());
        NativeUtils.Text2CopyBoard("code-2");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("code-2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void checkAppInstallAndMetaDataAnswerThroughCallbacks() throws Exception {
        start(null);
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.app";
        other.applicationInfo = new android.content.pm.ApplicationInfo();
        other.applicationInfo.packageName = "com.other.app";
        // Registers a package in the shadow package manager so that CheckAppInstall can find it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
        NativeUtils.CheckAppInstall("com.other.app", 5);
        // The callback id is echoed and the boolean is written unquoted.
        assertEquals("JSToNativeProxy.triggerCallback(5, true)", js());
        NativeUtils.CheckAppInstall("com.absent.app", 6);
        assertEquals("JSToNativeProxy.triggerCallback(6, false)", js());
        NativeInfoModule.getMetaData("android.app.lib_name", 7);
        assertEquals("JSToNativeProxy.triggerCallback(7, \"cocos2djs\")", js());
        NativeInfoModule.getMetaData("absent", 8);
        // A missing meta-data key comes back as the quoted string "null", not as JS null.
        assertEquals("JSToNativeProxy.triggerCallback(8, \"null\")", js());
    }

    @Test
    public void talkingDataCallsReachTheAnalyticsSdk() throws Exception {
        start(null);
        TalkingDataProxy.getDeviceId(9);
        // The device id varies, so only the callback prefix is checked.
        assertTrue(js().startsWith("JSToNativeProxy.triggerCallback(9, \""));
        TalkingDataProxy.onEvent("buy", "{\"item\":\"sword\",\"count\":2}");
        TalkingDataProxy.onEvent("bad", "{not json");
        TalkingDataProxy.setAccount("u1");
        TalkingDataProxy.setAccountName("Ann");
        TalkingDataProxy.setLevel(3);
        String logged = "";
        // The joined log is also passed as the assertion message so that a failure shows
        // everything that was logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            logged += item.tag + ":" + item.msg + "\n";
        }
        // The count 2 appears as 2.0, so JSON numbers reach the event map as doubles.
        assertTrue(logged, logged.contains("TalkingDataGA:event buy {item=sword, count=2.0}"));
        // Malformed JSON produces no event log line at all.
        assertFalse(logged, logged.contains("event bad"));
        assertTrue(logged, logged.contains("TDGAAccount:u1 name Ann") && logged.contains("TDGAAccount:u1 level 3"));
    }

    @Test
    public void rewardedVideoLoadsReportsReadinessAndPlays() throws Exception {
        start(null);
        AD4399Manager.isAdReady("v1", 1);
        // An id that was never preloaded reports not ready.
        assertEquals("JSToNativeProxy.triggerCallback(1, false)", js());
        AD4399Manager.preloadAd("v1");
        assertEquals("JSToNativeProxy.triggerEvent(\"4399VedioADLoad\", \"v1\")", js());
        AD4399Manager.isAdReady("v1", 2);
        assertEquals("JSToNativeProxy.triggerCallback(2, true)", js());
        AD4399Manager.showAd("v1");
        // Showing an ad sends Complete first and then Close, each with the ad id.
        assertEquals("JSToNativeProxy.triggerEvent(\"4399VedioADComplete\", \"v1\")", js());
        assertEquals("JSToNativeProxy.triggerEvent(\"4399VedioADClose\", \"v1\")", js());
        AD4399Manager.showAd("unknown");
        assertEquals("JSToNativeProxy.triggerEvent(\"4399VedioADLoad\", \"v1\")", js());
        assertNull(js());
    }

    @Test
    public void jsErrorReportGoesToTheCrashReporter() throws Exception {
        start(null);
        NativeUtils.JSErrorReport("TypeError: x", "at game.js:1");
        // Bugly keeps each report in its database (table t_cr) until it is uploaded; here no upload goes out.
        String stored = "";
        // The report may be stored after JSErrorReport returns, so the table is polled for up to
        // about 2 s.
        for (int i = 0; i < 200 && !stored.contains("TypeError: x"); i++) {
            Thread.sleep(10);
            Cursor reports = com.tencent.bugly.proguard.p.a().a("t_cr", null, null, null, null, true);
            // stored is reset on every pass so it holds only the rows read in this pass.
            // ISO_8859_1 maps each byte to one char, so ASCII text inside the binary blob survives
            // for contains().
            for (stored = ""; reports.moveToNext(); ) {
                stored += new String(reports.getBlob(reports.getColumnIndex("_dt")), StandardCharsets.ISO_8859_1);
            }
            reports.close();
        }
        assertTrue(stored.contains("TypeError: x") && stored.contains("at game.js:1"));
    }

    @Test
    public void lifecycleRunsThroughToDestroy() throws Exception {
        List<String> forwarded = new ArrayList<>();
        // Reflection reaches SDKWrapper's private list. The proxy records the name of every
        // SDKInterface call and returns null. It is added before start() so that setGLSurfaceView
        // and init are captured too.
        List<SDKInterface> sdks = ReflectionHelpers.getField(SDKWrapper.getInstance(), "sdkClasses");
        sdks.add((SDKInterface) Proxy.newProxyInstance(SDKInterface.class.getClassLoader(), new Class<?>[]{SDKInterface.class},
                (proxy, method, args) -> {
                    forwarded.add(method.getName());
                    return null;
                }));
        AppActivity activity = start(null);
        // Passes an unchanged copy of the current configuration; the expected list shows only
        // onConfigurationChanged, with no destroy and create.
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        controller.saveInstanceState(new Bundle()).pause().stop().restart().resume();
        activity.onBackPressed();
        controller.pause().stop().destroy();
        // The wrapper is a singleton, so the recording proxy is removed before it can leak into
        // other tests.
        sdks.clear();
        // setGLSurfaceView reaches the SDKs before init, and onBackPressed is forwarded between
        // the two resume/pause cycles.
        assertEquals(Arrays.asList("setGLSurfaceView", "init", "onStart", "onResume", "onConfigurationChanged",
                "onSaveInstanceState", "onPause", "onStop", "onRestart", "onStart", "onResume", "onBackPressed",
                "onPause", "onStop", "onDestroy"), forwarded);
        // Destroying the activity clears OperateCenter's global init listener.
        assertNull(OperateCenter.getInstance().getOnInitGloabListener());
    }

    @Test
    public void aSecondInstanceOutsideTheTaskRootClosesWithItsSplashAndLeavesTheSdksUp() throws Exception {
        start(null);
        assertTrue(OperateCenter.getInstance().getOnInitGloabListener() != null);
        ActivityController<AppActivity> second = Robolectric.buildActivity(AppActivity.class);
        // Set before create(), so the activity already sees itself as not the task root during
        // onCreate.
        shadowOf(second.get()).setIsTaskRoot(false);
        second.create();
        assertTrue(second.get().isFinishing());
        // The latest dialog is the second instance's splash, which closes along with that
        // instance.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        second.destroy();
        // The first instance's listener survives the second instance's destroy.
        assertTrue(OperateCenter.getInstance().getOnInitGloabListener() != null);
    }
}
