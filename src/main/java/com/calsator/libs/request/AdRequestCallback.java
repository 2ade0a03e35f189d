/*
 * HttpHelper calls onSuccess only for HTTP 200; what and code both carry the status, which is -1
 * on an I/O failure.
 */
package com.calsator.libs.request;

/**
 * Answer of a request, on the main thread.
 */
public interface AdRequestCallback {
    void onSuccess(int what, String body);

    void onError(int what, int code, String msg);
}
