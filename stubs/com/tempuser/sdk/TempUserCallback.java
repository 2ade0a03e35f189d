/*
 * Stand-in for the temporary-user SDK (com.tempuser.sdk), which hands a device a temporary community
 * user id (suid): the callback that gets the answer.
 */
package com.tempuser.sdk;

public interface TempUserCallback {
    void onSucceed(TempUserResult result);

    void onFailed(int errorCode, String errorMessage);
}
