/*
 * Stand-in for the Alipay SDK's PayTask (a billing service that can't be had here). It pays
 * nothing: pay() answers "cancelled" (6001) unless a test's own call to answerWith(..) sets
 * another status.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static int status = 6001;
    private static String lastOrder;

    public PayTask(Activity activity) {
    }

    /** For tests: the status the next payments answer (9000 paid, 6001 cancelled, ...). */
    public static void answerWith(int resultStatus) {
        status = resultStatus;
    }

    /** For tests: the signed order string last given to pay(). */
    public static String lastOrder() {
        return lastOrder;
    }

    public String getVersion() {
        return "stand-in";
    }

    /**
     * Answers at once with the set status and shows no payment screen, unlike Alipay's PayTask,
     * whose pay runs the payment flow.
     */
    public String pay(String orderInfo, boolean showLoading) {
        lastOrder = orderInfo;
        return "resultStatus={" + status + "};memo={};result={" + orderInfo + "}";
    }
}
