/*
 * Full-screen video ad page, started with a FlashBean and a FlashReportEvent as Serializable
 * extras. onCreate binds the views and starts playing the bean's video over its cover image. The
 * player listener turns playback callbacks into report calls. For start, completion and click
 * outcomes it also posts a MediaVideoEvent on the default EventBus. A tap on the video tries the
 * bean's deep link and then hands off to AdLauncher with FlashService.
 */
package com.calsator.libs.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.calsator.libs.R;
import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.util.AdLauncher;
import com.calsator.libs.util.StringUtils;
import com.calsator.libs.event.AdvertEvent;
import com.calsator.libs.event.MediaVideoEvent;
import com.calsator.libs.report.FlashReportEvent;
import com.calsator.libs.service.FlashService;
import com.calsator.libs.widget.video.MyVideoView;
import com.calsator.libs.widget.video.VideoListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 视频广告播放页面
 */
public class AdMediaVideoActivity extends AdBaseActivity implements View.OnClickListener {
    /**
     * Callers must use these extra keys; initVideo reads both and closes the page if either is
     * missing.
     */
    public static final String EXTRA_BEAN = "bean";
    public static final String EXTRA_EVENT = "event";

    private View headView;
    private ImageView headBackButton;
    private MyVideoView videoView;

    private Context context;
    private FlashBean flashBean;
    private FlashReportEvent reportEvent;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        setContentView(R.layout.qys_activity_media_video);

        bindViews();
        initVideo();
    }

    /**
     * 绑定视图
     */
    private void bindViews() {
        videoView = findViewById(R.id.view_video);
        headView = findViewById(R.id.head_view);
        headBackButton = findViewById(R.id.head_back);
        headBackButton.setOnClickListener(this);
    }

    /**
     * 初始化视频广告
     */
    private void initVideo() {
        Intent intent = getIntent();
        flashBean = (FlashBean) intent.getSerializableExtra(EXTRA_BEAN);
        reportEvent = (FlashReportEvent) intent.getSerializableExtra(EXTRA_EVENT);

        // Without a bean, a report event or a video URL there is nothing to play. The page closes
        // before the listener is wired in, so no callback runs against a null reportEvent.
        if (flashBean == null || reportEvent == null || StringUtils.isEmpty(flashBean.videoUrl)) {
            finish();
            return;
        }

        //加载缩略图
        Glide.with(this).load(flashBean.videoConverUrl).centerCrop().into(videoView.getConverView());
        videoView.load(flashBean.videoUrl, playerListener);
        videoView.start();
    }

    /**
     * 点击处理
     */
    private void handleClick() {
        // AdLauncher.launch runs whenever openDeepLink reports success. The deep-link success
        // report and event 80004 are sent only when the bean actually has a deep link string. A
        // failed open reports a failure and posts 80003.
        boolean launchAppOk = AdLauncher.openDeepLink(context, flashBean.deepLink);

        if (launchAppOk) {
            //跳转应用成功
            AdLauncher.launch(context, flashBean, reportEvent, FlashService.class);

            if (!StringUtils.isEmpty(flashBean.deepLink)) {
                reportEvent.reportDeepLinkSuccess(flashBean);
                postMediaEvent(80004);
            }

        } else {
            reportEvent.reportDeepLinkFail(flashBean);
            postMediaEvent(80003);
        }
    }

    /**
     * Every callback reports through reportEvent, which initVideo has already checked is non-null
     * before load receives this listener.
     */
    private VideoListener playerListener = new VideoListener() {
        @Override
        public void onStart() {
            reportEvent.reportVideoStart(flashBean);
            postMediaEvent(80001);
        }

        @Override
        public void onPause() {
            reportEvent.reportVideoPause(flashBean);
        }

        @Override
        public void onError(String what) {
            reportEvent.reportVideoError(flashBean);
        }

        @Override
        public void onCompletion() {
            reportEvent.reportVideoComplete(flashBean);
            postMediaEvent(80002);
        }

        @Override
        public void onProgress(int percent, int remainingSeconds, int totalSeconds) {

        }

        @Override
        public void onClick() {
            handleClick();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        videoView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoView.onResume();
    }

    @Override
    public void onBackPressed() {
        videoView.onDestroy();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        videoView.onDestroy();

        // reportEvent stays null when initVideo closed the page early, so no close is reported for
        // a video that never played.
        if (reportEvent != null) {
            reportEvent.reportVideoClose(flashBean);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Press and release positions are stored on the bean before the event reaches the views. A
        // click handled during this ACTION_UP therefore already sees them. Touches that arrive
        // before the bean is read are ignored.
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

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The header with the back button shows only in portrait; any other orientation hides it.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            headView.setVisibility(View.VISIBLE);
        } else {
            headView.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdvertEvent(AdvertEvent event) {
        //如果上报事件为空，不触发
        if (event == null || reportEvent == null) {
            return;
        }

        // Only events of advert type 5 are reported by this page; all other types are ignored
        // here.
        if (event.getAdvertType() != 5) {
            return;
        }

        reportEvent.reportAdvertEvent(event.getData());
    }

    /**
     * 发送广告事件
     */
    private void postMediaEvent(int what) {
        // A new event object is created for each post, so a later code never overwrites one
        // already delivered.
        MediaVideoEvent event = new MediaVideoEvent(what);
        EventBus.getDefault().post(event);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.head_back) {
            finish();
        }
    }
}
