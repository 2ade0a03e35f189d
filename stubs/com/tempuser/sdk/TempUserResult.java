/*
 * Stand-in for the temporary-user SDK (com.tempuser.sdk): its answer, the suid or why the device is blocked.
 */
package com.tempuser.sdk;

public class TempUserResult {
    private final String suid;
    private final String blockReason;

    public TempUserResult(String suid, String blockReason) {
        this.suid = suid;
        this.blockReason = blockReason;
    }

    public String getSuid() {
        return suid;
    }

    public String getBlockReason() {
        return blockReason;
    }

    @Override
    public String toString() {
        return "TempUserResult{suid='" + suid + "', blockReason='" + blockReason + "'}";
    }
}
