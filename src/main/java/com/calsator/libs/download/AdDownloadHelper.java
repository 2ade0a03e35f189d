/*
 * Decides whether a FlashBean is a download ad and finds the APK URL, package name and app name
 * for it, either from the ad itself or by fetching JSON from its downUrl. mergeDownloadInfo then
 * writes the answer back into the bean so that toAdvertModel can use it. FlashService chains the
 * steps: request, merge, then hand off.
 */
package com.calsator.libs.download;

import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.request.AdRequestCallback;
import com.calsator.libs.request.HttpHelper;
import com.calsator.libs.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Download ads: the ones whose action is an app download, and their download info.
 */
public class AdDownloadHelper {

    public interface DownloadCallback {
        /** The APK's URL, the app's package name and its name. */
        void onSuccess(String apkUrl, String packageName, String appName);

        void onFail();
    }

    public static boolean isDownloadAd(FlashBean bean) {
        // Either a non-empty downUrl or a landing page ending in .apk counts; e.g. an ldp ending
        // in "/game.apk" with no downUrl is a download ad, while a null bean is not.
        return bean != null && (!StringUtils.isEmpty(bean.downUrl) || (bean.ldp != null && bean.ldp.endsWith(".apk")));
    }

    /** Fetches {"url","pkg","name"} from the ad's downUrl; an APK landing page is its own URL. */
    public static void requestDownloadInfo(final FlashBean bean, final DownloadCallback callback) {
        // Without downUrl, the landing page itself is taken as the APK URL, and the answer comes
        // synchronously on the caller's thread with the bean's own package and app name.
        if (StringUtils.isEmpty(bean.downUrl)) {
            callback.onSuccess(bean.ldp, bean.packageName, bean.appName);
            return;
        }
        HttpHelper.get(bean.downUrl, new AdRequestCallback() {
            @Override
            public void onSuccess(int what, String body) {
                try {
                    JSONObject info = new JSONObject(body);
                    // url is required, so a body without it fails through JSONException; pkg and
                    // name fall back to the bean's values.
                    callback.onSuccess(info.getString("url"), info.optString("pkg", bean.packageName), info.optString("name", bean.appName));
                } catch (JSONException e) {
                    callback.onFail();
                }
            }

            @Override
            public void onError(int what, int code, String msg) {
                callback.onFail();
            }
        });
    }

    public static FlashBean mergeDownloadInfo(FlashBean bean, String apkUrl, String packageName, String appName) {
        bean.apkUrl = apkUrl;
        bean.packageName = packageName;
        bean.appName = appName;
        return bean;
    }
}
