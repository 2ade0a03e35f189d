/*
 * Caches a rewarded video and its cover image in the app cache under hashed names, working on the
 * HttpHelper pool. needLoad says whether a download is due, and load fetches both files and
 * answers on the main thread. applyPaths then points the bean at the local files, so the player
 * reads from disk.
 */
package com.calsator.libs.helper;

import com.calsator.libs.AdSdk;
import com.calsator.libs.bean.VideoBean;
import com.calsator.libs.request.HttpHelper;
import com.calsator.libs.util.StringUtils;

import java.io.File;
import java.io.IOException;

/**
 * Caches a rewarded video and its cover on the device.
 */
public class VideoResourceLoader {

    public interface VideoResourceCallback {
        void onSuccess(String originPath, String destPath, String converPath);

        void onError();
    }

    private static File cacheFile(String url) {
        // The name is the hex hash of the URL, so one URL maps to one file, and a finished file is
        // found again by the next needLoad.
        return new File(AdSdk.getAppContext().getCacheDir(), "qys_video/" + Integer.toHexString(url.hashCode()));
    }

    public static boolean needLoad(VideoBean bean) {
        // Only URLs starting with http (which covers https) that are not yet cached need loading;
        // a null URL, a local path or an existing file gives false.
        return bean.videoUrl != null && bean.videoUrl.startsWith("http") && !cacheFile(bean.videoUrl).exists();
    }

    /** Downloads the video and the cover, then answers on the main thread. */
    public static void load(final VideoBean bean, final VideoResourceCallback callback) {
        HttpHelper.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    File video = cacheFile(bean.videoUrl);
                    HttpHelper.download(bean.videoUrl, video, null);
                    // A missing cover is not an error: the video alone is cached, and coverPath is
                    // null.
                    File cover = StringUtils.isEmpty(bean.image) ? null : cacheFile(bean.image);
                    if (cover != null) {
                        HttpHelper.download(bean.image, cover, null);
                    }
                    final String coverPath = cover == null ? null : cover.getPath();
                    HttpHelper.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(bean.videoUrl, video.getPath(), coverPath);
                        }
                    });
                } catch (IOException e) {
                    // Any failed download, video or cover, ends in onError; if only the cover
                    // failed, the video file stays on disk, so the next needLoad returns false.
                    HttpHelper.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError();
                        }
                    });
                }
            }
        });
    }

    public static VideoBean applyPaths(VideoBean bean, String originPath, String destPath, String converPath) {
        bean.videoUrl = destPath;
        // A null cover path leaves the remote image URL in place.
        if (converPath != null) {
            bean.image = converPath;
        }
        return bean;
    }
}
