/*
 * Robolectric tests of SDK start-up and updates against a local server whose config, releases and
 * received logs are read through OperateEndpoints. Init runs either by building AppActivity, which
 * starts it, or through initGame with a game key of the test's own. initFinished detects
 * completion by the manager's first log, which is why setUp clears the log. Update tests publish
 * releases, trigger autoCheck, and follow the update dialog through to the ACTION_VIEW Intent
 * handed to the installer.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static cn.m4399.operate.Screens.await;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.view.View;

import com.ralsara.superplayers.AppActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

import cn.m4399.common.permission.AuthActivity;
import cn.m4399.operate.common.CrashHandler;
import cn.m4399.operate.control.update.RetryCounter;
import cn.m4399.operate.control.update.UpdateManager;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.ui.widget.DialogUpdate;
import server.LocalServer;
import server.OperateEndpoints;

@RunWith(RobolectricTestRunner.class)
public class OperateSdkTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        // Registers 1 << 20 = 1048576 total, free and available blocks for external storage, so
        // the storage stats are nonzero.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        // Clearing the log lets initFinished see only logs from this test.
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        OperateCenter.getInstance().destroy();
    }

    private void grantStorage() {
        shadowOf((Application) RuntimeEnvironment.getApplication())
                .grantPermissions(STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Creates and attaches each provider of the manifest, as Android does when the app's process starts. */
    public static void attachProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each provider listed in the manifest is created with its ProviderInfo, so the app's
        // FileProvider can answer content URIs. The update test needs this to read the apk back.
        for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        }
    }

    private static boolean initFinished() {
        return !ShadowLog.getLogsForTag("OperateManager4399").isEmpty();
    }

    @Test
    public void initLoadsServerConfigAndUploadsEarlierCrashLog() throws Exception {
        grantStorage();
        OperateEndpoints.config("100001").put("game_name", "Super Players").put("autoupdate", false);
        Application app = RuntimeEnvironment.getApplication(); // an earlier run, whose crash log lies in the app's files
        // SdkCore is initialized with the game key before the crash log is written and before the
        // activity starts. The activity's init is therefore what uploads the log.
        SdkCore.getInstance().init(app, new OperateCenterConfig.Builder(app).setGameKey("100001").build());
        File log = new File(CrashHandler.LOG_DIR, "exampleOperateSDK-crash-1.txt");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "java.lang.IllegalStateException at cn.m4399.operate.X".getBytes());

        Robolectric.buildActivity(AppActivity.class).setup();
        await(OperateSdkTest::initFinished);

        // The manager's first log describes the user, starting with "User{uid='".
        assertTrue(ShadowLog.getLogsForTag("OperateManager4399").get(0).msg.startsWith("User{uid='"));
        assertEquals("Super Players", SdkCore.getInstance().getGameInfo().getGameName());
        // The log file is deleted once uploaded, and the server records its name and content
        // joined by ": ".
        await(() -> !log.exists());
        assertTrue(OperateEndpoints.logs.contains("exampleOperateSDK-crash-1.txt: java.lang.IllegalStateException at cn.m4399.operate.X"));
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("POST /tempuser/fetch")));
    }

    @Test
    public void initWithoutNetworkStillFinishes() throws Exception {
        grantStorage();
        String base = System.getProperty("server.base");
        System.setProperty("server.base", "http://127.0.0.1:9");
        try {
            Robolectric.buildActivity(AppActivity.class).setup();
            await(OperateSdkTest::initFinished);
        } finally {
            System.setProperty("server.base", base);
        }
        // With no server, the game name stays empty and nobody is logged in, yet init still
        // finishes.
        assertEquals("", SdkCore.getInstance().getGameInfo().getGameName());
        assertFalse(OperateCenter.getInstance().isLogin());
    }

    @Test
    public void refusedStoragePermissionQuitsTheGame() throws Exception {
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Without granted storage, setup opens AuthActivity as the next started screen.
        Intent ask = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), ask.getComponent().getClassName());

        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, ask).setup().get();
        // Denying with request code 1 kills the process and finishes the game before init
        // completes.
        auth.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});

        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertTrue(game.isFinishing());
        assertFalse(initFinished());
    }

    /** Init for a game key of the test's own, with the game's activity; waits for onInitFinished. */
    private AppActivity initGame(String gameKey, boolean autoUpdate) throws Exception {
        grantStorage();
        OperateEndpoints.config(gameKey).put("autoupdate", autoUpdate);
        // The activity is only created, not set up; the test calls init itself with its own
        // config.
        AppActivity game = Robolectric.buildActivity(AppActivity.class).create().get();
        final User[] finished = new User[1];
        // The config is set before init, so init uses this game key.
        OperateCenter.getInstance().setConfig(new OperateCenterConfig.Builder(game).setGameKey(gameKey).build());
        OperateCenter.getInstance().init(game, new OperateCenter.OnInitGloabListener() {
            public void onInitFinished(boolean isLogin, User user) {
                finished[0] = user;
            }

            public void onSwitchUserAccountFinished(boolean b, User user) {
            }

            public void onUserAccountLogout(boolean b, int i) {
            }
        });
        await(() -> finished[0] != null);
        return game;
    }

    private static DialogUpdate awaitUpdateDialog() throws Exception {
        await(() -> ShadowDialog.getLatestDialog() instanceof DialogUpdate && ShadowDialog.getLatestDialog().isShowing());
        return (DialogUpdate) ShadowDialog.getLatestDialog();
    }

    private static View button(Dialog dialog, String id) {
        // Dialog views are looked up by resource name in the dialog's package instead of through R
        // constants.
        return dialog.findViewById(dialog.getContext().getResources().getIdentifier(id, "id", dialog.getContext().getPackageName()));
    }

    @Test
    public void updateCheckBranches() throws Exception {
        initGame("g-branches", false);
        final UpgradeInfo[] none = new UpgradeInfo[1];
        UpdateManager.getInstance().checkUpdate(info -> none[0] = info);
        await(() -> none[0] != null);
        // With no release published, the check returns result code 0.
        assertEquals(0, none[0].getResultCode());

        OperateEndpoints.publish("g-branches", "com.example.branches", 5, "5.0", false, "optional");
        // Autoupdate is turned on both in the server config and in the game info already loaded,
        // before autoCheck runs.
        OperateEndpoints.config("g-branches").put("autoupdate", true);
        SdkCore.getInstance().getGameInfo().setAutoupdateEnabled(true);
        UpdateManager.getInstance().autoCheck();
        DialogUpdate optional = awaitUpdateDialog();
        assertEquals(View.VISIBLE, button(optional, "m4399_ope_dialog_cancel").getVisibility());
        // The optional dialog shows its cancel button and can be cancelled; the forced one below
        // hides the button and cannot be cancelled.
        assertTrue(shadowOf(optional).isCancelable());
        optional.dismiss();

        OperateEndpoints.publish("g-branches", "com.example.branches", 6, "6.0", true, "forced");
        UpdateManager.getInstance().autoCheck();
        DialogUpdate forced = awaitUpdateDialog();
        assertEquals(View.GONE, button(forced, "m4399_ope_dialog_cancel").getVisibility());
        assertFalse(shadowOf(forced).isCancelable());
    }

    /** Confirms the update dialog and waits for the apk to be handed to the installer. */
    private static Intent confirmAndAwaitInstall(AppActivity game) throws Exception {
        UpdateManager.getInstance().autoCheck();
        button(awaitUpdateDialog(), "m4399_ope_dialog_confirm").performClick();
        Intent[] install = new Intent[1];
        // Other started activities are taken off the queue and skipped until an ACTION_VIEW one
        // appears.
        await(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
                install[0] = next;
            }
            return install[0] != null;
        });
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The apk is shared through the app's FileProvider authority with the package-archive MIME
        // type.
        assertEquals("com.ralsara.superplayers.operate.FileProvider", install[0].getData().getAuthority());
        // Dismissing here keeps the next awaitUpdateDialog from finding this dialog.
        ShadowDialog.getLatestDialog().dismiss();
        return install[0];
    }

    @Test
    public void updateDownloadsFullApkOrMergesPatchAndInstalls() throws Exception {
        attachProviders();
        AppActivity game = initGame("g-update", true);
        OperateEndpoints.Release full = OperateEndpoints.publish("g-update", "com.example.full", 2, "2.0", false, "full");
        Intent install = confirmAndAwaitInstall(game);
        assertTrue(install.getData().getPath().endsWith("com.example.full.apk"));
        // The installer reads the apk through the URI (left open: closing a descriptor needs java.io opened on Java 17).
        assertArrayEquals(full.apk, game.getContentResolver().openInputStream(install.getData()).readAllBytes());
        // The full apk is fetched under the package name and version code 2.
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("GET /openapi/update/file/com.example.full-2.apk")));

        OperateEndpoints.Release v1 = OperateEndpoints.publish("g-update", "com.example.diffed", 3, "3.0", false, "three");
        File installed = new File(RuntimeEnvironment.getApplication().getFilesDir(), "installed.apk");
        Files.write(installed.toPath(), v1.apk);
        // Writing version 3's apk and pointing sourceDir at it makes the installed app look like
        // version 3. Publishing version 4 then leads to a 3-to-4 patch download instead of the
        // full apk.
        game.getApplicationInfo().sourceDir = installed.getPath();
        OperateEndpoints.publish("g-update", "com.example.diffed", 4, "4.0", false, "four");

        install = confirmAndAwaitInstall(game);
        assertTrue(install.getData().getPath().endsWith("com.example.diffed.apk"));
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("GET /openapi/update/file/com.example.diffed-3-4.patch")));
        File merged = new File(Environment.getExternalStorageDirectory(), "m4399_sdk/locate/com.example.diffed.apk");
        // The merged apk on external storage parses as versionCode 4, so the patch was applied to
        // the version 3 base.
        assertEquals(4, game.getPackageManager().getPackageArchiveInfo(merged.getPath(), 0).versionCode);
    }

    @Test
    public void downloadRetriesStopAtTheLimit() {
        // With a limit of 2, canRetry is true before the first and second increments and false
        // after the second.
        RetryCounter retries = new RetryCounter(2);
        for (int i = 0; i < 2; i++) {
            assertTrue(retries.canRetry());
            retries.increment();
        }
        assertFalse(retries.canRetry());
    }
}
