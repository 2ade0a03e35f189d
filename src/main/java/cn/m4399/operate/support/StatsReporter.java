/*
 * Only logs the numeric event id at info level; no count is kept and nothing is sent.
 */
package cn.m4399.operate.support;

import cn.m4399.recharge.utils.common.Logger;

/**
 * Usage statistics of the user centre and the floating ball (numbered events), written to the log.
 */
public class StatsReporter {

    public static void report(int event) {
        Logger.info("stat event %d", event);
    }
}
