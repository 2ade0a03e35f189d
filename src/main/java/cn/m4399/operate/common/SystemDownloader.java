/*
 * Queues a file download with the platform DownloadManager into the public Downloads folder and
 * shows a toast. When queuing throws, it falls back to opening the URL in a viewer app. When
 * external storage is not mounted, it shows a warning toast instead.
 */
package cn.m4399.operate.common;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResUtils;

import java.io.File;

/**
 * 使用系统自带的DownloadManager来做下载
 */
public class SystemDownloader {
    public static void download(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            Logger.debug("context is null or url is empty,can't download");
            return;
        }
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // getDownloadDir only gates the download on mounted storage with an existing or creatable
        // Downloads folder; the request names that same folder itself.
        if (getDownloadDir() != null) {
            String downFileName = url.substring(url.lastIndexOf('/'));
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downFileName);
            request.setDescription(ResUtils.getString("m4399_ope_usercenter_download_dest_tip"));
            // Notification visibility is set only above API 11.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }
            try {
                downloadManager.enqueue(request);
                Toast.makeText(context, ResUtils.getString("m4399_ope_usercenter_download_tips"), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(intent);
            }
        } else {
            Toast.makeText(context, ResUtils.getString("m4399_ope_usercenter_download_error_no_storage"), Toast.LENGTH_LONG).show();
        }

    }

    private static File getDownloadDir() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (dir.exists() || dir.mkdirs()) {
                return dir;
            }
        }
        return null;
    }
}
