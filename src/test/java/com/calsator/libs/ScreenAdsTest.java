/*
 * End-to-end tests of the full-screen and page ads: feed video page, interstitial, rewarded video,
 * web landing page, app-ad row and download service. The SDK only records the activities and
 * services it starts, so each test builds them from those Intents itself, via nextStartedActivity,
 * runService or buildService. It then plays the looper and waits for tracking pings and recorded
 * host callbacks. The slot string given to each call is what separates the cases of one ad kind,
 * such as "video", "video_endimage" and "video_empty". Every download flow ends in awaitInstall,
 * which expects a package-archive install Intent pointing to a non-empty file in the cache.
 */
package com.calsator.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.calsator.libs.bean.AdvertModel;
import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.event.AdvertEvent;
import com.calsator.libs.report.FlashReportEvent;
import com.calsator.libs.service.FlashService;
import com.calsator.libs.service.VideoService;
import com.calsator.libs.ui.activity.AdMediaVideoActivity;
import com.calsator.libs.ui.activity.DialogAdvertActivity;
import com.calsator.libs.ui.activity.VideoActivity;
import com.calsator.libs.ui.activity.WebAdActivity;
import com.calsator.libs.ui.dialog.DialogActivity;
import com.calsator.libs.widget.ApplyAdView;
import com.calsator.libs.widget.video.MyVideoView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

public class ScreenAdsTest extends AdSdkTest {

    @Test
    public void feedVideoPagePlaysAndHearsItsAdvertEvents() throws Exception {
        // The bean comes from a real request, so its fields are those the server sends for this
        // slot.
        FlashBean bean = fetch("media_video");
        Intent intent = new Intent(app, AdMediaVideoActivity.class)
                .putExtra(AdMediaVideoActivity.EXTRA_BEAN, bean).putExtra(AdMediaVideoActivity.EXTRA_EVENT, new FlashReportEvent(5));
        ActivityController<AdMediaVideoActivity> page = Robolectric.buildActivity(AdMediaVideoActivity.class, intent).setup();
        // 200 ms covers the 100 ms preparation delay from setUp, so playback has begun.
        play(200);
        awaitPings("video_start");
        // Posted while the page is open and built with the same 5 as the page's FlashReportEvent;
        // the page must be subscribed for the advert_4 ping to follow.
        EventBus.getDefault().post(new AdvertEvent(5, 4));
        awaitPings("advert_4");
        // 5000 ms is the whole duration set in setUp, so the video reaches its end.
        play(5000);
        awaitPings("video_complete");
        page.get().findViewById(R.id.head_back).performClick();
        // The back button must finish the page.
        assertTrue(page.get().isFinishing());
    }

    @Test
    public void interstitialShowsItsImageAndCloses() throws Exception {
        Activity host = host(new View(app));
        // The 1080 and 1920 given here reach the ad request; the last assertion looks for w=1080
        // and user=user1.
        DialogAdvertActivity.initDialog("dialog", "user1", host, 1080, 1920);
        // initDialog answers asynchronously and only records a start Intent; the test builds the
        // DialogAdvertActivity itself.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        DialogAdvertActivity dialog = Robolectric.buildActivity(DialogAdvertActivity.class, nextStartedActivity()).setup().get();
        awaitImage(dialog.findViewById(R.id.iv_flash));
        awaitPings("show");
        dialog.findViewById(R.id.iv_close).performClick();
        assertTrue(dialog.isFinishing());
        // The close click posts a DialogCallbackEvent of type 5 that the base class records.
        assertTrue(heard.contains("dialog 5"));
        assertTrue(server.requests.stream().anyMatch(r -> r.contains("user=user1") && r.contains("w=1080")));
    }

    @Test
    public void interstitialWithoutImageTellsTheHost() throws Exception {
        // Without an image no activity is started, and the host hears a dialog event of type 2
        // instead.
        DialogAdvertActivity.initDialog("dialog_noimage", "user1", host(new View(app)));
        awaitHeard("dialog 2");
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void rewardedVideoPlaysToItsEndPageAndReturnsCompleted() throws Exception {
        VideoActivity video = rewarded("video_endimage");
        assertEquals(app.getString(R.string.qys_look_detail), ((Button) video.findViewById(R.id.bn_detail)).getText().toString());
        play(200);
        awaitPings("show", "video_start");
        // Playing past the 5000 ms duration ends the video. The reward event of state 6 is checked
        // without waiting, so it must be posted during play.
        play(5000);
        assertTrue(heard.contains("reward 6"));
        // After the end, the end image is shown and then loads.
        assertEquals(View.VISIBLE, video.findViewById(R.id.iv_video_end).getVisibility());
        awaitImage(video.findViewById(R.id.iv_video_end));
        video.findViewById(R.id.bn_close).performClick();
        // Closing after the end page returns status 2, where a deep-link click returns 1.
        assertEquals(2, shadowOf(video).getResultIntent().getIntExtra(WebAdActivity.EXTRA_STATUS, 0));
        // Both pings are looked up in the server's log, so progress_50 may have been sent long
        // before this point.
        awaitPings("progress_50", "video_complete");
    }

    @Test
    public void closingARewardedVideoWhilePlayingAsksFirst() throws Exception {
        VideoActivity video = rewarded("video");
        // 1200 ms is partway into the 5000 ms video, so closing asks for confirmation first.
        play(1200);
        video.findViewById(R.id.bn_close).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs anything the positive click posted before finishing is checked.
        play(0);
        assertTrue(video.isFinishing());
        // A confirmed close reports reward state 5, where playing to the end reported 6.
        assertTrue(heard.contains("reward 5"));
        awaitPings("skip");
    }

    @Test
    public void rewardedVideoClickOpensItsDeepLinkAndReturnsClicked() throws Exception {
        // Registers an activity that answers ACTION_VIEW for the calsatorad scheme, so the ad's
        // deep link resolves to an installed app.
        ComponentName target = new ComponentName("com.example.target", "com.example.target.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("calsatorad");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(target);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(target, filter);
        VideoActivity video = rewarded("video_deeplink_clickable");
        video.findViewById(R.id.layout_desc).performClick();
        assertEquals("calsatorad", nextStartedActivity().getData().getScheme());
        assertTrue(video.isFinishing());
        // A deep-link click finishes the video with status 1 in its result Intent.
        assertEquals(1, shadowOf(video).getResultIntent().getIntExtra(WebAdActivity.EXTRA_STATUS, 0));
        awaitPings("deeplink_ok");
    }

    @Test
    public void rewardedDownloadAdCachesItsVideoThenInstallsTheApp() throws Exception {
        // Clicking detail on a download ad starts VideoService; Robolectric only records that
        // start, so the service is created and given the Intent here.
        rewarded("video_download_clickable").findViewById(R.id.bn_detail).performClick();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(VideoService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(VideoService.class, intent).create().startCommand(0, 1);
        awaitInstall();
        // A request ending in .mp4 shows the video file was fetched as well as the apk.
        assertTrue(server.requests.stream().anyMatch(r -> r.contains(".mp4")));
    }

    @Test
    public void rewardedVideoThatFailsToLoadOffersARetry() throws Exception {
        // No EXTRA_ADVERT_KEY is given; the slot's load fails and shows the retry view.
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class,
                new Intent(app, VideoActivity.class).putExtra(VideoActivity.EXTRA_ADVERT_ID, "video_empty")).setup().get();
        View retry = video.findViewById(R.id.tv_error);
        // The retry view hides on click while a new request runs, and shows again when that one
        // fails too; two requests naming the slot prove the click asked again.
        await(() -> retry.getVisibility() == View.VISIBLE);
        retry.performClick();
        assertEquals(View.GONE, retry.getVisibility());
        await(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(2, server.requests.stream().filter(r -> r.contains("video_empty")).count());
    }

    @Test
    public void landingPageOpensItsAppOrDownloadsItsApk() throws Exception {
        // The model names the app's package, and the page chooses between opening and downloading
        // by whether that package can be launched.
        AdvertModel model = new AdvertModel(null, "com.example.installed", "App", 4, Collections.<String>emptyList());
        WebAdActivity page = Robolectric.buildActivity(WebAdActivity.class, new Intent(app, WebAdActivity.class)
                .putExtra(WebAdActivity.WEB_URL, BASE + "/ads/page?ad=1").putExtra(WebAdActivity.WEB_BEAN, model)).setup().get();
        WebView web = page.findViewById(R.id.web_view);
        assertEquals(BASE + "/ads/page?ad=1", shadowOf(web).getLastLoadedUrl());
        // With the package launchable, a download from the page opens that app instead of fetching
        // the apk.
        launchable("com.example.installed");
        shadowOf(web).getDownloadListener().onDownloadStart(BASE + "/ads/file/app_1.apk", "", "", "", 0);
        assertEquals("com.example.installed", nextStartedActivity().getComponent().getPackageName());
        // A package that was never made launchable, on a second page built from the same Intent,
        // leads to a download and install.
        model.appPackageName = "com.example.ad1";
        page = Robolectric.buildActivity(WebAdActivity.class, page.getIntent()).setup().get();
        shadowOf((WebView) page.findViewById(R.id.web_view)).getDownloadListener()
                .onDownloadStart(BASE + "/ads/file/app_1.apk", "", "", "", 0);
        awaitInstall();
    }

    @Test
    public void htmlCreativePageIsLoadedAsHtmlOnly() throws Exception {
        // VALUE_TYPE_HTML makes WEB_URL be taken as markup, so nothing is loaded as a URL and the
        // text goes to loadDataWithBaseURL.
        WebAdActivity page = Robolectric.buildActivity(WebAdActivity.class, new Intent(app, WebAdActivity.class)
                .putExtra(WebAdActivity.WEB_URL, "<p>ad</p>").putExtra(WebAdActivity.EXTRA_URL_TYPE, WebAdActivity.VALUE_TYPE_HTML)).setup().get();
        WebView web = page.findViewById(R.id.web_view);
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertEquals("<p>ad</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void appAdLabelFollowsItsDownload() throws Exception {
        ApplyAdView apply = new ApplyAdView(app);
        host(apply);
        // The lambda is the view's no-ad callback, recorded as "no ad".
        apply.start("apply_download", "f", () -> heard.add("no ad"));
        await(() -> apply.findViewById(R.id.layout_main).getVisibility() == View.VISIBLE);
        assertTrue(text(apply, R.id.tv_appName).startsWith("apply ad"));
        apply.findViewById(R.id.btn_download).performClick();
        // The download button starts FlashService, which runService then creates and runs.
        runService();
        awaitInstall();
        // Once the apk is stored, the button shows the install label.
        assertEquals("安装", text(apply, R.id.btn_download));
        awaitPings("click", "advert_3", "advert_4");
        // The same view is started again on an empty slot and must call the no-ad callback.
        apply.start("apply_empty", "f", () -> heard.add("no ad"));
        awaitHeard("no ad");
    }

    @Test
    public void downloadServiceOpensARunningAppAsksWithoutNetworkElseInstalls() throws Exception {
        FlashBean bean = fetch("media_download");
        // The apk URL points to a file on the local server for the install part of this test.
        bean.apkUrl = BASE + "/ads/file/app_9.apk";
        ActivityManager.RunningAppProcessInfo running = new ActivityManager.RunningAppProcessInfo();
        running.processName = bean.packageName;
        // With a running process and a launch activity for the ad's package, the service opens
        // that app and pings app_open rather than downloading.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(running));
        launchable(bean.packageName);
        FlashService.startDownload(bean, new FlashReportEvent(5));
        runService();
        assertEquals(bean.packageName, nextStartedActivity().getComponent().getPackageName());
        awaitPings("app_open");

        // Second case: no such process and no network, so the service starts DialogActivity to
        // ask, and confirming it downloads and installs.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
        network(-1);
        FlashService.startDownload(bean, null);
        runService();
        Intent ask = nextStartedActivity();
        assertEquals(DialogActivity.class.getName(), ask.getComponent().getClassName());
        Robolectric.buildActivity(DialogActivity.class, ask).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitInstall();
    }

    private void launchable(String pkg) {
        // Registers a MAIN/LAUNCHER activity for pkg, so the package manager resolves a launch
        // activity for it.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private VideoActivity rewarded(String slot) throws Exception {
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, new Intent(app, VideoActivity.class)
                .putExtra(VideoActivity.EXTRA_ADVERT_ID, slot).putExtra(VideoActivity.EXTRA_ADVERT_KEY, "k")).setup().get();
        // layout_main turns visible once the ad has loaded, so callers start from a shown ad.
        await(() -> video.findViewById(R.id.layout_main).getVisibility() == View.VISIBLE);
        return video;
    }

    private void runService() {
        Intent intent = shadowOf(app).getNextStartedService();
        // The recorded Intent is given to FlashService whatever its component, and onCreate and
        // onStartCommand run on it.
        Robolectric.buildService(FlashService.class, intent).create().startCommand(0, 1);
    }

    private void awaitInstall() throws Exception {
        await(() -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            // Only a start with the package-archive MIME type counts; other starts stay queued in
            // front of it.
            return next != null && "application/vnd.android.package-archive".equals(next.getType());
        });
        Intent install = nextStartedActivity();
        // The install URI must come from the SDK's FileProvider authority.
        assertEquals("com.ralsara.superplayers.qys.fileprovider", install.getData().getAuthority());
        // The URI path is joined onto the cache directory, and the file there must be non-empty,
        // so the apk was written before the install started.
        assertTrue(new java.io.File(app.getCacheDir(), install.getData().getPath()).length() > 0);
    }

    @Test
    public void interstitialWithOnlyAnImageListShowsItsFirstImage() throws Exception {
        // A slot whose ad only lists images must still show an image in iv_flash.
        DialogAdvertActivity.initDialog("dialog_three", "user1", host(new View(app)));
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        DialogAdvertActivity dialog = Robolectric.buildActivity(DialogAdvertActivity.class, nextStartedActivity()).setup().get();
        awaitImage(dialog.findViewById(R.id.iv_flash));
    }

    @Test
    public void closedAdsTellTheHostOnce() throws Exception {
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class, new Intent(app, VideoActivity.class)
                .putExtra(VideoActivity.EXTRA_ADVERT_ID, "video_endimage").putExtra(VideoActivity.EXTRA_ADVERT_KEY, "k")).setup();
        await(() -> video.get().findViewById(R.id.layout_main).getVisibility() == View.VISIBLE);
        play(200);
        play(5000);
        video.get().findViewById(R.id.bn_close).performClick();
        // Closing and then destroying must report the reward exactly once, so destroy must not
        // report again after the close.
        video.pause().stop().destroy();
        assertEquals(1, heard.stream().filter("reward 5"::equals).count());

        DialogAdvertActivity.initDialog("dialog", "user1", host(new View(app)));
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        ActivityController<DialogAdvertActivity> dialog = Robolectric.buildActivity(DialogAdvertActivity.class, nextStartedActivity()).setup();
        dialog.get().findViewById(R.id.iv_close).performClick();
        // The same rule for the interstitial: one dialog event of type 5 across the close and the
        // destroy.
        dialog.pause().stop().destroy();
        assertEquals(1, heard.stream().filter("dialog 5"::equals).count());
    }

    @Test
    public void rewardedVideoReportsItsFirstReplay() throws Exception {
        VideoActivity video = rewarded("video_endimage");
        play(200);
        play(5000);
        // The video has ended before it is started again.
        assertTrue(heard.contains("reward 6"));
        ((MyVideoView) video.findViewById(R.id.video_view)).start();
        awaitPings("replay");
    }

    @Test
    public void closedLandingPageDestroysItsWebView() throws Exception {
        ActivityController<WebAdActivity> page = Robolectric.buildActivity(WebAdActivity.class, new Intent(app, WebAdActivity.class)
                .putExtra(WebAdActivity.WEB_URL, BASE + "/ads/page?ad=1")).setup();
        // Kept before closing so it can still be checked after the activity is destroyed.
        WebView web = page.get().findViewById(R.id.web_view);
        page.get().findViewById(R.id.close_btn).performClick();
        page.pause().stop().destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
    }
}
