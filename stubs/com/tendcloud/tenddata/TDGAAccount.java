/*
 * Stand-in for the TalkingData game-analytics account: it logs the account data the app reports.
 */
package com.tendcloud.tenddata;

import android.util.Log;

public class TDGAAccount {
    private static final String TAG = "TDGAAccount";
    private final String accountId;

    private TDGAAccount(String accountId) {
        this.accountId = accountId;
    }

    public static TDGAAccount setAccount(String accountId) {
        Log.d(TAG, "account " + accountId);
        return new TDGAAccount(accountId);
    }

    public void setAccountName(String name) {
        Log.d(TAG, accountId + " name " + name);
    }

    public void setLevel(int level) {
        Log.d(TAG, accountId + " level " + level);
    }
}
