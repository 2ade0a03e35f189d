package com.calsator.libs.report;

import com.calsator.libs.bean.AdvertModel;

/**
 * Reports what happens to an ad's app outside the ad views.
 */
public class AdReporter {
    /** The advertised app was already on the device and was opened. */
    public static void reportAppLaunch(AdvertModel model) {
        // Passes no bean, so fill returns the URL unchanged and no macro other than __EVENT__ is
        // filled.
        AdTracker.send(model.trackers, "app_open", null);
    }
}
