/*
 * Interstitial image ad shown as its own activity. initDialog requests a dialog ad, takes the
 * first parsed FlashBean and starts this activity with it. onCreate registers on EventBus, marks
 * the bean as advert type 3, reports a show and loads the image through Glide. A tap on the close
 * button or on the image ends the page. Before that, an image tap rewrites macros in the landing
 * and download URLs, then either starts an APK download or tries the deep link.
 * DialogCallbackEvent posts report the dialog state: type 2 when the ad has no image, 4 on an
 * image tap and 5 when the dialog goes away.
 */
package com.calsator.libs.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.transition.Transition;
import com.calsator.libs.R;
import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.download.AdDownloadHelper;
import com.calsator.libs.util.AdLauncher;
import com.calsator.libs.util.Logger;
import com.calsator.libs.util.StringUtils;
import com.calsator.libs.event.AdvertEvent;
import com.calsator.libs.event.DialogCallbackEvent;
import com.calsator.libs.report.FlashReportEvent;
import com.calsator.libs.report.AdTracker;
import com.calsator.libs.request.AdRequestCallback;
import com.calsator.libs.request.AdRequester;
import com.calsator.libs.service.FlashService;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 插屏广告
 */
public class DialogAdvertActivity extends Activity implements View.OnClickListener {
    public static final String EXTRA_BEAN = "bean";

    /**
     * 加载Dialog广告
     *
     * @param posId    广告posId
     */
    public static void initDialog(String posId, String userId, Activity activity) {
        // Passes a screen width and height of 0 to the request when the caller has none to give.
        initDialog(posId, userId, activity, 0, 0);
    }

    public static void initDialog(String posId, String userId, final Activity activity, final int screenWidth, final int screenHeight) {
        AdRequester.getInstance().requestDialogAdvert(posId, userId, screenWidth, screenHeight, new AdRequestCallback() {
            // Belongs to this one request and is separate from the activity's own callbackEvent. A
            // type 2 post here therefore does not affect the activity's check in onDestroy.
            private DialogCallbackEvent callbackEvent;

            @Override
            public void onSuccess(int what, String body) {
                List<FlashBean> beanList = FlashBean.parseJson(body);


                // A null or empty list ends the request without posting any callback type.
                if (beanList == null || beanList.isEmpty()) {
                    return;
                }

                FlashBean bean = beanList.get(0);
                // Checks imgUrl and then imgUrlList, as the activity does. On failure, type 2 is
                // posted and no activity starts.
                if (StringUtils.isEmpty(bean.imgUrl) && (bean.imgUrlList == null || bean.imgUrlList.isEmpty())) {
                    reportCallback(2);
                    return;
                }

                Intent intent = new Intent(activity, DialogAdvertActivity.class);
                intent.putExtra(EXTRA_BEAN, bean);
                activity.startActivity(intent);
            }

            @Override
            public void onError(int what, int code, String msg) {
            }

            private void reportCallback(int type) {
                if (callbackEvent == null) {
                    callbackEvent = new DialogCallbackEvent();
                }
                callbackEvent.setType(type);
                EventBus.getDefault().post(callbackEvent);
            }
        });
    }

    private FlashBean flashBean;

    private FlashReportEvent reportEvent;

    private ImageView flashImageView;

    private ImageView closeImageView;
    private Context context;
    private DialogCallbackEvent callbackEvent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.qys_activity_dialog_advert);

        context = this;

        //从Intent中获取数据、注册当前接收结果
        setupFromIntent();
        bindViews();
        loadImage();
    }

    /**
     * 读取广告数据
     */
    private void setupFromIntent() {
        // Registration happens before the null check, so the unregister in onDestroy stays paired
        // with it even when the page finishes at once.
        EventBus.getDefault().register(this);

        Intent intent = getIntent();
        flashBean = (FlashBean) intent.getSerializableExtra(EXTRA_BEAN);

        if (flashBean == null) {
            finish();
            return;
        }
        // Type 3 is fixed here, and onAdvertEvent filters for the same type.
        flashBean.advertType = 3;
        reportEvent = new FlashReportEvent(flashBean.advertType);

        // finish() only schedules the close; onCreate still goes on to bindViews and loadImage.
        if (StringUtils.isEmpty(getImageUrl())) {
            finish();
        }
    }


    private void bindViews() {
        flashImageView = findViewById(R.id.iv_flash);
        closeImageView = findViewById(R.id.iv_close);

        flashImageView.setOnClickListener(this);
        closeImageView.setOnClickListener(this);
    }

    /**
     * 加载图片
     */
    private void loadImage() {
        // A null reportEvent means the bean was missing, so nothing is shown or reported.
        if (reportEvent == null) {
            return;
        }
        reportEvent.reportShow(flashBean);
        String url = getImageUrl();
        // A CustomTarget lets the drawable be set by hand, and the view is then measured once the
        // image is in place.
        Glide.with(this).load(url).into(new com.bumptech.glide.request.target.CustomTarget<Drawable>() {
            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                if (resource != null) {
                    flashImageView.setImageDrawable(resource);
                    recordViewSize();
                } else {
                    finish();
                }
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {

            }
        });
    }

    /**
     * Returns imgUrl when it is non-empty, else the first entry of imgUrlList, else null. For
     * example, an empty imgUrl with the list [a, b] gives a.
     */
    private String getImageUrl() {
        if (flashBean == null) {
            return null;
        }

        String url = null;

        if (!StringUtils.isEmpty(flashBean.imgUrl)) {
            url = flashBean.imgUrl;
        } else if (flashBean.imgUrlList != null && flashBean.imgUrlList.size() > 0) {
            url = flashBean.imgUrlList.get(0);
        }
        return url;
    }

    /**
     * 记录视图View尺寸大小
     */
    private void recordViewSize() {
        // The 50 ms delay lets layout run after setImageDrawable, so the stored width and height
        // are those of the view showing the image.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (flashBean != null) {
                    flashBean.view_width = flashImageView.getMeasuredWidth();
                    flashBean.view_height = flashImageView.getMeasuredHeight();

                    Logger.log("AdLog", "插屏广告:width=" + flashBean.view_width + ";height=" + flashBean.view_height);
                }
            }
        }, 50);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Posting type 5 before finish also stops onDestroy from posting it a second time.
        if (id == R.id.iv_close) {
            //点击关闭按钮
            postCallback(5);
            finish();

        } else if (id == R.id.iv_flash) {
            handleFlashClick();
        }
    }

    /*
     * 重新设置url
     */
    private void handleFlashClick() {
        if (flashBean == null || reportEvent == null) {
            finish();
            return;
        }

        // Macros in the landing and download URLs are filled from the bean before it is handed to
        // either the download path or the landing path.
        flashBean.ldp = AdTracker.replaceMacros(flashBean.ldp, flashBean);
        flashBean.downUrl = AdTracker.replaceMacros(flashBean.downUrl, flashBean);

        // Type 4 is posted on every click before branching. Every exit path then posts 5, and
        // onDestroy posts 5 only when it was not posted yet.
        postCallback(4);
        boolean isApkDownload = AdDownloadHelper.isDownloadAd(flashBean);

        // Download ads report the click here, while the landing path reports its own click in
        // openLanding. Each tap therefore reports exactly one click.
        if (isApkDownload) {
            reportEvent.reportClick(flashBean);
            //apk点击下载
            AdLauncher.startDownload(context, flashBean, reportEvent, FlashService.class);
            postCallback(5);
            finish();

        } else {
            openLanding();
        }
    }

    /**
     * 点击H5落地页
     */
    private void openLanding() {
        if (flashBean == null || reportEvent == null) {
            finish();
            return;
        }

        reportEvent.reportClick(flashBean);
        boolean launchAppOk = AdLauncher.openDeepLink(context, flashBean.deepLink);

        // As in the video page, launch runs on any successful open, and the deep-link success
        // report is sent only when a deep link string exists.
        if (launchAppOk) {
            //跳转应用成功
            AdLauncher.launch(context, flashBean, reportEvent, FlashService.class);

            if (!StringUtils.isEmpty(flashBean.deepLink)) {
                reportEvent.reportDeepLinkSuccess(flashBean);
            }

        } else {
            reportEvent.reportDeepLinkFail(flashBean);
        }

        postCallback(5);
        finish();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Posted here only if no exit path posted it, so type 5 arrives once for one dialog.
        if (callbackEvent == null || callbackEvent.getType() != 5) {
            postCallback(5);
        }
        // Pairs with the registration in setupFromIntent, which runs for every page that is
        // created.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdvertEvent(AdvertEvent event) {
        //如果上报事件为空，不触发
        if (event == null || reportEvent == null) {
            return;
        }

        // Only events of advert type 3, the type set on this bean, are reported.
        if (event.getAdvertType() != 3) {
            return;
        }
        reportEvent.reportAdvertEvent(event.getData());
    }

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

    /**
     * One DialogCallbackEvent instance is reused for every post. onDestroy reads its type field to
     * tell whether type 5 was already sent.
     */
    private void postCallback(int type) {
        if (callbackEvent == null) {
            callbackEvent = new DialogCallbackEvent();
        }
        callbackEvent.setType(type);
        EventBus.getDefault().post(callbackEvent);
    }
}
