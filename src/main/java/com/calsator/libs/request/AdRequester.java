/*
 * Builds the ad server's GET query for each ad kind and sends it through HttpHelper, whose
 * callback answers on the main thread. Every query carries kind and slot, and some kinds add a
 * user agent, a key, a user id or a width and height. One shared instance serves all ad views.
 */
package com.calsator.libs.request;

import android.net.Uri;

/**
 * Asks the ad server for ads; the body ({"code":0,"data":[ads]}) goes to the callback.
 */
public class AdRequester {
    private static final String AD_URL = "https://ad.calsator.example/ads/get";
    private static AdRequester instance;

    public static synchronized AdRequester getInstance() {
        if (instance == null) {
            instance = new AdRequester();
        }
        return instance;
    }

    /** Splash ad. */
    public void request(String positionId, String ua, AdRequestCallback callback) {
        send(query("splash", positionId).appendQueryParameter("ua", ua), callback);
    }

    /** App-recommend ad. */
    public void requestAd(String adslotId, String filed, AdRequestCallback callback) {
        send(query("apply", adslotId).appendQueryParameter("filed", filed), callback);
    }

    /** Feed ad of the given size (0 for any). */
    public void requestMediaAd(String pkg, String key, int advWidth, int advHeight, AdRequestCallback callback) {
        send(size(query("media", pkg).appendQueryParameter("key", key), advWidth, advHeight), callback);
    }

    /** Interstitial ad for a screen of the given size (0 if unknown). */
    public void requestDialogAdvert(String posId, String userId, int screenWidth, int screenHeight, AdRequestCallback callback) {
        send(size(query("dialog", posId).appendQueryParameter("user", userId), screenWidth, screenHeight), callback);
    }

    /** Rewarded video ad. */
    public void requestVideoAd(String advertId, String advertKey, AdRequestCallback callback) {
        send(query("video", advertId).appendQueryParameter("key", advertKey), callback);
    }

    private static Uri.Builder query(String kind, String slot) {
        // appendQueryParameter encodes each value, so an id containing spaces or & stays a single
        // parameter.
        return Uri.parse(AD_URL).buildUpon().appendQueryParameter("kind", kind).appendQueryParameter("slot", slot);
    }

    private static Uri.Builder size(Uri.Builder query, int width, int height) {
        // Sizes go out as decimal text, so 0 is sent as w=0 and h=0, which the comments above read
        // as any or unknown.
        return query.appendQueryParameter("w", String.valueOf(width)).appendQueryParameter("h", String.valueOf(height));
    }

    private static void send(Uri.Builder query, AdRequestCallback callback) {
        // Nothing is sent on the calling thread; get queues the request on the pool.
        HttpHelper.get(query.build().toString(), callback);
    }
}
