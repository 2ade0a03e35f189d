/*
 * Stand-in for the 4399 ad union SDK's rewarded video (an ad service, not rebuilt): after init the ad loads
 * on the next main-loop turn and is ready; show() plays it through at once (shown, completed, closed) and
 * it must load again before the next show. Without init it fails to load.
 */
package com.mob4399.adunion;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.mob4399.adunion.listener.OnAuVideoAdListener;

public class AdUnionVideo {
    private final OnAuVideoAdListener listener;
    private boolean ready;

    public AdUnionVideo(Activity activity, String adUnionId, OnAuVideoAdListener listener) {
        this.listener = listener;
        load();
    }

    private void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (AdUnionSDK.mediaId == null) {
                    listener.onVideoAdFailed("ad union not initialised");
                    return;
                }
                ready = true;
                listener.onVideoAdLoaded();
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        ready = false;
        listener.onVideoAdShow();
        listener.onVideoAdComplete();
        listener.onVideoAdClosed();
        load();
    }
}
