/*
 * Sends tracking events for FlashBean ads through AdTracker and remembers the last non-null ad
 * passed in. That remembered ad is what reportAdvertEvent and reportVideoEvent, which take only a
 * code, send for. Before any ad has been reported, those two send nothing.
 */
package com.calsator.libs.report;

import com.calsator.libs.bean.FlashBean;

import java.io.Serializable;

/**
 * Tracking of one FlashBean ad. Events without a bean (download steps, video page steps) are
 * reported for the last ad reported here.
 */
public class FlashReportEvent implements Serializable {
    /**
     * Last ad reported; the code-only methods send their events for this bean.
     */
    private FlashBean bean;

    /** The views pass their advert type; the ad's own bean carries it (FlashBean.advertType). */
    public FlashReportEvent(int advertType) {
    }

    private void report(FlashBean ad, String event) {
        // A null ad neither sends anything nor replaces the remembered bean.
        if (ad != null) {
            bean = ad;
            AdTracker.send(ad.trackers, event, ad);
        }
    }

    public void reportShow(FlashBean ad) {
        report(ad, "show");
    }

    public void reportClick(FlashBean ad) {
        report(ad, "click");
    }

    public void reportDeepLinkSuccess(FlashBean ad) {
        report(ad, "deeplink_ok");
    }

    public void reportDeepLinkFail(FlashBean ad) {
        report(ad, "deeplink_fail");
    }

    public void reportAdvertEvent(int code) {
        // The event name is built from the code, e.g. code 4 gives advert_4.
        report(bean, "advert_" + code);
    }

    public void reportVideoEvent(int code) {
        report(bean, "video_" + code);
    }

    public void reportVideoStart(FlashBean ad) {
        report(ad, "video_start");
    }

    public void reportVideoPause(FlashBean ad) {
        report(ad, "video_pause");
    }

    public void reportVideoComplete(FlashBean ad) {
        report(ad, "video_complete");
    }

    public void reportVideoError(FlashBean ad) {
        report(ad, "video_error");
    }

    public void reportVideoClose(FlashBean ad) {
        report(ad, "video_close");
    }
}
