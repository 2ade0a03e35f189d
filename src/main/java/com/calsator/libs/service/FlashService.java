/*
 * Service started through AdLauncher with a FlashBean in the intent. When the bean has no apkUrl
 * yet, it first resolves the download info through AdDownloadHelper and merges it into the bean.
 * It then passes the resulting AdvertModel to handleAdvert from BaseFlashService. It never asks
 * the system to restart it.
 */
package com.calsator.libs.service;

import android.content.Intent;

import com.calsator.libs.AdSdk;
import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.download.AdDownloadHelper;
import com.calsator.libs.report.FlashReportEvent;
import com.calsator.libs.util.AdLauncher;
import com.calsator.libs.util.StringUtils;

/**
 * Opens or downloads the app of a FlashBean download ad (extras "bean" and "event"), fetching its
 * download info first when the ad has none yet.
 */
public class FlashService extends BaseFlashService {

    public static void startDownload(FlashBean bean, FlashReportEvent event) {
        AdLauncher.startDownload(AdSdk.getAppContext(), bean, event, FlashService.class);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing bean ends the command at once.
        FlashBean bean = intent == null ? null : (FlashBean) intent.getSerializableExtra("bean");
        if (bean == null) {
            return START_NOT_STICKY;
        }
        if (StringUtils.isEmpty(bean.apkUrl)) {
            AdDownloadHelper.requestDownloadInfo(bean, new AdDownloadHelper.DownloadCallback() {
                @Override
                public void onSuccess(String apkUrl, String packageName, String appName) {
                    // The merge writes into the same bean, so its toAdvertModel now carries the
                    // fetched URL, package name and app name.
                    handleAdvert(AdDownloadHelper.mergeDownloadInfo(bean, apkUrl, packageName, appName).toAdvertModel());
                }

                @Override
                public void onFail() {
                }
            });
        } else {
            handleAdvert(bean.toAdvertModel());
        }
        return START_NOT_STICKY;
    }
}
