/*
 * Stand-in for the 4399 ad union SDK (an ad service, not rebuilt): init keeps the media id and succeeds.
 */
package com.mob4399.adunion;

import android.app.Activity;

import com.mob4399.adunion.listener.OnAuInitListener;

public class AdUnionSDK {
    static String mediaId;

    public static void init(Activity activity, String mediaId, OnAuInitListener listener) {
        AdUnionSDK.mediaId = mediaId;
        listener.onSucceed();
    }
}
