/*
 * Tests the embeddable ad views (splash, banner, feed and app-ad row) hosted in activities from
 * AdSdkTest, with the test class as their callback. The splash, banner and feed helpers create a
 * view, host it, start a load and wait for its first answer, so each test begins from a shown ad.
 * Countdowns and video progress are driven with play, and clicks come from performClick, raw touch
 * events or bnBusiness coordinates. The landing-page and service Intents they start are then read
 * back from Robolectric. Other tests hide and show the host window, or detach and reattach views,
 * to check visibility callbacks and bus registration.
 */
package com.calsator.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.event.DownInstallEvent;
import com.calsator.libs.listener.ExtendedAdListener;
import com.calsator.libs.service.FlashService;
import com.calsator.libs.ui.activity.AdMediaVideoActivity;
import com.calsator.libs.ui.activity.WebAdActivity;
import com.calsator.libs.util.ScreenUtils;
import com.calsator.libs.widget.ApplyAdView;
import com.calsator.libs.widget.BannerAdView;
import com.calsator.libs.widget.MediaAdViewOwn;
import com.calsator.libs.widget.SplashAdView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class ViewAdsTest extends AdSdkTest {

    @Test
    public void splashImageAdCountsDownThenCloses() throws Exception {
        // The user-agent string given here must reach the request as ua=test-ua, checked at the
        // end.
        SplashAdView splash = splash("splash_3s", "test-ua", "success");
        awaitImage((ImageView) splash.findViewById(R.id.iv_flash));
        Button skip = splash.findViewById(R.id.tv_time);
        assertEquals(View.VISIBLE, skip.getVisibility());
        assertTrue(skip.getText().toString().startsWith("跳过"));
        awaitPings("show");
        // 3100 ms covers the three-second countdown with a margin, after which the view calls
        // onClose.
        play(3100);
        assertTrue(heard.contains("close"));
        assertTrue(server.requests.stream().anyMatch(r -> r.contains("kind=splash") && r.contains("ua=test-ua")));
    }

    @Test
    public void splashVideoAdPlaysMutedThenCloses() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records the shadow of every MediaPlayer created, so players.get(0) is the splash video's
        // player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        SplashAdView splash = splash("splash_video", "ua", "success");
        play(200);
        awaitPings("show", "video_start");
        assertTrue("muted", players.get(0).getLeftVolume() == 0f && players.get(0).getRightVolume() == 0f);
        // Checked 2300 ms of looper time into the 5000 ms video; the label must show 3s left.
        play(2100);
        assertEquals("跳过3s", ((Button) splash.findViewById(R.id.tv_time)).getText().toString());
        // A further 3000 ms passes the video's end, so the splash closes and reports completion.
        play(3000);
        assertTrue(heard.contains("close"));
        awaitPings("video_complete");
    }

    /** The README's host: a click that leaves the ad opens the game once the host's window shows again. */
    @Test
    public void splashClickedToItsLandingPageOpensTheGameWhenTheWindowShowsAgain() throws Exception {
        SplashAdView splash = new SplashAdView(app);
        host(splash);
        // This callback opens the game on error, on a click that finishes the ad, or on close.
        // After a click that left the app, it waits until the window is visible again.
        splash.load("splash_3s", "ua", new SplashAdView.Callback() {
            boolean clicked;
            public void onSuccess() { }
            public void onError(int code, String msg) { heard.add("game"); }
            public void onClick(boolean finishAd) { if (finishAd) heard.add("game"); else clicked = true; }
            public void onClose() { heard.add("game"); }
            public void onWindowVisibilityChanged() { if (clicked && splash.getWindowVisibility() == View.VISIBLE) heard.add("game"); }
        });
        awaitImage((ImageView) splash.findViewById(R.id.iv_flash));
        splash.findViewById(R.id.iv_flash).performClick();
        assertEquals(WebAdActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        // While a landing page covers the host, even 5000 ms must not open the game.
        windowShown(splash, false);
        play(5000);
        assertFalse(heard.contains("game"));
        windowShown(splash, true);
        assertTrue(heard.contains("game"));
    }

    @Test
    public void splashWithoutAdOrServerAnswerReportsError() throws Exception {
        // splash_empty yields error 20001; an empty slot on the same view then yields error 400.
        SplashAdView splash = splash("splash_empty", "ua", "error 20001");
        splash.load("", "ua", this);
        awaitHeard("error 400");
    }

    @Test
    public void bannerShowsClosesAndOpensItsLandingPage() throws Exception {
        BannerAdView banner = banner("banner", false);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.findViewById(R.id.iv_close).performClick();
        assertTrue(heard.contains("close"));
        long now = SystemClock.uptimeMillis();
        // A down and an up at (200, 30), 80 ms apart, make a tap; the landing URL must carry
        // dx=200&dy=30 and no "__" text left in it.
        banner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 30, 0));
        banner.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, 200, 30, 0));
        // Runs the click work posted by the touch before the started activity is read.
        play(0);
        Intent page = nextStartedActivity();
        assertEquals(WebAdActivity.class.getName(), page.getComponent().getClassName());
        String url = page.getStringExtra(WebAdActivity.WEB_URL);
        assertTrue(url, url.contains("/ads/page?") && url.contains("dx=200&dy=30") && !url.contains("__"));
        awaitPings("click");
    }

    @Test
    public void bannerDownloadAdFetchesDownloadInfoThenStartsTheService() throws Exception {
        // true hides the close button; the click goes straight to the banner image.
        BannerAdView banner = banner("banner_download", true);
        banner.findViewById(R.id.iv_banner).performClick();
        await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(FlashService.class.getName(), service.getComponent().getClassName());
        // The service receives the download bean under the "bean" extra, with an apk URL and a
        // package name filled in.
        FlashBean bean = (FlashBean) service.getSerializableExtra("bean");
        assertTrue(bean.apkUrl.endsWith(".apk"));
        assertTrue(bean.packageName.startsWith("com.example.ad"));
    }

    @Test
    public void bannerWithoutImageReportsNoData() throws Exception {
        BannerAdView banner = new BannerAdView(app);
        host(banner);
        banner.showAd(null, false, this);
        // Checked without waiting, so a null bean must be reported during showAd itself.
        assertTrue(heard.contains("error 20001"));
    }

    @Test
    public void feedAdTakesTheLayoutOfItsCreative() throws Exception {
        MediaAdViewOwn small = feed("media_small");
        assertNotNull(small.findViewById(R.id.iv_pic));
        awaitImage((ImageView) small.findViewById(R.id.iv_pic));
        MediaAdViewOwn big = feed("media_big");
        // The big-picture layout stretches its image with FIT_XY.
        assertEquals(ImageView.ScaleType.FIT_XY, ((ImageView) big.findViewById(R.id.iv_pic)).getScaleType());
        MediaAdViewOwn three = feed("media_three");
        awaitImage((ImageView) three.findViewById(R.id.iv_pic3));
        MediaAdViewOwn video = feed("media_video");
        assertEquals("00:05", text(video, R.id.tv_time));
        awaitPings("show");
    }

    @Test
    public void feedClickOpensTheVideoPageOrTheLandingPage() throws Exception {
        MediaAdViewOwn video = feed("media_video");
        // The first two coordinates reach the landing URL as dx and dy; for a video creative the
        // click opens AdMediaVideoActivity instead.
        video.bnBusiness(10, 20, 11, 21);
        assertEquals(AdMediaVideoActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        MediaAdViewOwn big = feed("media_big");
        big.bnBusiness(10, 20, 11, 21);
        String url = nextStartedActivity().getStringExtra(WebAdActivity.WEB_URL);
        assertTrue(url, url.contains("dx=10&dy=20"));
        big.findViewById(R.id.iv_close).performClick();
        assertTrue(heard.contains("close"));
        awaitPings("click");
    }

    @Test
    public void feedDeepLinkThatNoAppOpensIsReportedAsFailed() throws Exception {
        MediaAdViewOwn view = feed("media_deeplink");
        view.bnBusiness(1, 1, 1, 1);
        // Nothing resolves the deep link, so no activity may be started and the failure is pinged.
        assertFalse(shadowOf(app).getNextStartedActivity() != null);
        awaitPings("deeplink_fail");
    }

    /** The system hides or shows the host's window, as when a landing page covers it and the user comes back. */
    private void windowShown(View view, boolean shown) {
        // Calls ViewRootImpl's dispatchAppVisibility through reflection, as the system does when
        // the app's window is hidden or shown.
        ReflectionHelpers.callInstanceMethod(view.getViewRootImpl(), "dispatchAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, shown));
        // Lets the visibility change reach the views and their callbacks.
        play(100);
    }

    /** A splash view hosted as an app would, once its callback heard the answer. */
    private SplashAdView splash(String slot, String ua, String answer) throws Exception {
        SplashAdView splash = new SplashAdView(app);
        host(splash);
        splash.load(slot, ua, this);
        // Returns only after the callback recorded answer, e.g. "success" or "error 20001".
        awaitHeard(answer);
        return splash;
    }

    private BannerAdView banner(String slot, boolean hideClose) throws Exception {
        BannerAdView banner = new BannerAdView(app);
        host(banner);
        banner.showAd(fetch(slot), hideClose, this);
        awaitHeard("ready");
        return banner;
    }

    private MediaAdViewOwn feed(String slot) throws Exception {
        // Cleared so awaitHeard("ready") is not satisfied by a view built earlier in the same
        // test.
        heard.clear();
        MediaAdViewOwn view = new MediaAdViewOwn(app);
        host(view);
        view.start(slot, "key", this);
        awaitHeard("ready");
        return view;
    }

    @Test
    public void splashLoadedAgainAfterItsCountdownCountsDownAgain() throws Exception {
        SplashAdView splash = splash("splash_3s", "ua", "success");
        play(3100);
        assertTrue(heard.contains("close"));
        // Cleared so the second "close" can only come from the second countdown.
        heard.clear();
        splash.load("splash_3s", "ua", this);
        awaitHeard("success");
        play(3100);
        assertTrue(heard.contains("close"));
    }

    @Test
    public void feedImageGroupLeavesTheAdsListWholeAndReportsItsDrawables() throws Exception {
        FlashBean bean = fetch("media_three");
        MediaAdViewOwn first = new MediaAdViewOwn(app);
        host(first);
        // The image group is handed to ExtendedAdListener.
        first.showAd(bean, images);
        // "loaded" is only recorded when the WeakReference still returns a non-empty list, so the
        // drawables must stay reachable after this collection.
        System.gc();
        awaitHeard("loaded");
        // The bean's three image URLs must still be there after showAd, so a second view can use
        // the same bean.
        assertEquals(3, bean.imgUrlList.size());
        heard.clear();
        MediaAdViewOwn again = new MediaAdViewOwn(app);
        host(again);
        again.showAd(bean, images);
        awaitHeard("loaded");
    }

    @Test
    public void feedBigPictureWithoutImageReportsItsImageFailed() throws Exception {
        FlashBean bean = fetch("media_big");
        // With no image URL, the big-picture layout must report onAdViewLoadFailed.
        bean.imgUrl = null;
        MediaAdViewOwn view = new MediaAdViewOwn(app);
        host(view);
        view.showAd(bean, images);
        awaitHeard("failed");
    }

    @Test
    public void feedHeightOfAPassedAdComesFromItsImage() throws Exception {
        FlashBean bean = fetch("media_big");
        MediaAdViewOwn view = new MediaAdViewOwn(app);
        // Works on a view that is neither hosted nor loaded; the height becomes 55 dp in pixels
        // plus 320.
        view.getAdHeight(bean);
        await(() -> view.getViewHeight() == ScreenUtils.dpToPx(55) + 320);
    }

    @Test
    public void adViewsHearTheBusOnlyWhileAttached() throws Exception {
        ApplyAdView apply = new ApplyAdView(app);
        // Each view must be unregistered until attached, and still registered after a detach and
        // reattach; EventBus refuses a second registration, so detach must unregister.
        for (View view : new View[]{new BannerAdView(app), new MediaAdViewOwn(app), new SplashAdView(app), apply}) {
            assertFalse(EventBus.getDefault().isRegistered(view));
            host(view);
            reattach(view);
            assertTrue(EventBus.getDefault().isRegistered(view));
        }
        // Posted with no download started; the attached app-ad row must switch its button to the
        // install label.
        EventBus.getDefault().post(new DownInstallEvent(6, DownInstallEvent.DOWNLOADED, 100));
        assertEquals("安装", text(apply, R.id.btn_download));
    }

    /** Takes the view out of its attached parent and puts it back, as a list or a new layout does. */
    private void reattach(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        // Removing and adding back runs the detach and attach callbacks once each.
        parent.removeView(view);
        parent.addView(view);
    }

    /** Hears the feed's callbacks and its one summary of the image loads: with or without drawables, or "failed". */
    private final ExtendedAdListener images = new ExtendedAdListener() {
        public void onAdViewLoadSuccess(int type, WeakReference<List<Drawable>> drawables, int[] viewSize, List<String> okUrls, List<String> failedUrls) {
            // A cleared reference or an empty list is recorded as "loaded none", so it never
            // satisfies awaitHeard("loaded").
            heard.add(drawables.get() == null || drawables.get().isEmpty() ? "loaded none" : "loaded");
        }
        public void onAdViewLoadFailed(int type, Drawable errorDrawable, int[] viewSize, List<String> failedUrls) { heard.add("failed"); }
        // The plain AdListener callbacks go to the base class, so they are recorded the same way
        // as for other views.
        public void onAdError(int code, String msg) { ViewAdsTest.this.onAdError(code, msg); }
        public void onAdReady() { ViewAdsTest.this.onAdReady(); }
        public void onAdClick() { ViewAdsTest.this.onAdClick(); }
        public void onAdClose() { ViewAdsTest.this.onAdClose(); }
    };
}
