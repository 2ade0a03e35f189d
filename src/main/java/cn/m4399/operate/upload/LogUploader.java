/*
 * Sends crash log files from the crash handler's log directory to the log upload endpoint,
 * creating one FileUploader per file. Each file is deleted once its upload reports success, and
 * failed files stay for a later call.
 */
package cn.m4399.operate.upload;

import android.util.Log;

import cn.m4399.operate.common.CrashHandler;
import cn.m4399.operate.common.FileUploader;
import cn.m4399.operate.support.ApiUrls;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;

import org.json.JSONObject;

/**
 * Upload logs.
 */
public class LogUploader {

    /**
     * Replaced for every file, so it keeps only the uploader created last.
     */
    private FileUploader uploadTask;

    private void uploadFile(final File file) throws FileNotFoundException {
        uploadTask = new FileUploader(ApiUrls.LOG_UPLOAD_URL, file, new FileUploader.UploadCallback() {

            @Override
            public void onSuccess(JSONObject json) {
                Log.d("uploadLogFile ", "onSuccess" + json.toString());
                // Because files are deleted only on success, a file whose upload failed is sent
                // again on the next uploadLogFiles call.
                file.delete();
            }

            @Override
            public void onFailure() {
                Log.d("uploadLogFile ", "onFalure");
            }
        });
    }

    public void uploadLogFiles() {
        File logDir = new File(CrashHandler.LOG_DIR);
        if (!logDir.exists()) {
            Log.d("uploadLogFile ", "no error logDir");
            return;
        }
        // Only non-empty files directly in the crash log directory named exampleOperateSDK*.txt are
        // sent, each as its own upload.
        File[] files = logDir.listFiles(new FileFilter() {

            @Override
            public boolean accept(File file) {
                return (file.getName().startsWith("exampleOperateSDK") && file
                        .getName().endsWith(".txt")) && file.length() > 0L;
            }

        });
        for (File file : files) {
            try {
                // A FileNotFoundException for one file is printed, and the loop goes on with the
                // remaining files.
                uploadFile(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
