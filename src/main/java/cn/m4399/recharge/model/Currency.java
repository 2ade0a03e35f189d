/*
 * Reads a currency's rate and name from JSON, falling back to rate 1 and an empty name when the
 * object or a key is missing.
 */
package cn.m4399.recharge.model;

import org.json.JSONObject;

/** The game's currency: how many units one yuan buys, and its name. */
public class Currency {
    private final int rate;
    private final String name;

    public Currency(JSONObject json) {
        rate = json == null ? 1 : json.optInt("rate", 1);
        name = json == null ? "" : json.optString("name", "");
    }

    public int getRate() {
        return rate;
    }

    public String getName() {
        return name;
    }
}
