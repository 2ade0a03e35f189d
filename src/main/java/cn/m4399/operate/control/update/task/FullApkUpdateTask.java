/*
 * Update task for a complete APK download, which needs no processing afterwards. It reports
 * completion at once, and on cleanup it deletes the downloaded file along with the metadata file.
 */
package cn.m4399.operate.control.update.task;

import android.content.Context;
import android.os.Handler;

import java.io.File;

public class FullApkUpdateTask extends UpdateTask {

    public FullApkUpdateTask(Context context, String root, String dest, String downloadUrl, String md5, boolean haveLocalApk) {
        super(context, root, dest, downloadUrl, md5, haveLocalApk);
    }

    @Override
    public void runTask(Handler insHandler, String localApk) {
        // 全量包无需合并处理，直接告知可以安装了。
        insHandler.sendEmptyMessage(UpdateTask.MSG_DONE);
    }

    @Override
    public void cleanup() {
        super.cleanup();
        File targetFile = new File(this.targetPath);
        if (targetFile.exists()) {
            targetFile.delete();
        }
    }
}
