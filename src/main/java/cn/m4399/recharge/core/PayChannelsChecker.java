/*
 * Walks the keys and stops at the first value that is not JSON null. An empty object gives false,
 * and a null argument throws NullPointerException.
 */
package cn.m4399.recharge.core;

import java.util.Iterator;

import org.json.JSONObject;

/** The pay config is usable when at least one pay type in it is set. */
public class PayChannelsChecker {
    public boolean check(JSONObject payChannels) {
        Iterator<String> ids = payChannels.keys();
        while (ids.hasNext()) {
            if (!payChannels.isNull(ids.next())) {
                return true;
            }
        }
        return false;
    }
}
