/*
 * Stand-in for the HPay SMS-billing SDK (a billing service that can't be had here). It sends no
 * SMS and bills nothing: a started payment answers "cancelled" (3) unless a test's own call to
 * answerWith(..) sets another status.
 */
package com.arcsoft.hpay100;

import android.app.Activity;
import android.content.Context;

public class HPaySdkAPI {
    private static int status = 3;

    /** For tests: the status the next payments answer (1 paid, 2 failed, 3 cancelled). */
    public static void answerWith(int payStatus) {
        status = payStatus;
    }

    public static void setLogDebug(boolean debug) {
    }

    public static void initHPaySdk(Context context, String merId, String appId, String cpName, String channelId,
                                   String servicePhone) {
    }

    public static void setUserInfo(String uid, String phone, String extra) {
    }

    public static void startHPaySdk(Activity activity, int codeType, String orderId, String payId, int priceCents,
                                    String payName, final HPaySdkCallback callback) {
        final HPaySdkResult result = new HPaySdkResult(status);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.payResult(result);
            }
        });
    }
}
