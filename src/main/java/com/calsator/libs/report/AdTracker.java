/*
 * Turns an ad's tracking URL templates into concrete URLs and fires them as GETs whose answers are
 * ignored. send puts the event name into __EVENT__, and fill then substitutes touch coordinates,
 * view size and the current time from the AdBean. The report classes call send for each event.
 */
package com.calsator.libs.report;

import com.calsator.libs.bean.AdBean;
import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.bean.VideoBean;
import com.calsator.libs.request.HttpHelper;

import java.util.List;

/**
 * Fills an ad's URL macros (touch coordinates, view size, time) and sends its tracking pings.
 */
public class AdTracker {

    public static String replaceMacros(String url, FlashBean bean) {
        return fill(url, bean);
    }

    public static String fillUrlParams(String url, VideoBean bean) {
        return fill(url, bean);
    }

    private static String fill(String url, AdBean bean) {
        if (url == null || bean == null) {
            return url;
        }
        // Coordinates are rounded to whole numbers, e.g. 120.6 gives 121. Placeholders absent from
        // the URL are left alone, and __TS__ is milliseconds since the epoch at send time.
        return url.replace("__DOWN_X__", num(bean.view_down_x)).replace("__DOWN_Y__", num(bean.view_down_y))
                .replace("__UP_X__", num(bean.view_up_x)).replace("__UP_Y__", num(bean.view_up_y))
                .replace("__WIN_DOWN_X__", num(bean.window_down_x)).replace("__WIN_DOWN_Y__", num(bean.window_down_y))
                .replace("__WIN_UP_X__", num(bean.window_up_x)).replace("__WIN_UP_Y__", num(bean.window_up_y))
                .replace("__WIDTH__", String.valueOf(bean.view_width)).replace("__HEIGHT__", String.valueOf(bean.view_height))
                .replace("__TS__", String.valueOf(System.currentTimeMillis()));
    }

    private static String num(float value) {
        return String.valueOf(Math.round(value));
    }

    /** Sends each tracking URL for the event; nothing for a null bean or list. */
    static void send(List<String> trackers, String event, AdBean bean) {
        if (trackers == null) {
            return;
        }
        for (String url : trackers) {
            // A null callback makes HttpHelper.get discard the response.
            HttpHelper.get(fill(url.replace("__EVENT__", event), bean), null);
        }
    }
}
