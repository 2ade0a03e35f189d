/*
 * Holds one rewarded-video ad parsed from the server's JSON list. VideoResourceLoader later swaps
 * videoUrl and image for cached file paths, and toAdvertModel turns fileUrl, packageName and title
 * into the app handed to the download side.
 */
package com.calsator.libs.bean;

import com.calsator.libs.report.VideoReportEvent;

import java.util.List;

/**
 * One rewarded-video ad.
 */
public class VideoBean extends AdBean {
    public String title, description, icon, image, videoUrl;
    /** Seconds. */
    public String videoDuration;
    public String channel = "";
    public String buttonText, deepLink, fileUrl, landingPageUrl, packageName;
    public boolean isDownLoadType, isVideoClickable;
    /** 1 image, 2 H5 creative (HTML), 3 H5 URL. */
    public int videoEndShowType;
    public String videoEndShowValue;
    public int my_video_begin_time;
    public String my_video_end_time;
    public int my_video_play_first, my_video_play_last, my_video_type;

    public static List<VideoBean> parseJson(String json) {
        return parseList(json, VideoBean.class);
    }

    /** The app this ad offers, for the download service and the landing page. */
    public AdvertModel toAdvertModel(VideoReportEvent event) {
        // The advert type passed is always 4, and title serves as the app name.
        return new AdvertModel(fileUrl, packageName, title, 4, trackers);
    }
}
