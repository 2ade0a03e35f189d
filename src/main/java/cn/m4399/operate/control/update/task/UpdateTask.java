/*
 * Base class for game update tasks. createTask picks a full-APK or a patch task from the upgrade
 * info, and download streams the file to its target path with resumable range requests, forwarding
 * progress to a listener. A subclass's runTask then turns the download into an installable APK,
 * and install hands it to the system installer. Before each download, a metadata file holding the
 * expected MD5 is written into the work folder; cleanup removes it. cancel stops the request and
 * drops the listener so late callbacks are ignored.
 */
package cn.m4399.operate.control.update.task;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.FileProvider;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.info.GameUpgradeInfo;
import cn.m4399.common.http.HttpClient;
import com.loopj.android.http.RangeFileAsyncHttpResponseHandler;
import cn.m4399.recharge.utils.common.FileUtils;
import cn.m4399.recharge.utils.common.Logger;

import java.io.File;
import java.io.IOException;

import org.apache.http.Header;

public abstract class UpdateTask {

    protected Context mContext;
    /**
     * Path of the downloaded file. For patches it ends in .patch, and the merged APK sits at the
     * same path without that suffix.
     */
    protected String targetPath;
    protected String url;
    protected String workDir;
    /**
     * Expected MD5 of the download, written to the metadata file.
     */
    protected String metaValue;
    protected boolean hasLocalSrc;
    protected OperateCenter.OnDownloadListener listener;

    /**
     * The what-value subclasses send to the handler when the APK is ready to install.
     */
    public static int MSG_DONE = 0;

    private HttpClient httpClient;

    public UpdateTask(Context context, String root, String targetPath, String downloadUrl, String md5, boolean haveLocalApk) {
        this.mContext = context;
        this.targetPath = targetPath;
        this.url = downloadUrl;
        this.workDir = root;
        this.metaValue = md5;
        this.hasLocalSrc = haveLocalApk;
        this.httpClient = new HttpClient();
    }

    public static UpdateTask createTask(Context context, GameUpgradeInfo info) {
        boolean havelocal = info.hasLocalApk();
        String targetPath = info.getApkPath();

        // Patch and full tasks share the save folder and APK path but use different MD5 values and
        // URLs.
        if (info.isPatch()) {
            String apkMd5 = info.getPatchMd5();
            String downloadUrl = info.getPatchUrl();

            return new PatchUpdateTask(context, info.getSaveDir(),
                    targetPath, downloadUrl, apkMd5, havelocal);
        } else {
            String apkMd5 = info.getMd5File();
            String downloadUrl = info.getDownloadUrl();

            return new FullApkUpdateTask(context, info.getSaveDir(),
                    targetPath, downloadUrl, apkMd5, havelocal);
        }
    }

    /* ----------- 写入校验值后创建目标升级文件，返回是否新建了文件
     * ---------- */
    private boolean createTargetFile() {
        writeMeta(); // 写入MD5校验值
        File file = new File(targetPath);
        try {
            // createNewFile returns false when the file already exists, which leaves a partial
            // download in place for the range handler to continue.
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void writeMeta() {
        File meta = new File(workDir + "/.upgrade_meta");
        FileUtils.write(meta, metaValue);
    }

    private void deleteMeta() {
        File meta = new File(workDir + "/.upgrade_meta");
        if (meta.exists()) {
            meta.delete();
        }
    }

    public int installApk(String apkPath) {

        final File file = new File(apkPath);
        // Returns -1 when there is no regular file at the path. Otherwise it returns 0, even if
        // launching the installer fails, which is only logged.
        if (!file.exists() || !file.isFile()) {
            return -1;
        }
        // Makes the file world-readable so the installer can open it through a plain file URI.
        FileUtils.chmod(file, "644");

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Needed because mContext need not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Uri apkFileUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Logger.debug("Prepare install apk: %s, %s", apkPath, mContext.getPackageName());
            // From Android N a content URI is needed instead of a file URI. The authority is the
            // package name plus .operate.FileProvider and must match a provider declared in the
            // manifest.
            apkFileUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".operate.FileProvider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            apkFileUri = Uri.parse("file://" + apkPath);
        }

        intent.setDataAndType(apkFileUri, "application/vnd.android.package-archive");
        try {
            mContext.startActivity(intent);
        } catch (Exception e) {
            Logger.error("Install apk failed: %s",
                    e.getMessage());
        }
        return 0;
    }

    public abstract void runTask(Handler insHandler, String localApk);

    public void download(OperateCenter.OnDownloadListener listener) {
        // The metadata and the target file are prepared before the request starts; the returned
        // flag is not used.
        createTargetFile();
        this.listener = listener;

        File targetFile = new File(targetPath);
        Logger.info("doDownload, " + this.url);
        httpClient.get(mContext, url, new RangeFileAsyncHttpResponseHandler(targetFile) {

            @Override
            public void onFailure(int code, Header[] headers, Throwable throwable, File file) {
                Logger.debug("doDownload, dowload onFailure: " + throwable.getMessage());
                // Each callback rereads the listener because cancel sets it to null.
                if (UpdateTask.this.listener != null) {
                    UpdateTask.this.listener.onDownloadFail(code, throwable.getLocalizedMessage());
                }
            }

            @Override
            public void onProgress(long curBytes, long totalBytes) {
                super.onProgress(curBytes, totalBytes);
                Logger.debug("doDownload, onProgress, written:total = " + curBytes + ": " + totalBytes);
                if (null != UpdateTask.this.listener) {
                    UpdateTask.this.listener.onDownloadProgress(curBytes, totalBytes);
                }
            }

            @Override
            public void onStart() {
                super.onStart();
                Logger.debug("doDownload, onStart...");
                if (null != UpdateTask.this.listener) {
                    UpdateTask.this.listener.onDownloadStart();
                }
            }

            @Override
            public void onSuccess(int code, Header[] headers, File file) {
                Logger.info("doDownload, download patch(apk) onSuccess " + code);
                if (null != UpdateTask.this.listener) {
                    // 200 is a full response and 206 a resumed range. 416 is a range starting at
                    // or past the end, treated as an already complete file. Any other code is
                    // reported as a failure with no message.
                    if (code == 200 || code == 416 || code == 206) { // 206为断点续传，416为请求范围超出文件大小
                        UpdateTask.this.listener.onDownloadSuccess();
                    } else {    // 异常情况，记录异常日志
                        Logger.debug("doDownload, abnormal circumstance in download progress : {" + code + "}");
                        UpdateTask.this.listener.onDownloadFail(code, null);
                    }
                }
            }

        });
    }

    public void cancel() {
        // Passing true lets requests that are already running be interrupted.
        httpClient.cancelRequests(mContext, true);
        this.listener = null;
    }

    public void install() {
        // Strips .patch, so a patch task installs the merged APK, while a full task's path stays
        // unchanged unless it contains .patch.
        installApk(targetPath.replace(".patch", ""));
    }

    /** 清理
     */
    public void cleanup() {
        // Removes only the metadata file; subclasses also delete their downloaded files.
        deleteMeta();
    }

    public boolean haveLocalSrc() {
        return this.hasLocalSrc;
    }
}
