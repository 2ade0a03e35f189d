/*
 * Callbacks a banner or feed ad makes to the host: error with code and message, ready, click and
 * close.
 */
package com.calsator.libs.listener;

/**
 * The host's listener for a banner or feed ad.
 */
public interface AdListener {
    void onAdError(int code, String msg);

    void onAdReady();

    void onAdClick();

    void onAdClose();
}
