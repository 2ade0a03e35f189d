/*
 * Keeps one local record per order in private shared preferences, each stored under its order id
 * as a small JSON object of time, money and state. insert writes a new entry. updateStatus reads
 * the entry back through find and rewrites it with only the state changed. removeOrder drops the
 * entry. Every call reaches the preference file through SdkContext's app context, so that context
 * must be set before any of them.
 */
package cn.m4399.recharge.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.recharge.core.SdkContext;
import cn.m4399.recharge.model.OrderRecord;

import org.json.JSONException;
import org.json.JSONObject;

/** The local records of the orders placed, one JSON entry per order id. */
public class OrderStore {
    private static final OrderStore instance = new OrderStore();

    public static OrderStore getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        return SdkContext.getAppContext().getSharedPreferences("m4399_rec_orders", Context.MODE_PRIVATE);
    }

    public void insert(OrderRecord r) {
        write(r.getOrderId(), r.getTime(), r.getMoney(), r.getPayState().getCode());
    }

    private OrderRecord find(String orderId) {
        try {
            // An id with no entry gives the default value, which JSONObject cannot parse, so find
            // returns null and updateStatus writes nothing.
            JSONObject j = new JSONObject(prefs().getString(orderId, ""));
            return new OrderRecord(orderId, j.getString("time"), j.getString("money"), j.getInt("state"));
        } catch (JSONException e) {
            return null;
        }
    }

    public void updateStatus(String orderId, int state) {
        OrderRecord r = find(orderId);
        if (r != null) {
            write(orderId, r.getTime(), r.getMoney(), state);
        }
    }

    public void removeOrder(String orderId) {
        prefs().edit().remove(orderId).apply();
    }

    private void write(String orderId, String time, String money, int state) {
        try {
            String json = new JSONObject().put("time", time).put("money", money).put("state", state).toString();
            prefs().edit().putString(orderId, json).apply();
        } catch (JSONException e) {
            // Plain strings and an int always go in.
        }
    }
}
