/*
 * Adds detail and download addresses to the picture fields of PictureItem, read from a
 * recommendation JSON object; parse builds a capped list of games.
 */
package cn.m4399.operate.info;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A game recommended on the user centre's home page. */
public class Game extends PictureItem {
    private final String detailUrl;
    private final String downloadUrl;

    public Game(JSONObject json) {
        super(json);
        detailUrl = json.optString("detail_url");
        downloadUrl = json.optString("download_url");
    }

    /** At most max games of the array (none for null). */
    public static List<Game> parse(JSONArray array, int max) {
        List<Game> games = new ArrayList<Game>();
        // The loop ends at the array's end or at max games, whichever comes first. Five entries
        // with max 3 give the first three; a null array or a max of 0 gives an empty list.
        for (int i = 0; array != null && i < array.length() && games.size() < max; i++) {
            games.add(new Game(array.optJSONObject(i)));
        }
        return games;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getImageUrl() {
        return getPictureUrl();
    }
}
