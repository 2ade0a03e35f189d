/*
 * Turns the home page's video entries from JSON into Video objects, each keeping its play URL and
 * reusing the picture item's image as its thumbnail.
 */
package cn.m4399.operate.info;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A video of the game on the user centre's home page. */
public class Video extends PictureItem {
    private final String url;

    public Video(JSONObject json) {
        super(json);
        // optString gives an empty string, not null, when the entry has no url.
        url = json.optString("url");
    }

    /** At most max videos of the array (none for null). */
    public static List<Video> parse(JSONArray array, int max) {
        List<Video> videos = new ArrayList<Video>();
        // The loop ends at the array's end or at max videos, whichever comes first. With 5 entries
        // and max 3, entries 0 to 2 are kept; with max 0 the list stays empty.
        for (int i = 0; array != null && i < array.length() && videos.size() < max; i++) {
            videos.add(new Video(array.optJSONObject(i)));
        }
        return videos;
    }

    public String getUrl() {
        return url;
    }

    public String getImageUrl() {
        return getPictureUrl();
    }
}
