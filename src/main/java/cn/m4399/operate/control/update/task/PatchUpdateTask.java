/*
 * Update task for a binary patch. After download, it merges the patch with the old APK on a worker
 * thread into a file named like the patch without its .patch suffix, then signals completion
 * through the handler. Cleanup removes both files.
 */
package cn.m4399.operate.control.update.task;

import android.content.Context;
import android.os.Handler;

import cn.m4399.operate.control.update.BSpatch;

import java.io.File;
import java.io.IOException;

public class PatchUpdateTask extends UpdateTask {

    public PatchUpdateTask(Context context, String root, String apk, String downloadUrl, String md5, boolean haveLocalApk) {
        super(context, root, apk, downloadUrl, md5, haveLocalApk);
    }

    @Override
    public void runTask(final Handler insHandler, final String oldApk) {
        // When a local source is flagged, merging is skipped and completion is signalled at once.
        if (hasLocalSrc) {
            insHandler.sendEmptyMessage(UpdateTask.MSG_DONE);
            return;
        }

        // 在子线程中合并差分包
        new Thread(new Runnable() {
            @Override
            public void run() {
                // For example, "/d/game.apk.patch" becomes "/d/game.apk", the path that install()
                // later opens. Every ".patch" occurrence in the path is removed.
                String mergedApk = PatchUpdateTask.this.targetPath.replace(".patch", "");
                File file = new File(mergedApk);
                if (file.exists()) {
                    file.delete();
                }
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                BSpatch.applyPatch(oldApk, PatchUpdateTask.this.targetPath, mergedApk);
                // This message is sent whatever applyPatch did. The Handler delivers it on its own
                // thread, not on this worker thread.
                insHandler.sendEmptyMessage(UpdateTask.MSG_DONE);
            }
        }).start();
    }

    @Override
    public void cleanup() {
        super.cleanup();
        File targetFile = new File(this.targetPath);
        if (targetFile.exists()) {
            targetFile.delete();
        }
        // 删除合并后的apk文件
        targetFile = new File(this.targetPath.replace(".patch", ""));
        if (targetFile.exists()) {
            targetFile.delete();
        }
    }
}
