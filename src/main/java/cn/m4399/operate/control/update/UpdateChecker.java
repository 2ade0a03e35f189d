/*
 * Checks the server for a newer build of the installed app. startCheck picks a storage directory:
 * external storage when write permission is held, otherwise the app cache. If the cache lacks
 * room, it asks for the permission, and a denial quits the game. The check runs on a new thread
 * that finds the installed APK, hashes it, and posts the version and hash synchronously. Every
 * outcome, including storage errors, reaches the callback through notifyResult on the Handler
 * given at construction, and server results carry saveDir.
 */
package cn.m4399.operate.control.update;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;

import cn.m4399.common.permission.PermissionCallback;
import cn.m4399.common.permission.PermissionManager;
import cn.m4399.operate.common.FileDigest;
import cn.m4399.operate.info.UpdateCheckResult;
import cn.m4399.operate.support.ApiUrls;
import cn.m4399.operate.support.EventReporter;
import cn.m4399.operate.support.SdkCore;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.FileUtils;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.NetworkUtils;
import cn.m4399.recharge.utils.common.ResUtils;
import cn.m4399.recharge.utils.common.http.HttpClient;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker {
    protected Context mContext;
    private String apkMd5;
    private String apkPath;
    private final Executor executor;
    // in MB
    private static final int MIN_FREE_SPACE = 200;

    private final HttpClient httpClient;
    private String saveDir;

    private UpdateChecker.ResultCallback resultCallback;

    public interface ResultCallback {
        void onResult(UpdateCheckResult result);
    }

    public UpdateChecker(Context context, ResultCallback callback, Handler handler) {
        mContext = context;
        resultCallback = callback;
        httpClient = HttpClient.getInstance();
        // Wraps the handler so results produced on the check thread are delivered on the handler's
        // thread.
        executor = new Executor() {
            @Override
            public void execute(Runnable runnable) {
                handler.post(runnable);
            }
        };
    }

    private boolean prepareStorage(String path) {
        Logger.debug("user storage: %s", path);
        File root = new File(path);
        boolean mkdirSuccess = true;

        if (!root.exists()) {
            // If the directory cannot be created, the storage is rejected before any space check.
            mkdirSuccess = root.mkdirs();
            if (!mkdirSuccess) {
                return false;
            }
        }
        FileUtils.prepareDir(root, "");
        StatFs fs = new StatFs(root.getPath());
        // Casts to long before multiplying so large volumes do not overflow int. For example,
        // 100000 blocks of 4096 bytes are 409600000 bytes, about 390 MB, which passes; exactly 200
        // MB does not.
        long availableSpace =
                ((long) fs.getAvailableBlocks() * (long) fs.getBlockSize()) / 1048576L;
        Logger.info("availableSpace:" + availableSpace);
        return availableSpace > MIN_FREE_SPACE;
    }

    private void checkExternalStorage() {
        // 检查外部存储空间是否充足
        saveDir = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "m4399_sdk" + File.separator + "locate";
        // Starts the check only when the external directory has room. Otherwise it reports code 3
        // without contacting the server.
        if (prepareStorage(saveDir)) {
            Thread thread = new UpgradeThread("Upgrade-Thread");
            thread.start();
        } else {
            notifyResult(new UpdateCheckResult(3,
                    "m4399_ope_check_storage_error"));
        }
    }

    private void checkUpdate() {
        //get the app path and md5
        if (!loadApkPath(mContext) || !loadApkMd5()) {
            notifyResult(new UpdateCheckResult(3,
                    "m4399_ope_check_storage_error"));
            return;
        }

        requestUpdateCheck();
    }

    /**
     * 获取本地文件的MD5码
     */
    private boolean loadApkMd5() {
        if (StringUtils.isEmpty(apkPath))
            return false;
        File f = new File(apkPath);
        if (f.exists() && f.canRead()) {
            apkMd5 = FileDigest.calculate(f);
            return true;
        }
        return false;
    }

    private void requestUpdateCheck() {
        SdkCore session = SdkCore.getInstance();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("device", session.buildInfoJsonWithUser());
        params.put("versioncode", String.valueOf(session.getGameInfo().getVersionCode()));
        params.put("md5File", apkMd5);
        // A blocking request, which is why the whole check runs on UpgradeThread rather than on
        // the handler's thread.
        org.json.JSONObject response = httpClient.postForJson(ApiUrls.UPDATE_CHECK_URL, params);
        Logger.debug("check locate context, params: " + params + ", result: " + response);
        // No response is reported as an init.update event with the params and ends the check with
        // code 17.
        if (response == null) {
            org.json.JSONObject jsonObject = new org.json.JSONObject();
            try {
                jsonObject.put("params", params.toString());
                EventReporter.report("init.update", jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyResult(new UpdateCheckResult(17,
                    "m4399_ope_update_result_network_error"));
            return;
        }
        String code = "";
        // The code is read as a string and stays empty when absent or null, so an empty code
        // counts as unexpected below.
        if (!response.isNull("code")) {
            code = response.optString("code");
        }
        // Codes other than 10501 and 200 are reported with the params and response. The response
        // is still passed on in the result below.
        if (!"10501".equals(code) && !"200".equals(code)) {
            org.json.JSONObject jsonObject = new org.json.JSONObject();
            try {
                jsonObject.put("params", params.toString());
                RequestParams requestParams = new RequestParams();
                requestParams.put("statusCode", code);
                requestParams.put("errorResponse", response.toString());
                jsonObject.put("response", requestParams.toString());
                EventReporter.report("init.update", jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        notifyResult(new UpdateCheckResult(saveDir, response));

    }

    /**
     * 自动检查更新
     */
    public static boolean isAutoUpdateEnabled() {
        return SdkCore.getInstance().getGameInfo().isAutoupdateEnabled();
    }

    /**
     * Null until a check has run loadApkPath.
     */
    public String getApkPath() {
        return apkPath;
    }

    private boolean loadApkPath(Context context) {
        ApplicationInfo applicationInfo = NetworkUtils.getApplicationInfo(context);
        if (applicationInfo != null) {
            // sourceDir is the file path of the installed APK.
            apkPath = applicationInfo.sourceDir;
            return true;
        }
        return false;
    }

    private class UpgradeThread extends Thread implements Runnable {
        public UpgradeThread(String threadName) {
            super(threadName);
        }

        @Override
        public void run() {
            super.run();
            checkUpdate();
        }
    }

    public void startCheck() {
        PermissionManager permissionManager = SdkCore.getInstance().getPermissionManager();
        if (permissionManager.hasPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            checkExternalStorage();
        } else {
            saveDir = mContext.getCacheDir().getAbsolutePath() + File.separator + "m4399_sdk" + File.separator + "locate";
            // The cache directory is tried first without the permission. Only when it lacks room
            // is the permission requested, and granting it switches the check to external storage.
            if (!prepareStorage(saveDir)) {
                permissionManager.request(mContext, new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        checkExternalStorage();
                    }

                    @Override
                    public void onDenied() {
                        SdkCore.getInstance().quitGame();
                    }
                }, ResUtils.getString("m4399_rationale_storage_permission"), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else {
                Thread thread = new UpgradeThread("Upgrade-Thread");
                thread.start();
            }
        }
    }

    /**
     * Every result goes through the executor, so the callback never runs on the check thread.
     */
    private void notifyResult(final UpdateCheckResult result) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                resultCallback.onResult(result);
            }
        });
    }
}
