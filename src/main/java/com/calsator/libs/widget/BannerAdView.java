/*
 * Shows one banner image for a FlashBean passed in by the caller and reports ready, error, click
 * and close to an AdListener. showAd stamps the bean as advert type 2, creates the reporter once,
 * and loads the image through Glide; the view stays gone until the image arrives. A tap on the
 * banner does one of two things: for a download ad it resolves download info and starts a
 * download, otherwise it tries a deep link and launches the ad. Before either, touch coordinates
 * and the measured view size are written onto the bean. Registration with EventBus follows attach
 * and detach, and type 2 AdvertEvent data is forwarded to the reporter.
 */
package com.calsator.libs.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.transition.Transition;
import com.calsator.libs.R;
import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.config.ErrorCode;
import com.calsator.libs.download.AdDownloadHelper;
import com.calsator.libs.util.AdLauncher;
import com.calsator.libs.util.StringUtils;
import com.calsator.libs.event.AdvertEvent;
import com.calsator.libs.listener.AdListener;
import com.calsator.libs.report.FlashReportEvent;
import com.calsator.libs.report.AdTracker;
import com.calsator.libs.service.FlashService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BannerAdView extends FrameLayout implements View.OnClickListener {

    private final String TAG = BannerAdView.class.getSimpleName();

    private Context context; //上下文
    private FlashBean flashBean; //数据
    private FlashReportEvent reportEvent; //上报

    private ImageView bannerView; //横幅
    private ImageView closeView; //关闭
    private AdListener listener; //回调

    public BannerAdView(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public BannerAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public BannerAdView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.qys_banner_view, this, true);
        bannerView = findViewById(R.id.iv_banner);
        closeView = findViewById(R.id.iv_close);
        // The close button and the whole view both stay hidden until showAd and a successful image
        // load make them visible.
        closeView.setVisibility(GONE);

        setVisibility(GONE);
        bannerView.setOnClickListener(this);
        closeView.setOnClickListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_banner) {
            handleClick();
        } else if (id == R.id.iv_close) {
            notifyClose();
        }
    }

    public void showAd(FlashBean bean, boolean isHideClose, AdListener flashAdListener) {
        // The listener and the bean are replaced on every call. The close visibility is applied
        // even when the bean is null, and in that case the method reports NO_DATA and returns
        // without showing the view.
        listener = flashAdListener;
        flashBean = bean;
        closeView.setVisibility(isHideClose ? GONE : VISIBLE);
        if (flashBean == null) {
            notifyError(ErrorCode.NO_DATA);
            return;
        }
        flashBean.advertType = 2;
        // The reporter is created only for the first non-null bean. Later calls reuse it, which is
        // consistent because every bean here is stamped with type 2.
        if (reportEvent == null) {
            reportEvent = new FlashReportEvent(flashBean.advertType);
        }

        loadImage();
        // The size is recorded here and again in onResourceReady, so the bean also gets the size
        // measured after the drawable is set.
        recordViewSize();
    }

    private void loadImage() {
        String url = getImageUrl();
        // No usable URL hides the view and reports NO_DATA, so the listener hears about it and no
        // request is made.
        if (flashBean == null || StringUtils.isEmpty(url)) {
            setVisibility(GONE);
            notifyError(ErrorCode.NO_DATA);
            return;
        }
        Glide.with(this)
                .load(url)
                .into(new com.bumptech.glide.request.target.CustomTarget<Drawable>() {

                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        // A drawable makes the view visible and fires onAdReady before it is set
                        // on the image.
                        if (resource != null) {
                            setViewShow(true);
                            bannerView.setImageDrawable(resource);
                            recordViewSize();
                        } else {
                            setViewShow(false);
                        }
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });
    }

    private void setViewShow(boolean isShow) {
        // Showing always fires onAdReady and hiding always fires IMAGE_ERROR, so visibility and
        // the callback never disagree.
        setVisibility(isShow ? VISIBLE : GONE);
        if (isShow) {
            notifyReady();
        } else {
            notifyError(ErrorCode.IMAGE_ERROR);
        }
    }

    /**
     * 测量view宽高
     */
    private void recordViewSize() {
        // The Handler is bound to the calling thread's looper. The measured size is read 50 ms
        // later instead of at once, when the view may not yet be measured. If showAd replaced the
        // bean in the meantime, the new bean receives the size.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (flashBean != null) {
                    flashBean.view_width = getMeasuredWidth();
                    flashBean.view_height = getMeasuredHeight();
                }
            }
        }, 50);
    }


    /**
     * 通知失败
     */
    private void notifyError(ErrorCode errorCode) {
        // All four notify helpers guard against a null listener, so showAd can be called with
        // none.
        if (listener != null) {
            listener.onAdError(errorCode.getCode(), errorCode.getMessage());
        }
    }

    /**
     * 通知加载完成
     */
    private void notifyReady() {
        if (listener != null) {
            listener.onAdReady();
        }
    }

    /**
     * 通知点击
     */
    private void notifyClick() {
        if (listener != null) {
            listener.onAdClick();
        }
    }

    /**
     * 通知关闭
     */
    private void notifyClose() {
        if (listener != null) {
            listener.onAdClose();
        }
    }

    /**
     * 获取图片地址
     */
    private String getImageUrl() {
        // imgUrl is preferred and the first entry of imgUrlList is the fallback. If imgUrl is
        // empty and the list is empty or null, the result is null, which loadImage treats as no
        // data.
        if (flashBean == null) return null;
        if (!StringUtils.isEmpty(flashBean.imgUrl))
            return flashBean.imgUrl;

        if (flashBean.imgUrlList != null && flashBean.imgUrlList.size() > 0) {
            return flashBean.imgUrlList.get(0);
        }
        return null;
    }

    private void handleClick() {
        if (flashBean == null || reportEvent == null) {
            return;
        }
        // The listener is told about the click before any macro replacement or reporting.
        notifyClick();

        // The replaced strings are written back onto the bean, so a second tap runs replacement on
        // text that has already been replaced.
        flashBean.ldp = AdTracker.replaceMacros(flashBean.ldp, flashBean);
        flashBean.downUrl = AdTracker.replaceMacros(flashBean.downUrl, flashBean);
        if (AdDownloadHelper.isDownloadAd(flashBean)) {
            //判断是否为下载点击
            reportEvent.reportClick(flashBean);
            AdDownloadHelper.requestDownloadInfo(flashBean, new AdDownloadHelper.DownloadCallback() {
                @Override
                public void onSuccess(String apkUrl, String packageName, String appName) {
                    // The merged bean replaces the field, so later taps and reports use the
                    // resolved download info.
                    flashBean = AdDownloadHelper.mergeDownloadInfo(flashBean, apkUrl, packageName, appName);
                    AdLauncher.startDownload(context, flashBean, reportEvent, FlashService.class);
                }

                @Override
                public void onFail() {
                }
            });
        } else {
            // openLink reports the click itself, so each branch reports exactly one click.
            openLink();
        }
    }

    /**
     * 打开链接
     */
    private void openLink() {
        if (flashBean == null || reportEvent == null) return;
        reportEvent.reportClick(flashBean);
        // The result of openDeepLink decides the branch. When it is true, the ad is launched, and
        // deep link success is reported only if deepLink is non-empty. When it is false, only the
        // failure is reported and nothing is launched.
        if (AdLauncher.openDeepLink(context, flashBean.deepLink)) {
            AdLauncher.launch(context, flashBean, reportEvent, FlashService.class);
            if (!StringUtils.isEmpty(flashBean.deepLink)) {
                reportEvent.reportDeepLinkSuccess(flashBean);
            }
        } else {
            reportEvent.reportDeepLinkFail(flashBean);
        }
    }

    /**
     * 上报
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdvertEvent(AdvertEvent event) {
        if (event == null || reportEvent == null)
            return;
        // Events for other advert types are dropped, because showAd always stamps this view's bean
        // as type 2.
        if (event.getAdvertType() != 2)
            return;
        reportEvent.reportAdvertEvent(event.getData());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Press and release coordinates are stored on the bean before the touch reaches the
        // clickable banner image. The event still goes to the superclass so normal touch handling
        // continues.
        if (flashBean != null) {
            // Only press and release are recorded, with true marking the press. Move and cancel
            // events leave the stored coordinates unchanged.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    flashBean.setCoordinateXY(event, true);
                    break;
                case MotionEvent.ACTION_UP:
                    flashBean.setCoordinateXY(event, false);
                    break;
            }
        }
        return super.dispatchTouchEvent(event);
    }

}
