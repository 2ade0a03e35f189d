/*
 * Turns a JSON array of topic objects into TopicItem values holding an id, title, URL and red-dot
 * flag; only the red-dot flag can change after parsing.
 */
package cn.m4399.operate.info;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicItem {

    private int id;
    private String title;
    private String url;
    private boolean redDot;

    private TopicItem(JSONObject json) {
        // The keys map as subject to title and tid to id, plus url and reddot; a missing key gives
        // an empty string, 0 or false.
        this.title = json.optString("subject");
        this.id = json.optInt("tid");
        this.url = json.optString("url");
        this.redDot = json.optBoolean("reddot");
    }

    public static List<TopicItem> parseList(JSONArray ary) {
        List<TopicItem> topicList = new ArrayList<TopicItem>();
        // A null or empty array gives an empty list, never null.
        if (ary != null && ary.length() > 0) {
            for (int i = 0; i < ary.length(); i++) {
                topicList.add(new TopicItem(ary.optJSONObject(i)));
            }
        }
        return topicList;
    }

    public boolean isRedDot() {
        return redDot;
    }

    public void setRedDot(boolean redDot) {
        this.redDot = redDot;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
