/*
 * reportPaid stores the pay type through SdkState, which keeps it in shared preferences.
 * reportPayment increments an in-memory count that starts again with each process and is only
 * logged.
 */
package cn.m4399.recharge.core;

import cn.m4399.recharge.utils.common.Logger;

/** Counts the payments of this run and keeps the pay type last paid with. */
public class PayStatistics {
    private static int payments;

    /** Told that a payment has ended; nothing in the SDK reads it. */
    public static void setPaying(boolean isPaying) {
    }

    public static void reportPaid(int payType) {
        SdkState.getInstance().setPayId(payType);
    }

    public static void reportPayment() {
        payments++;
        Logger.debug("Payments in this run: %d", payments);
    }
}
