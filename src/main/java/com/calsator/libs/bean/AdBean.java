/*
 * Base data of an ad: the tracking URL list, plus the view size and the down and up touch points
 * recorded from MotionEvents. A Gson helper turns a server reply into a list of any ad type. The
 * class is Serializable, so the whole record can be stored or passed on.
 */
package com.calsator.libs.bean;

import android.view.MotionEvent;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What every ad carries: its tracking URLs and the size and touch coordinates that fill their
 * macros.
 */
public class AdBean implements Serializable {
    /** Tracking URLs; the macro __EVENT__ names the event being reported. */
    public List<String> trackers;
    public int view_width, view_height;
    public float window_down_x, window_down_y, window_up_x, window_up_y;
    public float view_down_x, view_down_y, view_up_x, view_up_y;

    /**
     * isDown picks which set of points to fill: getX and getY are relative to the touched view,
     * getRawX and getRawY to the screen.
     */
    public void setCoordinateXY(MotionEvent ev, boolean isDown) {
        if (isDown) {
            view_down_x = ev.getX();
            view_down_y = ev.getY();
            window_down_x = ev.getRawX();
            window_down_y = ev.getRawY();
        } else {
            view_up_x = ev.getX();
            view_up_y = ev.getY();
            window_up_x = ev.getRawX();
            window_up_y = ev.getRawY();
        }
    }

    /** Reads {"code":0,"data":[ads]}; null for another code or a body that is no such object. */
    static <T> List<T> parseList(String json, Class<T> type) {
        try {
            JsonObject root = new JsonParser().parse(json).getAsJsonObject();
            // A missing code field throws NullPointerException, and a data field that is not an
            // array throws ClassCastException; both end as null through the catch.
            if (root.get("code").getAsInt() != 0 || !root.has("data")) {
                return null;
            }
            List<T> list = new ArrayList<>();
            Gson gson = new Gson();
            // Gson decodes each element into the given type; {"code":0,"data":[]} gives an empty
            // list, not null.
            for (JsonElement ad : root.getAsJsonArray("data")) {
                list.add(gson.fromJson(ad, type));
            }
            return list;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
