/*
 * Holds one assist entry (name, icon and scheme) read from a JSON object, and parse returns it
 * only when its scheme passes isSchemeValid, so callers get either a checked item or null.
 */
package cn.m4399.operate.info;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * AssistItem data.
 */
public class AssistItem {
    private final String SDK_SCHEME = "sdk://";
    private final String GAMEBOX_SCHEME = "gamebox://";
    private final String HTTP_SCHEME = "http://";
    private final String HTTPS_SCHEME = "https://";
    private String name;
    private String icon;
    private String scheme;

    public AssistItem() {
    }

    /**
     * If {@code scheme} starts with <code>gamebox://</code> or <code>sdk://</code>, it must
     * contain 'action'. <p>Otherwise, it must start with <code>http://</code>.
     */
    private boolean isSchemeValid() {
        if (!TextUtils.isEmpty(scheme)) {
            if (scheme.startsWith(HTTP_SCHEME)) {
                return true;
            } else if (scheme.startsWith(GAMEBOX_SCHEME) || scheme.startsWith(SDK_SCHEME)) {
                return scheme.contains("action");
            }
        }
        return false;
    }

    public static AssistItem parse(JSONObject json) {
        AssistItem item = new AssistItem();
        if (json != null) {
            // Missing keys become empty strings, so an object without "scheme" yields an empty
            // scheme and parse returns null.
            item.name = json.optString("name", "");
            item.icon = json.optString("icon", "");
            item.scheme = json.optString("scheme", "");
            return !item.isSchemeValid() ? null : item;
        } else {
            return null;
        }
    }

    @Override
    public String toString() {
        return "AssistItem{"
                + "name='" + name
                + "', ico='" + icon
                + "', scheme='" + scheme
                + "'}";

    }
}
