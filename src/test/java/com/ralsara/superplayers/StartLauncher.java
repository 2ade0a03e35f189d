/*
 * Runs the whole app in a single printing run rather than in assertions. It seeds LocalServer with
 * a game config, releases, accounts and a coupon, plants a crash log and then launches
 * AppActivity. From there it walks through the splash, two update installs, a 4399 login, the
 * floating ball and user centre, an account switch and a logout. The helpers share one pattern:
 * idle() advances the main looper in 50 ms steps with short real sleeps; update() confirms the
 * update dialog and waits for the install intent; save() prints a view tree and renders it to a
 * PNG, which needs NATIVE graphics mode. Server data is seeded before the activity is built so
 * that its startup finds that data.
 */
package com.ralsara.superplayers;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.res.android.ApkAssetsCache;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.OperateSdkTest;
import cn.m4399.operate.WebPage;
import cn.m4399.operate.common.CrashHandler;
import cn.m4399.operate.control.coupon.CouponDelayManager;
import cn.m4399.operate.control.update.UpdateManager;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.ui.activity.LoginActivity;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.widget.ball.AssistView;
import cn.m4399.operate.ui.widget.DialogUpdate;
import server.LocalServer;
import server.OperateEndpoints;
import server.RechargeEndpoints;

/**
 * The app's start (README): launches AppActivity under the real MainApplication with the server stand-in
 * running, lets the splash pass and prints what the app did; saves the windows as PNGs in target/.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class StartLauncher {
    @Test
    public void start() throws Exception {
        // The server reference is kept so that its request list can be printed at the end.
        LocalServer server = LocalServer.start();
        OperateSdkTest.attachProviders();
        // As a user would: storage allowed, space free, a crash log left by an earlier run, a newer version out.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers 1 << 20 = 1,048,576 blocks as the total, free and available block counts of
        // external storage.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        Application app = RuntimeEnvironment.getApplication(); // the earlier run's crash log lies in the app's files
        // Uses game key 100001, the same key the config and releases are published under below, so
        // the server answers for this game.
        SdkCore.getInstance().init(app, new OperateCenterConfig.Builder(app).setGameKey("100001").build());
        // The timestamp makes the crash file name differ on every run; the directory is created
        // because it may not exist yet.
        File crash = new File(CrashHandler.LOG_DIR, "exampleOperateSDK-crash-" + System.currentTimeMillis() + ".txt");
        crash.getParentFile().mkdirs();
        Files.write(crash.toPath(), "java.lang.IllegalStateException: earlier run".getBytes());
        OperateEndpoints.config("100001").put("game_name", "Super Players").put("autoupdate", true);
        OperateEndpoints.publish("100001", "com.ralsara.superplayers", 2, "2.0", false, "New levels");

        // Built only after the server is seeded, so that its startup requests find the config and
        // the version 2 release.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        Dialog splash = ShadowDialog.getShownDialogs().get(0);
        System.out.println("== Splash shown: " + splash.isShowing());
        // 2000 ms is 40 steps of 50 ms, long enough for the 2 s splash to close.
        idle(2000);
        System.out.println("== Splash shown after 2 s: " + splash.isShowing());
        System.out.println("== Game config from the server: " + SdkCore.getInstance().getGameInfo().getGameName());
        System.out.println("== Crash log left after upload: " + crash.exists() + "; server got " + OperateEndpoints.logs);
        // get(0) is the first line logged under that tag and throws if nothing was logged.
        System.out.println("== onInitFinished: " + ShadowLog.getLogsForTag("OperateManager4399").get(0).msg
                + ", logged in: " + OperateCenter.getInstance().isLogin());
        update("update");
        save(activity.getWindow().getDecorView(), "start");
        // The installer puts version 2 in place; version 3 then comes as a patch from it. Robolectric keeps each apk it
        // parsed by path for the whole run (a device reads the file anew), so the download is moved and its parse dropped.
        File downloaded = new File(Environment.getExternalStorageDirectory(), "m4399_sdk/locate/com.ralsara.superplayers.apk");
        File installed = new File(activity.getFilesDir(), "installed.apk");
        Files.move(downloaded.toPath(), installed.toPath());
        // Points the app at the moved file so the version 3 patch is computed against it.
        activity.getApplicationInfo().sourceDir = installed.getPath();
        Field parsed = ApkAssetsCache.class.getDeclaredField("cachedApkAssetsPtrs");
        parsed.setAccessible(true);
        ((Map<?, ?>) parsed.get(null)).keySet().removeIf(k -> ((ApkAssetsCache.Key) k).path().equals(downloaded.getPath()));
        OperateEndpoints.publish("100001", "com.ralsara.superplayers", 3, "3.0", false, "More levels");
        // Triggered by hand because the activity's own startup check has already run.
        UpdateManager.getInstance().autoCheck();
        update("update-patch");

        // The game's JS asks for the 4399 login; the login page is played as a browser would submit it.
        OperateEndpoints.Account alice = OperateEndpoints.account("alice", "pw-a", "Alice");
        OperateEndpoints.account("bob", "pw-b", "Bob");
        // Gives alice a coupon with a delay of 30, so after her login the delay coupon manager has
        // an entry to count down.
        RechargeEndpoints.addCoupon(alice.uid, new JSONObject().put("serial", "D1").put("game_name", "Super Players")
                .put("amount", 3).put("limit", 10).put("draw_id", 1).put("delay", 30));
        NativeProxy.login4399(1);
        idle(100);
        // Robolectric only records started activities, so the login screen is built from the
        // captured intent.
        Intent loginIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        save(login.getWindow().getDecorView(), "login");
        WebPage.submitLogin(login, "alice", "pw-a");
        // Waits at most 100 × 50 ms = 5 s for the login page to finish after submitting.
        for (int i = 0; i < 100 && !login.isFinishing(); i++) idle(50);
        idle(200);
        NativeProxy.isLogin4399(2);
        // Callback ids 2 and 3; their answers appear among the scripts printed at the end.
        NativeProxy.getCurrentAccount4399(3);
        idle(200);

        // After login the floating ball shows over the game; a tap wakes the half-hidden ball, the next opens the user centre.
        View ball = null;
        // The ball is added through the window manager, not to the activity's view tree, so it is
        // searched for among the shadow window manager's views; the last AssistView found is kept.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view instanceof AssistView) ball = view;
        }
        System.out.println("== Floating ball shown: " + (ball != null));
        CouponDelayManager coupons = SdkCore.getInstance().getCouponDelayManager();
        System.out.println("== Delay coupons: " + coupons.getCoupons().size() + ", seconds left " + coupons.minRemainingDelay());
        idle(2000);
        // Printed again 2 s later to show whether the remaining delay counts down.
        System.out.println("== Delay coupons 2 s later: seconds left " + coupons.minRemainingDelay());
        if (ball != null) {
            save(ball, "ball");
            for (int tap = 0; tap < 2; tap++) {
                // Each pass sends a down and an up at (5, 5) with event time 0, and two passes
                // make two taps.
                ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
                ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
            }
            idle(100);
            Intent centreIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            UserCenterActivity centre = Robolectric.buildActivity(UserCenterActivity.class, centreIntent).setup().get();
            idle(1000);
            save(centre.getWindow().getDecorView(), "usercentre");
        }
        // The game switches to another account, then logs out.
        NativeProxy.switchAccount4399(4);
        idle(100);
        // The same captured-intent pattern as the first login, this time for bob.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        WebPage.submitLogin(again, "bob", "pw-b");
        for (int i = 0; i < 100 && !again.isFinishing(); i++) idle(50);
        NativeProxy.logout4399();
        idle(200);
        NativeProxy.isLogin4399(5);
        idle(200);
        System.out.println("== JS sent to the engine");
        // SCRIPTS is never drained in this run, so it lists every script in the order it was sent.
        for (String script : Cocos2dxJavascriptJavaBridge.SCRIPTS) System.out.println("  " + script);
        System.out.println("== Requests to the server stand-in");
        for (String request : server.requests) System.out.println("  " + request);
    }

    /** Confirms the update dialog once it shows, and waits for the apk to be handed to the installer. */
    static void update(String name) throws Exception {
        Dialog update = ShadowDialog.getLatestDialog();
        // Waits up to 100 × 50 ms = 5 s for a DialogUpdate that is showing.
        for (int i = 0; i < 100 && !(update instanceof DialogUpdate && update.isShowing()); i++) {
            idle(50);
            update = ShadowDialog.getLatestDialog();
        }
        // Returns quietly when no update dialog appeared, so the run goes on.
        if (!(update instanceof DialogUpdate)) return;
        save(update.getWindow().getDecorView(), name);
        // The confirm button's id is looked up by name at run time.
        update.findViewById(id(update, "m4399_ope_dialog_confirm")).performClick();
        for (int i = 0; i < 100; i++) {
            idle(50);
            // getNextStartedActivity consumes each intent, so intents other than ACTION_VIEW are
            // dropped while polling.
            Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (install != null && Intent.ACTION_VIEW.equals(install.getAction())) {
                // Reads the apk through the intent's URI, which shows the installer could open it,
                // and prints its size.
                InputStream apk = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(install.getData());
                System.out.println("== Update downloaded, handed to the installer: " + install.getData() + " (" + apk.readAllBytes().length + " bytes)");
                if (ShadowDialog.getLatestDialog().isShowing()) ShadowDialog.getLatestDialog().dismiss();
                return;
            }
        }
    }

    static void idle(long millis) throws InterruptedException {
        // Steps of 50 ms, so the time rounds up: idle(100) is 2 steps and idle(30) is 1 step.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The real 20 ms sleep gives other threads time to work between looper steps.
            Thread.sleep(20);
        }
    }

    static int id(Dialog dialog, String name) {
        // Gives 0 when no id of that name exists.
        return dialog.getContext().getResources().getIdentifier(name, "id", dialog.getContext().getPackageName());
    }

    static void save(View root, String name) throws Exception {
        System.out.println("== Window " + name);
        print(root, "  ");
        // The view must already be laid out, because createBitmap throws for a width or height of
        // 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target/ must already exist.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved target/" + name + ".png");
    }

    static void print(View view, String indent) {
        // Skips both INVISIBLE and GONE views together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Covers TextView subclasses such as Button and EditText as well.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
