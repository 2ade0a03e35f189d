/*
 * Plays one rewarded video ad full screen and sends the user's taps to a deep link, a download or
 * an in-app web page. The ad either comes in the intent (callback user type) or is requested
 * through AdRequester. bindData then loads it into MyVideoView, whose playerListener drives the
 * play state, the countdown and the end screen. Every lifecycle and playback step is reported
 * through one VideoReportEvent, and progress is published as a RewardVideoCallbackEvent on the
 * default EventBus. The click or completion status is written back into the launching intent as
 * the activity result, and WebAdActivity reports its clicks and closes back here through
 * PageEvent.
 */
package com.calsator.libs.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.calsator.libs.R;
import com.calsator.libs.bean.VideoBean;
import com.calsator.libs.util.Logger;
import com.calsator.libs.util.ScreenUtils;
import com.calsator.libs.util.StringUtils;
import com.calsator.libs.util.AdLauncher;
import com.calsator.libs.event.AdvertEvent;
import com.calsator.libs.event.RewardVideoCallbackEvent;
import com.calsator.libs.event.PageEvent;
import com.calsator.libs.report.VideoReportEvent;
import com.calsator.libs.report.AdTracker;
import com.calsator.libs.request.AdRequester;
import com.calsator.libs.request.AdRequestCallback;
import com.calsator.libs.service.VideoService;
import com.calsator.libs.ui.dialog.ExitDialog;
import com.calsator.libs.widget.video.MyVideoView;
import com.calsator.libs.widget.video.VideoListener;

import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class VideoActivity extends Activity implements View.OnClickListener {

    /**
     * Read in parseIntent: VALUE_USER_TYPE_CALLBACK means the ad bean is supplied in EXTRA_BEAN,
     * and any other value, including a missing extra, makes the activity request an ad itself.
     */
    public static final String EXTRA_USER_TYPE = "user_type";

    public static final int VALUE_USER_TYPE_CALLBACK = 1;

    public static final int VALUE_USER_TYPE_DEFAULT = 0;

    /**
     * Read once in initData and passed to ExitDialog as the text of the close confirmation.
     */
    public static final String EXTRA_CLOSE_TITLE = "close_desc";

    public static final String EXTRA_BEAN = "bean";

    /**
     * EXTRA_ADVERT_ID and EXTRA_ADVERT_KEY are forwarded unchanged to requestVideoAd and are only
     * used on the request path.
     */
    public static final String EXTRA_ADVERT_ID = "advert_id";

    public static final String EXTRA_ADVERT_KEY = "advert_key";

    /**
     * Starts true, so the first video plays with sound; toggleSound flips it and bindData applies
     * it to every newly loaded video.
     */
    private boolean soundOn = true;

    // 0-默认 1-播放中 2-播放完成
    private int playState = 0;

    // 返回给调用方的状态 1-已点击 2-播放完成
    int status = 0;

    private View layoutMain;

    private ProgressBar progressBar;

    private TextView errorView;

    private TextView timeView;

    private ImageButton closeButton;

    private MyVideoView videoView;

    private ImageView endView;

    private View descLayout;

    private ImageView iconView;

    private TextView titleView;

    private TextView descView;

    private Button detailButton;

    private ImageButton soundButton;

    /**
     * Incremented on each completion; once it is above zero, onStart treats any further start as a
     * replay.
     */
    private int completeCount;

    private int userType = VALUE_USER_TYPE_DEFAULT;

    private String advertId;

    private String advertKey;

    // 是否打开过网页
    private boolean openedWebPage;

    private String closeDesc;

    /**
     * Created lazily by postCallback and reused, so its state always holds the last value posted;
     * onDestroy reads it so that state 5 is not posted a second time.
     */
    private RewardVideoCallbackEvent callbackEvent;

    /**
     * Set by parseIntent or to the first element of a successful ad response, then changed in
     * place (view size, play timings, touch coordinates, filled landing URL) before each report.
     */
    private VideoBean bean;

    /**
     * Created in initData, which runs before bindViews and parseIntent, so every load, click and
     * playback report has an instance.
     */
    private VideoReportEvent reportEvent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qys_activity_video);

        // The order matters: initData registers with EventBus and creates reportEvent, and
        // bindViews must run before parseIntent because parseIntent calls showState and bindData,
        // which use the bound views.
        initData();
        bindViews();
        parseIntent();
    }

    private void bindViews() {
        progressBar = findViewById(R.id.progress);
        layoutMain = findViewById(R.id.layout_main);
        errorView = findViewById(R.id.tv_error);
        timeView = findViewById(R.id.tv_time);
        closeButton = findViewById(R.id.bn_close);
        videoView = findViewById(R.id.video_view);
        endView = findViewById(R.id.iv_video_end);

        descLayout = findViewById(R.id.layout_desc);
        iconView = findViewById(R.id.iv_icon);
        titleView = findViewById(R.id.tv_title);
        descView = findViewById(R.id.tv_desc);
        detailButton = findViewById(R.id.bn_detail);
        soundButton = findViewById(R.id.bn_sound);

        // Both start hidden: bindData decides whether the detail button shows, and showEndView
        // decides whether the end image shows.
        detailButton.setVisibility(View.GONE);
        endView.setVisibility(View.GONE);

        closeButton.setOnClickListener(this);
        descLayout.setOnClickListener(this);
        detailButton.setOnClickListener(this);
        soundButton.setOnClickListener(this);
        errorView.setOnClickListener(this);
        endView.setOnClickListener(this);
    }

    private void initData() {
        EventBus.getDefault().register(this);
        closeDesc = getIntent().getStringExtra(EXTRA_CLOSE_TITLE);

        reportEvent = new VideoReportEvent();
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Closing while the video plays asks for confirmation through showExitDialog; otherwise
        // the result is written, close state 5 is posted and the activity finishes.
        if (id == R.id.bn_close) {
            if (videoView.isPlaying()) {
                showExitDialog();
            } else {
                finishWithResult();
                // Posting state 5 before finish means onDestroy finds callbackEvent already at 5
                // and does not post it again.
                postCallback(5);
                finish();
            }
        } else if (id == R.id.bn_sound) {
            toggleSound();
        } else if (id == R.id.layout_desc || id == R.id.bn_detail) {
            handleClick();
        } else if (id == R.id.tv_error) {
            // Tapping the error text, which is only visible after a failed request, retries the
            // request.
            loadAdvert();
        } else if (id == R.id.iv_video_end) {
            handleClick();
        }
    }

    private void handleClick() {
        // The condition reduces to isVideoClickable || playState == 2. With a non-clickable video
        // that is still playing (playState 1) the user gets a toast; once onCompletion sets
        // playState to 2, the same tap goes through.
        if ((!bean.isVideoClickable && playState == 2) || bean.isVideoClickable) {
            reportEvent.reportClick(bean);
            // The click is reported and state 4 posted before openTarget runs, because openTarget
            // may finish the activity.
            postCallback(4);
            openTarget();
        } else {
            showToast("请先播放完视频");
        }
    }

    /**
     * 展示退出dialog、暂停播放
     */
    private void showExitDialog() {
        // Playback is paused before the dialog shows; onLeft resumes it with start, and onRight
        // reports a skip and closes with state 5.
        videoView.onPause();
        ExitDialog.getInstance(VideoActivity.this, closeDesc, new ExitDialog.ExitDialogListener() {
            @Override
            public void onLeft() {
                videoView.start();
            }

            @Override
            public void onRight() {
                reportEvent.reportSkip(bean);
                finishWithResult();
                postCallback(5);
                finish();
            }
        }).show();
    }

    /**
     * 切换声音
     */
    private void toggleSound() {
        // Each toggle flips the flag, swaps the icon, sets the player volume and sends the
        // matching sound-on or sound-off report.
        soundOn = !soundOn;
        if (soundOn) {
            soundButton.setImageResource(R.drawable.qys_ic_volume_on);
            videoView.setSoundOn(true);
            reportEvent.reportSoundOn(bean);
        } else {
            soundButton.setImageResource(R.drawable.qys_ic_volume_off);
            videoView.setSoundOn(false);
            reportEvent.reportSoundOff(bean);
        }
    }

    /**
     * 跳转到点击的目标
     */
    private void openTarget() {
        // status is set to 1 before the null checks, so the result reports a click even if nothing
        // opens; openWebAd also forwards this value.
        status = 1;
        if (null == bean) {
            return;
        }
        if (null == reportEvent) {
            return;
        }
        // A deep link is tried first. If it opens, success is reported and the activity finishes
        // without trying a download or landing page.
        if (!StringUtils.isEmpty(bean.deepLink) && AdLauncher.openDeepLink(this, bean.deepLink)) {
            reportEvent.reportDeepLinkSuccess(bean);
            finishWithResult();
            finish();
            return;
        }

        // A deep link that could not be opened is reported as failed, and control falls through to
        // the download or landing-page handling.
        if (!StringUtils.isEmpty(bean.deepLink)) {
            reportEvent.reportDeepLinkFail(bean);
        }
        // For download ads, a download starts only when fileUrl is set. Either way the activity
        // finishes only if the video is not playing, so a click during playback leaves the video
        // running.
        if (bean.isDownLoadType) /* 下载型广告，直接开始下载 */ {
            if (StringUtils.isEmpty(bean.fileUrl)) {
                if (!videoView.isPlaying()) {
                    finishWithResult();
                    finish();
                }
            } else {
                VideoService.startDownload(bean, reportEvent);
                if (!videoView.isPlaying()) {
                    finishWithResult();
                    finish();
                }
            }
        } else {
            if (StringUtils.isEmpty(bean.landingPageUrl)) {
                if (!videoView.isPlaying()) {
                    finishWithResult();
                    finish();
                }
            } else {
                // The filled URL is stored back on the bean, so the later .apk check, the web page
                // and the reports all use it.
                bean.landingPageUrl = AdTracker.fillUrlParams(bean.landingPageUrl, bean);
                // A landing URL ending in ".apk" is treated as a download: it is copied into
                // fileUrl and handed to VideoService, as for a download ad.
                if (bean.landingPageUrl.endsWith(".apk")) {
                    bean.fileUrl = bean.landingPageUrl;
                    VideoService.startDownload(bean, reportEvent);
                    if (!videoView.isPlaying()) {
                        finishWithResult();
                        finish();
                    }
                } else /* 加载网页 */ {
                    // The flag records that this activity opened the page, so onHtmlEvent reports
                    // a web close only in that case.
                    openedWebPage = true;
                    openWebAd(bean.landingPageUrl, false);
                }
            }
        }
    }

    /***
     * 播放完成后加载图片或者H5页面以及操作
     *
     */
    private void showEndView() {
        if (null == bean) {
            return;
        }
        // With no end-screen value, a web landing page (not a download ad and not ".apk") is
        // opened and this activity finishes; otherwise the ad image replaces the video and the
        // sound button.
        if (StringUtils.isEmpty(bean.videoEndShowValue)) {
            if (!StringUtils.isEmpty(bean.landingPageUrl) && !bean.isDownLoadType && !bean.landingPageUrl.endsWith(".apk")) {
                bean.landingPageUrl = AdTracker.fillUrlParams(bean.landingPageUrl, bean);
                openedWebPage = true;
                openWebAd(bean.landingPageUrl, false);
                finish();
            } else {
                endView.setVisibility(View.VISIBLE);
                soundButton.setVisibility(View.GONE);
                videoView.setVisibility(View.GONE);
                Glide.with(this).load(bean.image).into(endView);
            }
        } else {
            // videoEndShowType 1 loads the value as an image. Type 2 opens it as inline HTML
            // (isDynamic true), and type 3 opens it as a URL. Any other type changes nothing. For
            // 2 and 3 the video view stays visible under the web page.
            switch (bean.videoEndShowType) {
                case 1: {    // 图片
                    endView.setVisibility(View.VISIBLE);
                    soundButton.setVisibility(View.GONE);
                    videoView.setVisibility(View.GONE);
                    Glide.with(this).load(bean.videoEndShowValue).into(endView);
                }
                break;
                case 2: {    // H5，创意
                    endView.setVisibility(View.GONE);
                    soundButton.setVisibility(View.VISIBLE);
                    videoView.setVisibility(View.VISIBLE);
                    openWebAd(bean.videoEndShowValue, true);
                }
                break;
                case 3: {    // H5
                    endView.setVisibility(View.GONE);
                    soundButton.setVisibility(View.VISIBLE);
                    videoView.setVisibility(View.VISIBLE);
                    openWebAd(bean.videoEndShowValue, false);
                }
                break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the close button, but when nothing is playing it also destroys the
        // player before super.onBackPressed finishes the activity.
        if (videoView.isPlaying()) {
            showExitDialog();
        } else {
            videoView.onDestroy();
            finishWithResult();
            postCallback(5);
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause and resume are forwarded to the player so playback follows the activity's
        // visibility.
        videoView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoView.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoView.onDestroy();
        // State 5 is posted here unless it was the last state posted. Subscribers therefore get a
        // close event even when the activity ends after a deep link, a download or the end web
        // page, where state 5 was never posted.
        if (callbackEvent == null || callbackEvent.getState() != 5) {
            postCallback(5);
        }
        EventBus.getDefault().unregister(this);
        // The current bean is passed as it stands, whichever path set it.
        reportEvent.reportPageClose(bean);
    }

    private void parseIntent() {
        Intent intent = getIntent();
        // The default of 0 sends a missing extra down the request path.
        userType = intent.getIntExtra(EXTRA_USER_TYPE, 0);
        bean = (VideoBean) intent.getSerializableExtra(EXTRA_BEAN);
        advertId = intent.getStringExtra(EXTRA_ADVERT_ID);
        advertKey = intent.getStringExtra(EXTRA_ADVERT_KEY);
        // In callback mode a missing bean ends the activity at once with status 0 in the result;
        // otherwise the supplied bean is shown straight away with no loading state.
        if (userType == VALUE_USER_TYPE_CALLBACK) {
            if (bean == null) {
                finishWithResult();
                finish();
                return;
            }
            showState(3);
            // The screen size is recorded on the bean before binding, because bindData's show
            // report and later reports carry it.
            bean.view_width = ScreenUtils.getScreenWidth();
            bean.view_height = ScreenUtils.getScreenHeight();
            bindData(bean);
        } else {
            loadAdvert();
        }
    }

    /**
     * 请求广告数据
     */
    private void loadAdvert() {
        // The spinner shows until the callback. An empty or unparseable response and any request
        // error both lead to the error state, from which tapping retries.
        showState(1);
        AdRequester.getInstance().requestVideoAd(advertId, advertKey, new AdRequestCallback() {
            @Override
            public void onSuccess(int code, String body) {
                // The response code is not checked; only the parsed list decides between the error
                // state and binding the first ad.
                List<VideoBean> list = VideoBean.parseJson(body);
                if (list == null || list.isEmpty()) {
                    showState(2);
                } else {
                    showState(3);
                    bean = list.get(0);
                    bean.view_width = ScreenUtils.getScreenWidth();
                    bean.view_height = ScreenUtils.getScreenHeight();
                    bindData(bean);
                }
            }

            @Override
            public void onError(int code, int subCode, String msg) {
                showState(2);
            }
        });
    }

    /**
     * 绑定广告数据
     *
     * @param bean videoBean广告信息
     */
    private void bindData(VideoBean bean) {
        if (bean == null) {
            finishWithResult();
            finish();
            return;
        }
        // A null title or description becomes an empty string, so the text views never receive
        // null.
        String title = bean.title == null ? "" : bean.title;
        String desc = bean.description == null ? "" : bean.description;

        titleView.setText(title);
        descView.setText(desc);

        // The description row is hidden only when both the title and the icon are empty; a
        // description alone does not keep it visible.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(bean.icon)) {
            descLayout.setVisibility(View.GONE);
        } else {
            descLayout.setVisibility(View.VISIBLE);
        }

        if (StringUtils.isEmpty(bean.icon)) {
            iconView.setVisibility(View.GONE);
        } else {
            iconView.setVisibility(View.VISIBLE);
        }
        // The icon is loaded even when its view is hidden. The ad image is loaded centre-cropped
        // into the view returned by getConverView.
        Glide.with(this).load(bean.icon).into(iconView);
        Glide.with(this).load(bean.image).centerCrop().into(videoView.getConverView());
        // The listener is attached by load, the saved sound setting is applied, and then playback
        // starts.
        videoView.load(bean.videoUrl, playerListener);
        videoView.setSoundOn(soundOn);
        videoView.start();

        // For channel "3009" the show report is sent in onCompletion instead; every other channel
        // reports the show as soon as the ad is bound.
        if (!"3009".equals(bean.channel)) {
            reportEvent.reportShow(this.bean);
        }

        // Without custom button text, the detail button appears only when there is no deep link
        // and is labelled for download or detail by isDownLoadType; custom text always shows the
        // button.
        if (StringUtils.isEmpty(bean.buttonText)) {
            if (StringUtils.isEmpty(this.bean.deepLink)) {
                detailButton.setVisibility(View.VISIBLE);
            } else {
                detailButton.setVisibility(View.GONE);
            }
            if (this.bean.isDownLoadType) {
                detailButton.setText(R.string.qys_download_app);
            } else {
                detailButton.setText(R.string.qys_look_detail);
            }
        } else {
            detailButton.setVisibility(View.VISIBLE);
            detailButton.setText(bean.buttonText);
        }
    }

    /**
     * 修改界面状态
     *
     * @param state 0:未初始化1:加载中2:加载失败3:加载完成
     */
    private void showState(int state) {
        // Only states 1 (loading), 2 (error) and 3 (content) change visibility; any other value,
        // such as 0, leaves the views as they are.
        if (state == 1) {
            progressBar.setVisibility(View.VISIBLE);
            layoutMain.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
        } else if (state == 2) {
            progressBar.setVisibility(View.GONE);
            layoutMain.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
        } else if (state == 3) {
            progressBar.setVisibility(View.GONE);
            layoutMain.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
        }
    }

    /**
     * 跳转到内部webview显示网页
     *
     * @param url url地址
     */
    private void openWebAd(String url, boolean isDynamic) {
        // Without isDynamic no type extra is added, so WebAdActivity falls back to loading the
        // value as a URL. The status is forwarded so WebAdActivity can return it, and the bean
        // goes over as an AdvertModel for its download handling.
        Intent intent = new Intent(this, WebAdActivity.class);
        intent.putExtra(WebAdActivity.WEB_URL, url);
        if (isDynamic) {
            intent.putExtra(WebAdActivity.EXTRA_URL_TYPE, WebAdActivity.VALUE_TYPE_HTML);
        }
        intent.putExtra(WebAdActivity.EXTRA_STATUS, status);
        if (null != bean) {
            intent.putExtra(WebAdActivity.WEB_BEAN, bean.toAdvertModel(reportEvent));
        }
        reportEvent.reportOpenWeb(bean);
        startActivity(intent);
    }

    /**
     * 写入返回结果
     */
    private void finishWithResult() {
        // The launching intent is reused, so the result carries its original extras plus status;
        // callers invoke this before finish so the result is delivered.
        Intent intent = getIntent();
        intent.putExtra(WebAdActivity.EXTRA_STATUS, status);
        setResult(Activity.RESULT_OK, intent);
    }

    private VideoListener playerListener = new VideoListener() {
        // Seconds played so far, worked out in onProgress as totalSeconds minus remainingSeconds;
        // for example, 30 total with 12 remaining gives 18.
        private int playTime;

        @Override
        public void onStart() {
            // my_video_play_first is 1 only when playTime is at most 1, meaning playback starts
            // from the beginning; a resume at 18 seconds gives 0.
            bean.my_video_begin_time = playTime;
            if (playTime > 1) {
                bean.my_video_play_first = 0;
            } else {
                bean.my_video_play_first = 1;
            }
            reportEvent.reportStart(bean);
            reportEvent.reportVideoStart(bean);
            // Any start after a completion counts as a replay: my_video_type becomes 3 and a
            // replay report follows the start reports.
            if (completeCount > 0) {
                bean.my_video_type = 3;
                reportEvent.reportReplay(bean);
            }
            playState = 1;
        }

        @Override
        public void onCompletion() {
            // The end time is kept as a string of seconds. State 6 is posted, status 2 makes the
            // result report completion, and playState 2 unlocks clicks on non-clickable videos.
            bean.my_video_end_time = "" + playTime;
            bean.my_video_play_last = 1;
            postCallback(6);
            status = 2;
            playState = 2;
            completeCount++;
            reportEvent.reportVideoComplete(bean);
            showEndView();
            if (("3009").equals(bean.channel)) {
                reportEvent.reportShow(bean);
            }
        }

        @Override
        public void onProgress(int percent, int remainingSeconds, int totalSeconds) {
            Logger.debug("qys_video", "onProgress=" + percent + "=" + remainingSeconds + "=" + totalSeconds);
            // At 100 percent the countdown hides. Otherwise it shows only while remaining seconds
            // are above zero, and its text, such as "12s", is updated either way.
            if (percent == 100) {
                timeView.setVisibility(View.GONE);
            } else {
                if (remainingSeconds <= 0) {
                    timeView.setVisibility(View.GONE);
                } else {
                    timeView.setVisibility(View.VISIBLE);
                }
                timeView.setText(remainingSeconds + "s");
            }
            playTime = totalSeconds - remainingSeconds;
            reportEvent.reportProgress(bean, percent);
        }

        @Override
        public void onError(String desc) {
            // A playback error shows the same end screen as a completion but leaves status and
            // playState unchanged, so a non-clickable video stays locked.
            showEndView();
            reportEvent.reportVideoError(bean);
        }

        @Override
        public void onPause() {
            bean.my_video_end_time = "" + playTime;
            // The end-time string is compared to videoDuration as text. For example, "30" against
            // "30" marks the last frame as reached; any other value gives 0.
            if (bean.my_video_end_time.equals(bean.videoDuration)) {
                bean.my_video_play_last = 1;
            } else {
                bean.my_video_play_last = 0;
            }
            bean.my_video_type = 2;
            reportEvent.reportVideoPause(bean);
        }

        @Override
        public void onClick() {
            // Taps on the player itself use the same clickability gate as handleClick.
            if ((!bean.isVideoClickable && playState == 2) || bean.isVideoClickable) {
                reportEvent.reportClick(bean);
                postCallback(4);
                openTarget();
            } else {
                showToast("请先播放完视频");
            }
        }
    };

    /**
     * Toast提示信息
     */
    private void showToast(String desc) {
        Toast.makeText(this, desc, Toast.LENGTH_SHORT).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdvertEvent(AdvertEvent event) {
        // Only advert type 4 is forwarded to reportAdvertEvent; every other type is ignored.
        if (event == null) {
            return;
        }
        if (reportEvent == null) {
            return;
        }
        switch (event.getAdvertType()) {
            case 4:
                reportEvent.reportAdvertEvent(event.getData());
                break;
            default:
                break;
        }
    }

    //webview点击、关闭事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHtmlEvent(PageEvent pageEvent) {
        // Clicks posted by WebAdActivity are reported per channel. "3006" also runs openTarget,
        // which may open a deep link or download, or start another web page, and other channels
        // get a web-click report.
        if (pageEvent.isClicked()) {
            if (null == reportEvent) {
                return;
            }
            switch (bean.channel) {
                case "3009":
                    reportEvent.reportClick(bean);// 3009 webview点击也要上报
                    break;
                case "3010":
                    reportEvent.reportClick(bean);// 3010 webview 点击
                    break;
                case "3006":
                    reportEvent.reportClick(bean);
                    openTarget();
                    break;
                default:
                    reportEvent.reportWebClick(bean);
                    break;
            }
        }
        // The closed check runs separately from the click check. A web close is reported only when
        // this activity opened the page, and the flag is then cleared.
        if (pageEvent.isClosed()) {
            if (null == reportEvent) {
                return;
            }
            if (openedWebPage) {
                reportEvent.reportWebClose(bean);
            }
            openedWebPage = false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch down and up on the activity is recorded on the bean before normal dispatch,
        // so click reports carry coordinates; returning the super result leaves touch handling
        // unchanged.
        if (null != bean) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    bean.setCoordinateXY(ev, true);
                    break;
                case MotionEvent.ACTION_UP:
                    bean.setCoordinateXY(ev, false);
                    break;
                default:
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }


    /**
     * 发送激励视频回调事件
     *
     * @param state 回调标识
     */
    private void postCallback(int state) {
        // One event object is reused and its state overwritten on each post, so a subscriber that
        // keeps the reference will see later states too.
        if (null == callbackEvent) {
            callbackEvent = new RewardVideoCallbackEvent();
        }
        callbackEvent.setState(state);
        EventBus.getDefault().post(callbackEvent);
    }
}
