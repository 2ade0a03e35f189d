/*
 * Adds two image-load callbacks to AdListener. On success the drawables arrive in a WeakReference,
 * so the listener must copy out whatever it keeps before the list can be collected.
 */
package com.calsator.libs.listener;

import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * An AdListener that also hears, once per feed ad, how its images loaded.
 */
public interface ExtendedAdListener extends AdListener {
    void onAdViewLoadSuccess(int type, WeakReference<List<Drawable>> drawables, int[] viewSize, List<String> okUrls, List<String> failedUrls);

    void onAdViewLoadFailed(int type, Drawable errorDrawable, int[] viewSize, List<String> failedUrls);
}
