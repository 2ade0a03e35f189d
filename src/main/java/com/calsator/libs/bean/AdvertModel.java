/*
 * Plain serializable holder of one offered app. The constructor stores each argument as given,
 * including the caller's trackers list, and every field stays public and mutable.
 */
package com.calsator.libs.bean;

import java.io.Serializable;
import java.util.List;

/**
 * The app an ad offers: where its APK is, its package and name, and the ad's type and tracking
 * URLs for the download and install events.
 */
public class AdvertModel implements Serializable {
    public String url;
    public String appPackageName;
    public String appName;
    public int advertType;
    public List<String> trackers;

    public AdvertModel(String url, String appPackageName, String appName, int advertType, List<String> trackers) {
        this.url = url;
        this.appPackageName = appPackageName;
        this.appName = appName;
        this.advertType = advertType;
        this.trackers = trackers;
    }
}
