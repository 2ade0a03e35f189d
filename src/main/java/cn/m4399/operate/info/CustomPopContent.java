/*
 * Reads title, content and url once from a JSON object. org.json's optString gives an empty string
 * for a missing key, so these fields are never null.
 */
package cn.m4399.operate.info;

import org.json.JSONObject;

/** A message of the game's operators that the floating ball pops: title, text and the page it links. */
public class CustomPopContent {
    private final String title;
    private final String content;
    private final String url;

    public CustomPopContent(JSONObject json) {
        title = json.optString("title");
        content = json.optString("content");
        url = json.optString("url");
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }
}
