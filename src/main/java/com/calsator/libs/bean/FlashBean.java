/*
 * Holds one ad as parsed from the server's JSON list, with its creative, landing-page and video
 * fields. For download ads, the apkUrl, packageName and appName fields are filled in later.
 * parseJson builds the list, and toAdvertModel passes those app fields, advertType and the
 * inherited trackers to the download side.
 */
package com.calsator.libs.bean;

import java.util.List;

/**
 * One ad for the splash, banner, feed, interstitial and app-recommend views.
 */
public class FlashBean extends AdBean {
    public int advertType;
    /** 5 three pictures, 7 small picture, 8 video, any other a big picture. */
    public int creativeType;
    public int showDuration;
    public int uiType;
    public String title, description, logo, iconUrl, imgUrl;
    public List<String> imgUrlList;
    /** Landing page; downUrl is set for download ads and gives their download info. */
    public String ldp, downUrl, deepLink;
    public String videoUrl, videoConverUrl;
    public int videoDuration;
    /** The app of a download ad, filled in from its download info. */
    public String apkUrl, packageName, appName;

    public static List<FlashBean> parseJson(String json) {
        return parseList(json, FlashBean.class);
    }

    public int getUiType() {
        return uiType;
    }

    /**
     * Reads apkUrl, packageName and appName as they stand, so for a download ad call it after
     * AdDownloadHelper.mergeDownloadInfo; before that they may be null.
     */
    public AdvertModel toAdvertModel() {
        return new AdvertModel(apkUrl, packageName, appName, advertType, trackers);
    }
}
