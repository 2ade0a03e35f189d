/*
 * Carries out an ad's click action by turning a FlashBean into an Intent. openDeepLink tries the
 * ad's deep link and tells the caller whether it was handled. launch then either hands a download
 * ad to the service class the caller supplies, or opens the landing page in WebAdActivity.
 * playVideo opens the full-screen player. Activity starts from launch and playVideo go through
 * start, which adds the new-task flag only when the context is not an Activity.
 */
package com.calsator.libs.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.download.AdDownloadHelper;
import com.calsator.libs.report.FlashReportEvent;
import com.calsator.libs.ui.activity.AdMediaVideoActivity;
import com.calsator.libs.ui.activity.WebAdActivity;

/**
 * Runs an ad's action: its deep link, its download service or its landing page.
 */
public class AdLauncher {

    /** True when there is no deep link, or when an app opened it. */
    public static boolean openDeepLink(Context context, String deepLink) {
        if (StringUtils.isEmpty(deepLink)) {
            return true;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
        // The flag lets a non-Activity context, such as an application or service, start the link;
        // without it startActivity would fail from such a context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A null result means no installed app handles the URI. Returning false without starting
        // anything lets the caller choose another action instead of hitting
        // ActivityNotFoundException.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        context.startActivity(intent);
        return true;
    }

    /** A download ad goes to the service; an ad without deep link opens its landing page. */
    public static void launch(Context context, FlashBean bean, FlashReportEvent event, Class<?> serviceClass) {
        // Download ads are checked first, so their deep link and landing page are ignored here. A
        // non-download ad that has a deep link gets no action from this method, and neither does
        // one with no deep link and no ldp.
        if (AdDownloadHelper.isDownloadAd(bean)) {
            startDownload(context, bean, event, serviceClass);
        } else if (StringUtils.isEmpty(bean.deepLink) && !StringUtils.isEmpty(bean.ldp)) {
            Intent intent = new Intent(context, WebAdActivity.class);
            intent.putExtra(WebAdActivity.WEB_URL, bean.ldp);
            intent.putExtra(WebAdActivity.WEB_BEAN, bean.toAdvertModel());
            start(context, intent);
        }
    }

    /**
     * The service receives the bean and the event under the literal keys "bean" and "event".
     * serviceClass comes from the caller, so the service's reading code must use the same keys.
     */
    public static void startDownload(Context context, FlashBean bean, FlashReportEvent event, Class<?> serviceClass) {
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra("bean", bean);
        intent.putExtra("event", event);
        context.startService(intent);
    }

    public static void playVideo(Context context, FlashBean bean, FlashReportEvent event) {
        Intent intent = new Intent(context, AdMediaVideoActivity.class);
        intent.putExtra(AdMediaVideoActivity.EXTRA_BEAN, bean);
        intent.putExtra(AdMediaVideoActivity.EXTRA_EVENT, event);
        start(context, intent);
    }

    /**
     * Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK throws, so
     * the flag is added only in that case; an Activity context keeps the new screen in its own
     * task.
     */
    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
