/* Stand-in for the HPay SMS-billing SDK's result callback. */
package com.arcsoft.hpay100;

public interface HPaySdkCallback {
    void payResult(HPaySdkResult result);
}
