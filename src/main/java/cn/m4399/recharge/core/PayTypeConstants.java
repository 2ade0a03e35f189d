/*
 * Mutable static pay-type values shared across the recharge core. ChannelManager compares channel
 * ids against defaultPayId.
 */
package cn.m4399.recharge.core;

import java.util.HashSet;
import java.util.Set;

public class PayTypeConstants {
    /** The plain SMS pay type. */
    public static int SMS = 68;
    /** Pay types never offered. */
    public static Set<Integer> excludedPayIds = new HashSet<Integer>();
    /** The pay type the page opens on; -1 none. */
    public static int defaultPayId = -1;
}
