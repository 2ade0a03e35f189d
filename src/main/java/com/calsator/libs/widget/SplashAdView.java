/*
 * A splash-ad view that requests one ad, shows it as an image or a video, counts down to an
 * automatic close, and reports impressions, clicks and video events. A call to load sends the
 * request, and the reply comes back through onSuccess or onError; onSuccess checks the first item
 * and goes to showImage or showVideo. Image ads close through SkipTimer, and video ads close
 * through videoListener's progress and completion callbacks. A click-through sets skipped, which
 * stops the timer's end, video completion and the progress cutoff from also reporting a close. The
 * host must forward onPause, onResume and onDestroy, while the event bus subscription follows
 * window attach and detach.
 */
package com.calsator.libs.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.calsator.libs.R;
import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.config.ErrorCode;
import com.calsator.libs.download.AdDownloadHelper;
import com.calsator.libs.util.AdLauncher;
import com.calsator.libs.util.ErrorFactory;
import com.calsator.libs.util.Logger;
import com.calsator.libs.util.ScreenUtils;
import com.calsator.libs.util.StringUtils;
import com.calsator.libs.event.AdvertEvent;
import com.calsator.libs.report.FlashReportEvent;
import com.calsator.libs.report.AdTracker;
import com.calsator.libs.request.AdRequestCallback;
import com.calsator.libs.request.AdRequester;
import com.calsator.libs.service.FlashService;
import com.calsator.libs.widget.video.MyVideoView;
import com.calsator.libs.widget.video.VideoListener;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 闪屏广告
 */

public class SplashAdView extends FrameLayout implements View.OnClickListener,AdRequestCallback {

    private View layoutMain;
    private ImageView flashImage;
    private MyVideoView flashVideo;
    private View layoutBottom;
    private ImageView iconImage;
    private ImageView logoImage;
    private Button skipButton;
    private ImageButton soundButton;
    /**
     * Null whenever no countdown is running; onFinish, skip and detach each clear it.
     */
    private SkipTimer skipTimer;
    private Context context;
    private Callback callback;
    private FlashBean flashBean;
    /**
     * Created in onSuccess; handleClick, openDeepLink and onAdvertEvent return early while it is
     * still null.
     */
    private FlashReportEvent reportEvent;
    /**
     * Upper bound in seconds for the display time; onSuccess falls back to it when the ad's own
     * duration is out of range.
     */
    private final int maxDuration = 5;
    /**
     * Set in onSuccess and read by both the image countdown and the video progress countdown.
     */
    private int showSeconds = 0;
    /**
     * Set once a click leaves for a download, deep link or landing page, and reset by load.
     */
    private boolean skipped = false;
    /**
     * True from video start until completion, error, click or onDestroy; onResume uses it to
     * decide whether to resume.
     */
    private boolean playing = false;
    /**
     * Starts false, so videos play muted until the sound button is pressed.
     */
    private boolean soundOn = false;

    public SplashAdView(Context context) {
        super(context);
        initView(context);
    }

    public SplashAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SplashAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Hides the video, skip button and main layout until an ad arrives, and routes clicks on the
     * image, skip button, bottom bar and sound button to onClick.
     */
    private void initView(Context context) {
        this.context = context;
        // The event bus registration is made in onAttachedToWindow and dropped in
        // onDetachedFromWindow.
        LayoutInflater.from(context).inflate(R.layout.qys_splash_view, this, true);
        layoutMain = findViewById(R.id.layout_main);
        flashImage = findViewById(R.id.iv_flash);
        flashVideo = findViewById(R.id.flash_video);
        skipButton = findViewById(R.id.tv_time);
        soundButton = findViewById(R.id.bn_sound);
        layoutBottom = findViewById(R.id.layout_bottom);
        iconImage = findViewById(R.id.iv_icons);
        logoImage = findViewById(R.id.iv_logos);
        //隐藏各个视图
        flashVideo.setVisibility(View.GONE);
        skipButton.setVisibility(View.GONE);
        layoutMain.setVisibility(View.GONE);
        flashImage.setOnClickListener(this);
        skipButton.setOnClickListener(this);
        layoutBottom.setOnClickListener(this);
        soundButton.setOnClickListener(this);
    }

    /**
     * The request's reply arrives in this view's onSuccess or onError, which pass the outcome on
     * to the stored callback.
     */
    public void load(String positionId, String ua, Callback callback) {
        skipped = false;
        this.callback = callback;
        AdRequester.getInstance().request(positionId, ua, this);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        Logger.debug("splash", "splash:onWindowVisibilityChanged=" + visibility);
        notifyWindowVisibilityChanged();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
    }

    /**
     * Cancelling the timer here keeps onFinish from calling onClose after the view has left the
     * window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Logger.debug("splash", "splash:onDetachedFromWindow");
        EventBus.getDefault().unregister(this);
        if (skipTimer != null) {
            skipTimer.cancel();
            skipTimer = null;
        }
        flashVideo.onDestroy();
    }

    /**
     * The image and the bottom bar both report a click and then share the same click routing.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_time) {
            skip();
        } else if (id == R.id.iv_flash) {
            reportEvent.reportClick(flashBean);
            handleClick();
        }else if (id == R.id.layout_bottom) {
            reportEvent.reportClick(flashBean);
            handleClick();
        }else if (id == R.id.bn_sound) {
            toggleSound();
        }

    }

    /**
     * Keeps only the first parsed item and fails with NO_DATA on an empty list, a null item, a
     * video creative (type 8) without videoUrl, or any other creative without an image URL.
     */
    @Override
    public void onSuccess(int what, String body) {
        List<FlashBean> list = FlashBean.parseJson(body);
        if (list != null && !list.isEmpty()) {
            flashBean = list.get(0);
        } else {
            notifyError(ErrorCode.NO_DATA);
            return;
        }

        if (flashBean == null) {
            notifyError(ErrorCode.NO_DATA);
            return;
        }

        if (flashBean.creativeType == 8) {
            if(StringUtils.isEmpty(flashBean.videoUrl)){
                notifyError(ErrorCode.NO_DATA);
                return;
            }
        }else{
            if(StringUtils.isEmpty(getImageUrl())){
                notifyError(ErrorCode.NO_DATA);
                return;
            }
        }

        // The bounds are strict: a showDuration of 3 gives 3 seconds, but 0, 5 or 7 all give
        // maxDuration, 5.
        if (flashBean.showDuration > 0 && flashBean.showDuration < maxDuration) {
            showSeconds = flashBean.showDuration;
        } else {
            showSeconds = maxDuration;
        }
        // The value 1 is the type that onAdvertEvent accepts.
        flashBean.advertType = 1;
        flashBean.view_width = ScreenUtils.getScreenWidth();
        flashBean.view_height = ScreenUtils.getScreenHeight();
        reportEvent = new FlashReportEvent(flashBean.advertType);
        // The callback hears of success before any content is shown.
        notifySuccess();
        showAd();
    }

    @Override
    public void onError(int what, int errorCode, String errorMsg) {
        notifyError(ErrorFactory.create(errorCode, errorMsg));
    }

    /**
     * The impression is reported before the image or video starts loading.
     */
    private void showAd() {
        reportEvent.reportShow(flashBean);
        if (flashBean.creativeType == 8) {
            showVideo();
        } else {
            showImage();
        }
    }

    /**
     * Loads the image, icon and logo through Glide, then starts the countdown, which makes the
     * main layout visible.
     */
    private void showImage() {
        flashImage.setVisibility(View.VISIBLE);
        flashVideo.setVisibility(View.GONE);
        soundButton.setVisibility(View.GONE);
        String imgUrl = getImageUrl();
        Glide.with(this).load(imgUrl).into(flashImage);
        Glide.with(this).load(flashBean.iconUrl).into(iconImage);
        Glide.with(this).load(flashBean.logo).into(logoImage);
        startCountdown();
    }

    /**
     * Prefers imgUrl, then the first entry of imgUrlList, otherwise null; onSuccess uses it to
     * validate and showImage uses it to display.
     */
    private String getImageUrl(){
        if(flashBean==null){
            return null;
        }
        if(!StringUtils.isEmpty(flashBean.imgUrl)){
            return flashBean.imgUrl;
        }else if(flashBean.imgUrlList!=null&&flashBean.imgUrlList.size()>0){
            return flashBean.imgUrlList.get(0);
        }else{
            return null;
        }
    }

    /**
     * Video ads get no SkipTimer: the label reads "跳过" until progress callbacks add the seconds,
     * and videoListener decides when to close.
     */
    private void showVideo() {
        layoutMain.setVisibility(View.VISIBLE);
        flashImage.setVisibility(View.GONE);
        flashVideo.setVisibility(View.VISIBLE);
        skipButton.setVisibility(View.VISIBLE);
        skipButton.setText("跳过");
        soundButton.setVisibility(View.VISIBLE);
        Glide.with(this).load(flashBean.videoConverUrl).centerCrop().into(flashVideo.getConverView());
        flashVideo.load(flashBean.videoUrl, videoListener);
        flashVideo.start();
    }

    /**
     * Flips the state and applies it to both the icon and the player at once.
     */
    private void toggleSound() {
        soundOn = !soundOn;
        if (soundOn) {
            soundButton.setImageResource(R.drawable.qys_ic_volume_on);
            flashVideo.setSoundOn(true);
        } else {
            soundButton.setImageResource(R.drawable.qys_ic_volume_off);
            flashVideo.setSoundOn(false);
        }
    }


    /**
     * Image ads have nothing to pause, since their countdown keeps running.
     */
    public void onPause() {
        if(flashBean!=null&&flashBean.creativeType==8){
            flashVideo.onPause();
        }
    }

    /**
     * A video paused by a click, an error or the countdown cutoff has cleared playing, so it stays
     * paused.
     */
    public void onResume() {
        if (playing) flashVideo.onResume();
    }

    public void onDestroy() {
        playing = false;
        flashVideo.onDestroy();
    }

    /**
     * 展示倒计时
     */
    private void startCountdown() {
        layoutMain.setVisibility(View.VISIBLE);
        // A second call keeps the running countdown. One that finished or was cancelled is
        // dropped, so the next ad builds a new timer.
        if (skipTimer == null) {
            // For example, showSeconds 5 gives a 5000 ms countdown with a tick every 1000 ms.
            skipTimer = new SkipTimer(1000 * showSeconds, 1000);
            skipTimer.start();
        }
    }

    /**
     * Updates the skip label every second and closes the ad when the time runs out.
     */
    private class SkipTimer extends CountDownTimer {

        public SkipTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            skipButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division rounds down, so the +1 makes 4999 ms show "跳过5s" and 999 ms show
            // "跳过1s".
            int time = (int) (millisUntilFinished / 1000) + 1;
            skipButton.setText("跳过" + time + "s");
        }

        @Override
        public void onFinish() {
            // Closes only when the user has not already clicked through.
            cancel();
            skipTimer = null;
            skipButton.setVisibility(View.GONE);
            if (!skipped) {
                notifyClose();
            }
        }
    }

    /**
     * Reports a close even after a click-through, then cancels the timer so onFinish cannot report
     * a second one, and releases the player for video ads.
     */
    private void skip() {
        notifyClose();
        if (skipTimer != null) {
            skipTimer.cancel();
            skipTimer = null;
        }
        if(flashBean!=null&&flashBean.creativeType==8){
            flashVideo.onDestroy();
        }
    }

    /**
     * Macros in the landing and download URLs are filled from the bean, whose touch coordinates
     * dispatchTouchEvent records, and the results are stored back on the bean. Download ads start
     * FlashService and report finishAd as false; every other ad goes to openDeepLink.
     */
    private void handleClick() {
        if (flashBean == null || reportEvent == null) {
            return;
        }
        flashBean.ldp = AdTracker.replaceMacros(flashBean.ldp, flashBean);
        flashBean.downUrl = AdTracker.replaceMacros(flashBean.downUrl, flashBean);
        if(AdDownloadHelper.isDownloadAd(flashBean)){//直接下载
            skipped = true;
            FlashService.startDownload(flashBean, reportEvent);
            notifyClick(false);
        }else{//web页面或者deepLink
            openDeepLink();
        }
    }

    private void openDeepLink() {
        if (flashBean == null || reportEvent == null) {
            return;
        }
        // Set before launching anything, so the timer or video cannot also report a close.
        skipped = true;
        // When the deep link opens, success is reported only if one was set, and the landing
        // launch follows; finishAd is true only for uiType 2 or 3. When it fails, the failure is
        // reported and finishAd is always true.
        if (AdLauncher.openDeepLink(context, flashBean.deepLink)) {
            if (!StringUtils.isEmpty(flashBean.deepLink)) {
                reportEvent.reportDeepLinkSuccess(flashBean);
            }
            int uiType = flashBean.getUiType();
            boolean finishAd = uiType == 2||uiType==3;
            AdLauncher.launch(context, flashBean, reportEvent, FlashService.class);
            notifyClick(finishAd);
        } else {
            reportEvent.reportDeepLinkFail(flashBean);
            notifyClick(true);
        }
    }

    private void notifyClick(boolean finishAd) {
        if (callback != null) {
            callback.onClick(finishAd);
        }
    }

    private void notifyError(ErrorCode code) {
        if (callback != null) {
            callback.onError(code.getCode(),code.getMessage());
        }
    }

    private void notifyClose() {
        if (callback != null) {
            callback.onClose();
        }
    }

    private void notifySuccess() {
        if (callback != null) {
            callback.onSuccess();
        }
    }

    private void notifyWindowVisibilityChanged() {
        if (callback != null) {
            callback.onWindowVisibilityChanged();
        }
    }

    /**
     * Runs on the main thread and passes on only type-1 events, and only once a report event
     * exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdvertEvent(AdvertEvent event) {
        if (event == null || reportEvent == null) {
            return;
        }
        if (event.getAdvertType() != 1) {
            return;
        }
        reportEvent.reportAdvertEvent(event.getData());
    }

    /**
     * onSuccess comes before display; onClick's flag tells the host whether to end the splash.
     */
    public interface Callback {
        void onClose();

        void onClick(boolean finishAd);

        void onSuccess();

        void onError(int errorCode, String errorMsg);

        void onWindowVisibilityChanged();
    }

    private VideoListener videoListener = new VideoListener() {

        // Applies the current sound state again, since the user may have toggled it before
        // playback began.
        @Override
        public void onStart() {
            playing = true;
            flashVideo.setSoundOn(soundOn);
            reportEvent.reportVideoStart(flashBean);
        }

        @Override
        public void onCompletion() {
            playing = false;
            reportEvent.reportVideoComplete(flashBean);
            if (!skipped) {//已点击跳转则不再触发close回调
                notifyClose();
            }
        }

        @Override
        public void onProgress(int percent, int remainingSeconds, int totalSeconds) {
            // Nothing is updated in the last second.
            if (remainingSeconds >= 1) {
                if (totalSeconds > showSeconds) {
                    // totalSeconds - remainingSeconds is the time played, so the label counts showSeconds
                    // down from the start; once they have passed, the video stops and the ad closes.
                    int time = showSeconds - (totalSeconds - remainingSeconds);
                    // For example, with showSeconds 5 and a 15 s video, 12 s remaining means 3 s
                    // played, so the label reads "跳过2s"; at 10 s remaining the time is 0, so the
                    // video pauses and the ad closes.
                    if (time < 1) {
                        flashVideo.onPause();
                        skipButton.setVisibility(View.GONE);
                        if (!skipped) notifyClose();
                    }
                    skipButton.setText("跳过" + time + "s");
                } else {
                    // A video no longer than showSeconds shows its seconds left instead.
                    skipButton.setText("跳过" + remainingSeconds + "s");
                }
            }
        }

        // Playback failures end the ad through skip, which reports a close and releases the
        // player.
        @Override
        public void onError(String info) {
            playing = false;
            flashVideo.onPause();
            skip();
        }

        // Taps on the video stop playback and follow the same route as image clicks.
        @Override
        public void onClick() {
            playing = false;
            flashVideo.onPause();
            reportEvent.reportClick(flashBean);
            handleClick();
        }

        @Override
        public void onPause() {
        }
    };

    /**
     * Stores the down and up positions on the current ad before normal dispatch, so child views
     * still get their clicks.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (flashBean != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    flashBean.setCoordinateXY(ev, true);
                    break;
                case MotionEvent.ACTION_UP:
                    flashBean.setCoordinateXY(ev, false);
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
