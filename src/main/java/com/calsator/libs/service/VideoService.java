/*
 * Started service that turns a VideoBean into an ad model and runs the shared handleAdvert
 * decision on it. startDownload packs the bean and its report event into an intent. onStartCommand
 * reads them back into fields and calls prepareVideo. prepareVideo first loads the video resources
 * when VideoResourceLoader says they are needed, and only then calls showAd.
 */
package com.calsator.libs.service;

import android.content.Context;
import android.content.Intent;

import com.calsator.libs.AdSdk;
import com.calsator.libs.bean.AdvertModel;
import com.calsator.libs.bean.VideoBean;
import com.calsator.libs.helper.VideoResourceLoader;
import com.calsator.libs.report.VideoReportEvent;

/**
 * 视频service
 */
public class VideoService extends BaseFlashService{
    private VideoBean videoBean;
    private AdvertModel adModel;
    private VideoReportEvent reportEvent;

    /**
     * Uses the application context, so callers need no Context of their own. Both objects travel
     * as Serializable extras under the keys that onStartCommand reads back.
     */
    public static void startDownload(VideoBean bean, VideoReportEvent event) {
        Context ctx = AdSdk.getAppContext();
        Intent intent = new Intent(ctx, VideoService.class);
        intent.putExtra("bean", bean);
        intent.putExtra("event", event);
        ctx.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        videoBean = (VideoBean) intent.getSerializableExtra("bean");
        reportEvent = (VideoReportEvent) intent.getSerializableExtra("event");
        prepareVideo();
        // With START_NOT_STICKY, the system does not recreate the service after its process is
        // killed.
        return START_NOT_STICKY;
    }

    private void prepareVideo(){
        if (videoBean == null) {
            stopSelf();
            return;
        }

        if (VideoResourceLoader.needLoad(videoBean)) {
            VideoResourceLoader.load(videoBean, new VideoResourceLoader.VideoResourceCallback() {
                @Override
                public void onSuccess(String originPath, String destPath, String converPath) {
                    // The bean is replaced by one carrying the loaded paths before showAd converts
                    // it.
                    videoBean = VideoResourceLoader.applyPaths(videoBean, originPath, destPath, converPath);
                    showAd();
                }

                @Override
                public void onError() {
                }
            });
        } else {
            showAd();
        }
    }


    /**
     * 展示广告
     */
    private void showAd() {
        // videoBean can be reassigned by the load callback, so it is checked again right before
        // conversion.
        if (videoBean == null) {
            stopSelf();
            return;
        }

        adModel = videoBean.toAdvertModel(reportEvent);
        super.handleAdvert(adModel);
    }
}
