/*
 * Sends tracking events for rewarded-video ads through AdTracker and remembers the last non-null
 * ad, which reportAdvertEvent uses. It also tracks which quarter of playback was last reported, so
 * each progress event goes out once per play.
 */
package com.calsator.libs.report;

import com.calsator.libs.bean.VideoBean;

import java.io.Serializable;

/**
 * Tracking of one rewarded-video ad; a null bean reports nothing.
 */
public class VideoReportEvent implements Serializable {
    private VideoBean bean;
    /**
     * Highest quarter reported since the last reportVideoStart, from 0 to 3.
     */
    private int quarter;

    private void report(VideoBean ad, String event) {
        if (ad != null) {
            bean = ad;
            AdTracker.send(ad.trackers, event, ad);
        }
    }

    public void reportShow(VideoBean ad) {
        report(ad, "show");
    }

    public void reportClick(VideoBean ad) {
        report(ad, "click");
    }

    public void reportSkip(VideoBean ad) {
        report(ad, "skip");
    }

    public void reportSoundOn(VideoBean ad) {
        report(ad, "sound_on");
    }

    public void reportSoundOff(VideoBean ad) {
        report(ad, "sound_off");
    }

    public void reportDeepLinkSuccess(VideoBean ad) {
        report(ad, "deeplink_ok");
    }

    public void reportDeepLinkFail(VideoBean ad) {
        report(ad, "deeplink_fail");
    }

    public void reportOpenWeb(VideoBean ad) {
        report(ad, "open_web");
    }

    public void reportPageClose(VideoBean ad) {
        report(ad, "page_close");
    }

    public void reportStart(VideoBean ad) {
        report(ad, "start");
    }

    public void reportVideoStart(VideoBean ad) {
        // Resetting here lets a play that begins with reportVideoStart report its quarters again;
        // reportReplay alone does not reset them.
        quarter = 0;
        report(ad, "video_start");
    }

    public void reportReplay(VideoBean ad) {
        report(ad, "replay");
    }

    public void reportVideoComplete(VideoBean ad) {
        report(ad, "video_complete");
    }

    public void reportVideoError(VideoBean ad) {
        report(ad, "video_error");
    }

    public void reportVideoPause(VideoBean ad) {
        report(ad, "video_pause");
    }

    /** Reported at each quarter of the video reached (25, 50, 75). */
    public void reportProgress(VideoBean ad, int percent) {
        // Integer division picks the quarter: 30% gives 1 and sends progress_25, a later 40% gives
        // 1 again and is skipped, and 80% gives 3 and sends progress_75 with no progress_50. 100%
        // and above are never sent here.
        if (percent / 25 > quarter && percent < 100) {
            quarter = percent / 25;
            report(ad, "progress_" + quarter * 25);
        }
    }

    public void reportWebClick(VideoBean ad) {
        report(ad, "web_click");
    }

    public void reportWebClose(VideoBean ad) {
        report(ad, "web_close");
    }

    public void reportAdvertEvent(int code) {
        report(bean, "advert_" + code);
    }
}
