/*
 * Holds a picture's name and URL read from a non-null JSON object, and missing keys become empty
 * strings.
 */
package cn.m4399.operate.info;

import org.json.JSONObject;

public class PictureItem {
    private String name;
    private String pictureUrl;

    public PictureItem(JSONObject json) {
        this.name = json.optString("name");
        this.pictureUrl = json.optString("picture_url");
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getName() {
        return name;
    }
}
