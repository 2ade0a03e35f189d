/*
 * Only logs the event name and its data through Logger at info level; nothing is sent or stored.
 */
package cn.m4399.operate.support;

import org.json.JSONObject;

import cn.m4399.recharge.utils.common.Logger;

/**
 * The SDKs' diagnostic events (failed requests, pages loaded, pay steps), written to the log.
 */
public class EventReporter {

    public static void report(String event, JSONObject data) {
        Logger.info("event %s: %s", event, data);
    }
}
