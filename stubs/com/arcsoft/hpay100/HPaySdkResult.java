/* Stand-in for the HPay SMS-billing SDK's result: status 1 paid, 2 failed, 3 cancelled. */
package com.arcsoft.hpay100;

public class HPaySdkResult {
    private final int payStatus;

    HPaySdkResult(int payStatus) {
        this.payStatus = payStatus;
    }

    public int getPayStatus() {
        return payStatus;
    }

    public String getFailedMsg() {
        return payStatus == 2 ? "failed" : "";
    }

    public boolean getQuery() {
        return false;
    }

    @Override
    public String toString() {
        return "HPaySdkResult{payStatus=" + payStatus + "}";
    }
}
