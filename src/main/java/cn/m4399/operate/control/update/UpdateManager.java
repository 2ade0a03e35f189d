/*
 * Runs the app's self-update through one shared instance. checkUpdate starts an UpdateChecker and,
 * for result code 1, keeps the upgrade info and creates the UpdateTask that downloads and
 * installs. Dialogs lead the user through the flow: the upgrade dialog starts the download, the
 * loading dialog shows progress, cancel and retry, and the install dialog confirms installation. A
 * finished download reports MSG_DONE to a main-thread handler, which checks the local APK and then
 * either installs it or starts a new check. setContext must be called before checking, since
 * dialogs, toasts and the checker all use that context.
 */
package cn.m4399.operate.control.update;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.control.update.task.UpdateTask;
import cn.m4399.operate.info.GameUpgradeInfo;
import cn.m4399.operate.info.UpdateCheckResult;
import cn.m4399.operate.ui.widget.DialogCommon;
import cn.m4399.operate.ui.widget.DialogErrorMsg;
import cn.m4399.operate.ui.widget.DialogLoading;
import cn.m4399.operate.ui.widget.DialogUpdate;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResUtils;

public class UpdateManager {

    private GameUpgradeInfo upgradeInfo;
    protected Context mContext;
    private UpdateChecker checker;
    private UpdateTask downloader;
    /**
     * Set once a check result arrives. download refuses to run before that.
     */
    private boolean checked;
    /**
     * Set when download either installs a local package or starts downloading. install only logs a
     * warning when both this and a local source are missing.
     */
    private boolean downloaded;
    private RetryCounter retryCounter;
    private static UpdateManager instance;
    private DialogUpdate upgradeDialog;
    private DialogLoading loadingDialog;

    private OperateCenter.OnDownloadListener downloadListener = new OperateCenter.OnDownloadListener() {
        @Override
        public void onDownloadStart() {
            loadingDialog = new DialogLoading(mContext);
            loadingDialog.setOnCancelClickListener(new DialogCommon.OnCancelClickListener() {
                @Override
                public void onCancelClick() {
                    Logger.warn("cancel request download ");
                    cancelDownload();
                    loadingDialog.resetLoading();
                    // For compulsory updates, the upgrade dialog is shown again after a cancelled
                    // download.
                    if (upgradeInfo.isCompel()) {
                        upgradeDialog.show();
                    }
                }
            });
            loadingDialog.setUpgradeInfo(upgradeInfo);
            if (upgradeInfo.isCompel()) {
                // Compulsory updates make the loading dialog not cancelable.
                loadingDialog.setCancelable(false);
            }
            loadingDialog.show();
            loadingDialog.startLoading();
        }

        @Override
        public void onDownloadSuccess() {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.finishLoading();
                loadingDialog.setCancelEnabled(false);
            }
            // The finished file goes to the task together with the main-thread handler, which
            // later receives MSG_DONE, and the installed APK path.
            downloader.runTask(mHandler, checker.getApkPath());
        }

        @Override
        public void onDownloadFail(int code, String message) {
            Toast.makeText(mContext,
                    ResUtils.getString("m4399_ope_network_error_when_downloading"),
                    Toast.LENGTH_SHORT).show();
            // Retries are limited by the counter, 20 by default. The first 20 failures each arm
            // the retry action, and the 21st closes both dialogs and cleans up the task. The
            // counter is created once with the manager, so failures add up across downloads.
            if (retryCounter.canRetry()) {
                retryCounter.increment();
                loadingDialog.setOnRetryListener(new DialogLoading.OnRetryListener() {
                    @Override
                    public void onRetry() {
                        cancelDownload();
                        loadingDialog.resetLoading();
                        startDownload();
                    }
                });
            } else {
                Toast.makeText(mContext,
                        ResUtils.getString("m4399_ope_retry_too_many_times"),
                        Toast.LENGTH_SHORT).show();
                loadingDialog.dismiss();
                upgradeDialog.dismiss();
                stopDownloader();
            }
        }

        @Override
        public void onDownloadProgress(long current, long total) {
            loadingDialog.updateProgress(current);
        }

    };

    private OperateCenter.OnCheckFinishedListener checkListener = new OperateCenter.OnCheckFinishedListener() {
        @Override
        public void onCheckResponse(UpgradeInfo info) {
            int code = info.getResultCode();
            if (code == 1) {
                UpdateManager.this.showUpgradeDialog();
            } else if (code == 0) {
                Logger.info(info.getResultMsg());
            } else if (mContext != null && mContext instanceof Activity && !((Activity) mContext).isFinishing()) {
                new DialogErrorMsg(mContext, code, info.getResultMsg()).show();
            }
        }
    };

    /**
     * Bound to the main looper because it dismisses and shows dialogs. Returning false lets the
     * Handler's own handleMessage run as well.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == UpdateTask.MSG_DONE) {
                // cancel the progress dialog
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // Rechecks the package on disk. If it is not usable, the task is cleaned up and a
                // fresh automatic check starts.
                upgradeInfo.checkLocalApk();
                if (!upgradeInfo.hasLocalApk()) {
                    Toast.makeText(mContext,
                            ResUtils.getString("m4399_ope_install_abnormal_apk"), Toast.LENGTH_LONG).show();
                    stopDownloader();
                    autoCheck();
                } else {
                    // show install dialog then install.
                    showInstallDialog();
                    downloader.install();
                }
            }
            return false;
        }
    });

    private UpdateManager() {
        checked = false;
        downloaded = false;
        retryCounter = new RetryCounter();
    }

    public static UpdateManager getInstance() {
        // Creation happens under the class lock, so concurrent callers share one instance.
        synchronized (UpdateManager.class) {
            if (instance == null) {
                instance = new UpdateManager();
            }
            return instance;
        }
    }

    private synchronized void showUpgradeDialog() {
        upgradeDialog = new DialogUpdate(mContext);
        upgradeDialog.bindUpgradeInfo(upgradeInfo);
        upgradeDialog.setOnConfirmClickListener(new DialogCommon.OnConfirmClickListener() {
            @Override
            public void onConfirmClick() {
                upgradeDialog.dismiss();
                startDownload();
            }
        });
        // Compulsory updates get no cancel handler; optional ones close on cancel.
        if (upgradeInfo.isCompel()) {
            upgradeDialog.showForced();
        } else {
            upgradeDialog.setOnCancelClickListener(new DialogCommon.OnCancelClickListener() {
                @Override
                public void onCancelClick() {
                    upgradeDialog.dismiss();
                }
            });
            upgradeDialog.showOptional();
        }
    }

    private void startDownload() {
        download(downloadListener);
    }

    private void cancelDownload() {
        downloader.cancel();
    }

    private void stopDownloader() {
        if (downloader != null) {
            downloader.cleanup();
        }
    }

    private void showInstallDialog() {
        // Replaces any upgrade dialog still open, so only one is tracked.
        if (upgradeDialog != null) {
            upgradeDialog.dismiss();
            upgradeDialog = null;
        }
        upgradeDialog = new DialogUpdate(mContext);
        upgradeDialog.bindUpgradeInfo(upgradeInfo);
        if (upgradeInfo.isCompel()) {
            upgradeDialog.showForced();
        } else {
            upgradeDialog.setOnCancelClickListener(new DialogCommon.OnCancelClickListener() {
                @Override
                public void onCancelClick() {
                    upgradeDialog.dismiss();
                }
            });
            upgradeDialog.showOptional();
        }
        // Confirm goes through install, which logs warnings but still installs whenever a task
        // exists.
        upgradeDialog.setOnConfirmClickListener(new DialogCommon.OnConfirmClickListener() {
            @Override
            public void onConfirmClick() {
                install();
            }
        });
    }

    public void checkUpdate(final OperateCenter.OnCheckFinishedListener listener) {
        UpdateChecker.ResultCallback callback = new UpdateChecker.ResultCallback() {
            @Override
            public void onResult(UpdateCheckResult result) {
                Logger.warn("Check context finished, " + result);
                // Only code 1 replaces the upgrade info and task. Other results keep whatever a
                // previous check left.
                if (result.getResultCode() == 1) {
                    upgradeInfo = result.getUpgradeInfo();
                    downloader = UpdateTask.createTask(mContext, upgradeInfo);
                }
                listener.onCheckResponse(result.buildUpgradeInfo());
                // Set after the listener runs, so a listener that calls download synchronously is
                // turned away by its guard.
                checked = true;
            }
        };

        // The main-looper handler makes onResult, and so the listener, run on the main thread.
        checker = new UpdateChecker(mContext, callback, new Handler(Looper.getMainLooper()));
        checker.startCheck();
    }

    public void download(OperateCenter.OnDownloadListener listener) {
        if (!checked || downloader == null) {
            Logger.info("Have you checked if new version filt or have local filt source?");
            return;
        }
        boolean hasLocalSource = downloader.haveLocalSrc();

        // if the app has checked the context and have a correct package to install,
        // we can install the package directly, do not need to download anymore
        if (checked && hasLocalSource) {
            downloader.install();
            showInstallDialog();
        } else {
            downloader.download(listener);
        }
        // Marked as soon as a download starts, not when it succeeds.
        downloaded = true;
    }

    public void autoCheck() {
        boolean autoCheck = UpdateChecker.isAutoUpdateEnabled();
        Logger.info("Auto check and update APK enabled? : " + autoCheck);
        if (!autoCheck)
            return;
        checkUpdate(checkListener);
    }

    public void install() {
        // we recognize that one should be checked the context information before installation
        if (!checked) {
            Logger.warn("You have not check apk upgrade information...");
        }
        // we recognize that one should be download the system source file before you try to
        // install the system
        if ((downloader == null || !downloader.haveLocalSrc()) && !downloaded) {
            Logger.warn("You have no downloaded source or local source to install...");
        }
        // install the package
        if (downloader != null) {
            downloader.install();
        }
    }

    public void destroy() {
        // Clears the shared instance, so the next getInstance builds a new manager with fresh
        // flags and retry counter. This object keeps its state.
        if (instance != null) {
            instance = null;
        }
    }

    public void setContext(Context context) {
        this.mContext = context;
    }
}
