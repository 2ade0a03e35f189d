/*
 * Shows one feed-style ad inside a LinearLayout: it requests or receives an ad record, inflates
 * one of four layouts by creative type, loads its images with Glide, and turns taps into play,
 * download or deep-link actions. Data enters through start, which asks AdRequester and gets
 * onSuccess or onError back, or through showAd; both paths end in renderAd, which reports the show
 * and calls renderLayout. For the big-picture and picture-group layouts, each image request is
 * tracked in shared maps keyed by copies of the ad's URL list, and once every image of a group has
 * settled an ExtendedAdListener gets a single load-success or load-failed callback. EventBus
 * registration follows window attach and detach, so report events are only forwarded while the
 * view is attached. A separate set of methods estimates the ad height in pixels from the creative
 * type.
 */
package com.calsator.libs.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.calsator.libs.R;
import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.config.ErrorCode;
import com.calsator.libs.download.AdDownloadHelper;
import com.calsator.libs.util.ErrorFactory;
import com.calsator.libs.util.Logger;
import com.calsator.libs.util.ScreenUtils;
import com.calsator.libs.util.TimeUtils;
import com.calsator.libs.util.StringUtils;
import com.calsator.libs.util.AdLauncher;
import com.calsator.libs.event.AdvertEvent;
import com.calsator.libs.event.MediaVideoEvent;
import com.calsator.libs.listener.AdListener;
import com.calsator.libs.listener.ExtendedAdListener;
import com.calsator.libs.report.FlashReportEvent;
import com.calsator.libs.report.AdTracker;
import com.calsator.libs.request.AdRequestCallback;
import com.calsator.libs.request.AdRequester;
import com.calsator.libs.service.FlashService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own click listener for the close button and main layout, and as the callback for
 * AdRequester; ad, reportEvent and listener are replaced on each request or showAd, so only the
 * latest ad is acted on.
 */
public class MediaAdViewOwn extends LinearLayout implements View.OnClickListener,  AdRequestCallback {
    /**
     * Log tag used by the image-target callbacks.
     */
    public static final String TAG = MediaAdViewOwn.class.getName();
    /**
     * Estimated ad height in pixels, written by getAdHeight and getBitmapUrlHeight and read
     * through getViewHeight; it plays no part in layout.
     */
    private int viewHeight = 0;
    /**
     * Used for inflating layouts, for Glide in getBitmapUrlHeight, and for launching play,
     * download and deep-link actions.
     */
    private Context context;
    /**
     * 广告响应对象
     */
    private AdListener listener;
    /**
     * 广告对象
     */
    private FlashBean ad;
    /**
     * 广告上报事件
     */
    private FlashReportEvent reportEvent;
    /**
     * 视图测量尺寸的集合
     */
    private Map<List<String>, int[]> measuredSizes = new ConcurrentHashMap<>();
    /**
     * 图片url与图片urlList的对应集合
     */
    private Map<String, List<String>> picUrlToGroup = new ConcurrentHashMap<>();
    /**
     * 请求图片成功的集合
     */
    private Map<List<String>, List<String>> successGroups = new ConcurrentHashMap<>();
    /**
     * 请求图片失败的集合
     */
    private Map<List<String>, List<String>> failGroups = new ConcurrentHashMap<>();
    /**
     * 已加载图片的缓存
     */
    private Map<List<String>, WeakReference<List<Drawable>>> drawableCache = new ConcurrentHashMap<>();

    public MediaAdViewOwn(Context context) {
        super(context);
        init(context);
    }

    public MediaAdViewOwn(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
    public MediaAdViewOwn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Only the context is stored; views are inflated later, in renderLayout, once an ad is known.
     */
    private void init(Context context) {
        this.context = context;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is what lets onAdvertEvent and onVideoEvent receive posted events; the
        // matching unregister on detach stops the bus from holding this view after it leaves the
        // window.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 开始请求广告
     */
    public void start(String pkg, String key, AdListener listener) {
        // Asks for an ad with zero width and height; the reply arrives in onSuccess or onError.
        this.listener = listener;
        AdRequester.getInstance().requestMediaAd(pkg, key, 0, 0, this);
    }

    /**
     * 开始请求广告
     *
     * @param pkg 广告配置码
     */
    public void start(String pkg, String key,AdListener listener, boolean isDirectShow, int advWidth, int advHeight) {
        this.listener = listener;
        // With isDirectShow, an ad already set by showAd or an earlier onSuccess is rendered again
        // without a new request; its reportEvent exists because both of those paths create one.
        if (isDirectShow) {
            if (ad == null) {
                //直接展示，广告还未获取，则先获取再展示
                AdRequester.getInstance().requestMediaAd(pkg, key, advWidth, advHeight, this);
            } else {
                //直接展示，且广告已获取到
                renderAd();
            }
        } else {
            //如果需要请求广告，则直接请求
            AdRequester.getInstance().requestMediaAd(pkg, key, advWidth, advHeight, this);
        }
    }

    /**
     * 显示广告
     *
     * @param ad bean对象
     */
    public void showAd(FlashBean ad, AdListener listener) {
        this.listener = listener;
        this.ad = ad;
        // A null ad is reported as NO_DATA and nothing is inflated, so views from an earlier ad
        // stay on screen.
        if (this.ad == null) {
            notifyError(ErrorCode.NO_DATA);
            return;
        }
        // Type 5 tags this as a feed ad; onAdvertEvent drops bus events whose type differs.
        this.ad.advertType = 5;
        // An existing reportEvent is kept across showAd calls, unlike onSuccess, which always
        // builds a new one.
        if (reportEvent == null) {
            reportEvent = new FlashReportEvent(this.ad.advertType);
        }
        renderAd();
        // 获取自身宽高供上报使用
        recordViewSize();

    }


    @Override
    public void onSuccess(int requestCode, String info) {
        // Only the first parsed ad is used; a null or empty parse result ends in NO_DATA.
        List<FlashBean> ads = FlashBean.parseJson(info);
        if (ads != null && !ads.isEmpty()) {
            ad = ads.get(0);
            ad.advertType = 5;
            reportEvent = new FlashReportEvent(ad.advertType);
            renderAd();
            // 获取自身宽高供上报使用
            recordViewSize();
        } else {
            notifyError(ErrorCode.NO_DATA);
        }
    }

    @Override
    public void onError(int requestCode, int code, String msg) {
        // Request errors are mapped through ErrorFactory into the same onAdError callback that
        // NO_DATA uses.
        notifyError(ErrorFactory.create(code, msg));
    }

    /**
     * 获取自身宽高供上报使用
     */
    private void recordViewSize() {
        // new Handler() runs the task on the calling thread's Looper; the 50 ms delay gives the
        // freshly inflated layout a chance to be measured, and if it has not been, both sizes are
        // stored as zero.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The ad may have been replaced in the meantime; the size is written onto
                // whichever ad is current when the task runs.
                if (ad != null) {
                    ad.view_width = getMeasuredWidth();
                    ad.view_height = getMeasuredHeight();
                    Logger.debug("lwl", "信息流广告:width=" + ad.view_width + ";height=" + ad.view_height);
                }
            }
        }, 50);
    }

    /**
     * 渲染广告视图
     */
    private void renderAd() {
        if (ad == null) {
            notifyError(ErrorCode.NO_DATA);
            return;
        }
        // The listener hears onAdReady before the show is reported and before any child view is
        // inflated, so it cannot rely on the ad views existing yet.
        notifyReady();
        reportEvent.reportShow(ad);
        renderLayout(ad.creativeType);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Only the close button leads to a callback; a tap on the main layout matches neither
        // branch and does nothing here, and ad clicks go through the public bnBusiness instead.
        if (id != R.id.layout_main && id == R.id.iv_close) {
            onCloseClicked();
        }
    }


    /**
     * 点击关闭按钮
     */
    private void onCloseClicked() {
        notifyClose();
    }

    /**
     * 处理广告点击
     */
    public void bnBusiness(float down_x, float down_y, float up_x, float up_y) {
        // Needs both an ad and its report event, which showAd and onSuccess set together; before
        // any ad arrives the call is ignored.
        if (ad == null || reportEvent == null) {
            return;
        }
        /*window*/
        ad.window_down_x = down_x;
        ad.window_down_y = down_y;
        ad.window_up_x = up_x;
        ad.window_up_y = up_y;
        /*view*/
        ad.view_down_x = down_x;
        ad.view_down_y = down_y;
        ad.view_up_x = up_x;
        ad.view_up_y = up_y;
        /*替换macro*/
        ad.ldp = AdTracker.replaceMacros(ad.ldp, ad);
        ad.downUrl = AdTracker.replaceMacros(ad.downUrl, ad);

        // The listener is told of the click before any action, whichever branch runs next.
        notifyClick();

        // Branch order decides the action: a type-8 ad with a video URL always plays, even if it
        // is also a download ad; otherwise a download ad downloads, and anything else goes to the
        // deep link.
        if (ad.creativeType == 8 && !StringUtils.isEmpty(ad.videoUrl)) {
            // 视频广告直接播放视频
            reportEvent.reportClick(ad);
            AdLauncher.playVideo(context, ad, reportEvent);
            return;
        }
        if (AdDownloadHelper.isDownloadAd(ad)) {
            /*需要下载*/
            reportEvent.reportClick(ad);
            AdDownloadHelper.requestDownloadInfo(ad, new AdDownloadHelper.DownloadCallback() {
                @Override
                public void onSuccess(String apkUrl, String packageName, String appName) {
                    // The merged ad replaces the field, so later clicks see the resolved APK URL,
                    // package name and app name.
                    ad = AdDownloadHelper.mergeDownloadInfo(ad, apkUrl, packageName, appName);
                    AdLauncher.startDownload(context, ad, reportEvent, FlashService.class);
                }

                @Override
                public void onFail() {

                }
            });
        } else {
            /*不需要下载，启动深链*/
            openDeepLink();
        }
    }

    private void openDeepLink() {
        if (ad == null || reportEvent == null) {
            return;
        }
        reportEvent.reportClick(ad);
        // When the deep link cannot be opened, only the failure is reported and launch does not
        // run.
        if (AdLauncher.openDeepLink(context, ad.deepLink)) {
            AdLauncher.launch(context, ad, reportEvent, FlashService.class);
            // Deep-link success is reported only when a deep link is present. When openDeepLink
            // passes with an empty deep link, only launch runs.
            if (!StringUtils.isEmpty(ad.deepLink)) {
                reportEvent.reportDeepLinkSuccess(ad);
            }
        } else {
            reportEvent.reportDeepLinkFail(ad);
        }
    }

    /**
     * 获取广告图片
     */
    private String getImageUrl(FlashBean ad) {
        // Prefers the single imgUrl, falls back to the first entry of imgUrlList, and returns null
        // when both are empty; callers pass the result to Glide or wrap it with nullToEmpty.
        if (ad == null) {
            return null;
        }
        if (!StringUtils.isEmpty(ad.imgUrl)) {
            return ad.imgUrl;
        } else if (ad.imgUrlList != null && ad.imgUrlList.size() > 0) {
            return ad.imgUrlList.get(0);
        }
        return null;
    }


    /**
     * 通知错误响应
     */
    private void notifyError(ErrorCode code) {
        // Every notify helper drops the event when no listener has been set, so the view can
        // render without one.
        if (listener != null) {
            listener.onAdError(code.getCode(), code.getMessage());
        }
    }

    /**
     * 通知渲染完成
     */
    private void notifyReady() {
        if (listener != null) {
            listener.onAdReady();
        }
    }

    /**
     * 通知点击响应
     */
    private void notifyClick() {
        if (listener != null) {
            listener.onAdClick();
        }
    }

    /**
     * 通知关闭响应
     */
    private void notifyClose() {
        if (listener != null) {
            listener.onAdClose();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdvertEvent(AdvertEvent event) {
        // reportEvent stays null until an ad is received, so events posted before that are
        // dropped, not queued.
        if (event == null || reportEvent == null) {
            return;
        }
        // Only events for advert type 5, the type this view assigns to its ad, are forwarded.
        if (event.getAdvertType() != 5) {
            return;
        }
        reportEvent.reportAdvertEvent(event.getData());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoEvent(MediaVideoEvent event) {
        if (event == null || reportEvent == null) {
            return;
        }
        // Video events carry no type check and are forwarded for whatever ad this view holds.
        reportEvent.reportVideoEvent(event.getEventData());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Down and up coordinates are written onto the ad before children get the event, with true
        // marking the down; the event always continues to the normal dispatch.
        if (ad != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    ad.setCoordinateXY(ev, true);
                    break;

                case MotionEvent.ACTION_UP:
                    ad.setCoordinateXY(ev, false);
                    break;
            }
        }

        return super.dispatchTouchEvent(ev);
    }


    //<editor-fold desc="渲染布局">

    public static final int FEED_IMG_SIZE_THREE = 3;
    public static final int FEED_IMG_SIZE_ONE = 1;
    /**
     * 广告的布局方式
     *
     * @param type 广告创意类型
     */
    private void renderLayout(int type) {
        // Clearing first keeps a second render from stacking a new layout beside the old one.
        removeAllViews();
        View childView = null;
        // Creative types 7, 8 and 5 pick the small-picture, video and picture-group layouts; any
        // other value gets the big-picture layout.
        switch (type) {

            case 7:                                    // 小图片
                // With attachToRoot true, inflate returns this view itself, so each bind method
                // searches the whole hierarchy by id.
                childView = LayoutInflater.from(context).inflate(R.layout.qys_item_media_small_pic, this, true);
                bindSmallPicView(childView, type);
                break;
            case 8:                                        // 视频
                childView = LayoutInflater.from(context).inflate(R.layout.qys_item_media_video, this, true);
                bindVideoView(childView);
                break;
            case 5:                                        // 图片组
                childView = LayoutInflater.from(context).inflate(R.layout.qys_item_media_array_pic, this, true);
                bindArrayPicView(childView, type);
                break;
            default:                                       // 大图片
                childView = LayoutInflater.from(context).inflate(R.layout.qys_item_media_big_pic, this, true);
                bindBigPicView(childView, type);

                break;
        }
    }

    /**
     * 渲染组图
     *
     * @param view 组图布局
     */
    private void bindArrayPicView(View view, int type) {
        View mLayoutMain = view.findViewById(R.id.layout_main);
        TextView mTvTitle = view.findViewById(R.id.tv_title);
        ImageView mIvPic1 = view.findViewById(R.id.iv_pic1);
        ImageView mIvPic2 = view.findViewById(R.id.iv_pic2);
        ImageView mIvPic3 = view.findViewById(R.id.iv_pic3);
        TextView mpTvLabel = view.findViewById(R.id.tv_label);
        ImageButton mIvClose = view.findViewById(R.id.iv_close);
        // Click listeners are wired before the null check, so the close button works even when no
        // ad is set.
        mIvClose.setOnClickListener(this);
        mLayoutMain.setOnClickListener(this);
        if (ad == null) {
            return;
        }
        mTvTitle.setText(StringUtils.nullToEmpty(ad.title));
        mpTvLabel.setText(StringUtils.nullToEmpty(ad.description));

        List<String> imgUrlList = ad.imgUrlList;
        // With fewer than three URLs the texts are set but no image loads and no group is tracked,
        // so an ExtendedAdListener gets no load callback; only the first three URLs are ever
        // loaded.
        if (imgUrlList == null || imgUrlList.size() < FEED_IMG_SIZE_THREE) {
            return;
        }

        // Keys are fresh copies because the group registered in picUrlToGroup below is shrunk as
        // images settle. A key whose contents changed would no longer match its entry. The group is
        // a copy too, so the ad's own list stays whole while cached images settle mid-loop.
        List<String> imgGroup = new ArrayList<String>(imgUrlList);
        successGroups.put(new ArrayList<String>(imgUrlList), new ArrayList<String>());
        failGroups.put(new ArrayList<String>(imgUrlList), new ArrayList<String>());
        drawableCache.put(new ArrayList<String>(imgUrlList), new WeakReference(new ArrayList<Drawable>()));
        // Example with URLs a, b, c: all three map to one group [a, b, c]; a loads (group [b, c],
        // success [a]), b fails (group [c], fail [b]), c loads (group empty, success [a, c]), and
        // that last target sends onAdViewLoadSuccess with [a, c] and [b].
        picUrlToGroup.put(imgUrlList.get(0), imgGroup);
        // Each URL is registered before its own load starts because Glide can deliver a
        // memory-cached image synchronously inside into.
        loadImage(imgUrlList, imgUrlList.get(0), mIvPic1, type);
        picUrlToGroup.put(imgUrlList.get(1), imgGroup);
        loadImage(imgUrlList, imgUrlList.get(1), mIvPic2, type);
        picUrlToGroup.put(imgUrlList.get(2), imgGroup);
        loadImage(imgUrlList, imgUrlList.get(2), mIvPic3, type);
    }

    /**
     * 加载图片，监听成功和失败并做记录
     *
     * @param imgUrlList 一个广告的所有图片
     * @param url        需要请求的图片
     * @param iv         目标imageView
     */
    private void loadImage(List<String> imgUrlList, String url, ImageView iv, int type) {
        // RGB_565 stores two bytes per pixel instead of four and drops alpha; Glide.with(this)
        // ties the request to the lifecycle of the view's host.
        Glide.with(this)
                .load(url)
                .format(DecodeFormat.PREFER_RGB_565)
                .into(new AdImageTarget(imgUrlList, url, iv, type));
    }

    /**
     * 渲染大图
     *
     * @param view 大图布局
     */
    private void bindBigPicView(View view, int type) {
        View mLayoutMain = view.findViewById(R.id.layout_main);
        TextView mTvTitle = view.findViewById(R.id.tv_title);
        ImageView mIvPic = view.findViewById(R.id.iv_pic);
        TextView mpTvLabel = view.findViewById(R.id.tv_label);
        ImageButton mIvClose = view.findViewById(R.id.iv_close);
        mIvClose.setOnClickListener(this);
        mLayoutMain.setOnClickListener(this);
        if (ad == null) {
            return;
        }
        //set scale_type
        mIvPic.setScaleType(ImageView.ScaleType.FIT_XY);
        mTvTitle.setText(StringUtils.nullToEmpty(ad.title));
        mpTvLabel.setText(StringUtils.nullToEmpty(ad.description));
        String picUrl = StringUtils.nullToEmpty(getImageUrl(ad));
        List<String> imgUrlList = new ArrayList<>();
        imgUrlList.add(picUrl);
        // When there is no image URL, the group holds a single empty entry, as the maps take no
        // null key; its load fails.
        picUrlToGroup.put(picUrl, imgUrlList);
        drawableCache.put(new ArrayList<String>(imgUrlList), new WeakReference(new ArrayList<Drawable>()));
        successGroups.put(new ArrayList<String>(imgUrlList), new ArrayList<String>());
        failGroups.put(new ArrayList<String>(imgUrlList), new ArrayList<String>());
        // The single-entry group means the first result, success or failure, completes the group
        // and fires the ExtendedAdListener callback.
        loadImage(imgUrlList, imgUrlList.get(0), mIvPic, type);
    }

    /**
     * 渲染小图
     *
     * @param view 小图布局
     */
    private void bindSmallPicView(View view, int type) {
        View mLayoutMain = view.findViewById(R.id.layout_main);
        TextView mTvTitle = view.findViewById(R.id.tv_title);
        ImageView mIvPic = view.findViewById(R.id.iv_pic);
        TextView mpTvLabel = view.findViewById(R.id.tv_label);
        ImageButton mIvClose = view.findViewById(R.id.iv_close);
        mIvClose.setOnClickListener(this);
        mLayoutMain.setOnClickListener(this);
        if (ad == null) {
            return;
        }
        mTvTitle.setText(StringUtils.nullToEmpty(ad.title));
        mpTvLabel.setText(StringUtils.nullToEmpty(ad.description));
        // Loaded straight into the view with no custom target, so small-picture ads never produce
        // onAdViewLoadSuccess or onAdViewLoadFailed.
        Glide.with(this)
                .load(getImageUrl(ad))
                .into(mIvPic);
    }

    /**
     * 渲染视频
     *
     * @param view 视频布局
     */
    private void bindVideoView(View view) {
        View mLayoutMain = view.findViewById(R.id.layout_main);
        TextView mTvTitle = view.findViewById(R.id.tv_title);
        ImageView mIvPic = view.findViewById(R.id.iv_pic);
        TextView mpTvLabel = view.findViewById(R.id.tv_label);
        ImageButton mIvClose = view.findViewById(R.id.iv_close);
        TextView mTvTime = view.findViewById(R.id.tv_time);
        mIvClose.setOnClickListener(this);
        mLayoutMain.setOnClickListener(this);
        if (ad == null) {
            return;
        }
        mTvTime.setText(TimeUtils.formatDuration(ad.videoDuration));
        mTvTitle.setText(StringUtils.nullToEmpty(ad.title));
        mpTvLabel.setText(StringUtils.nullToEmpty(ad.description));
        // The cover comes from videoConverUrl, not getImageUrl, and like the small picture it is
        // not tracked in the group maps.
        Glide.with(this)
                .load(ad.videoConverUrl)
                .into(mIvPic);
    }

    //</editor-fold>


    //<editor-fold desc="加载图片">

    /**
     * 图片加载监听
     */
    private class AdImageTarget extends CustomTarget<Drawable> {
        /**
         * Per-request state: a private copy of the ad's URL list used as the map key, the one URL
         * this target loads, its ImageView, and the creative type handed back to the listener.
         */
        private List<String> imgUrlList;
        private String url;
        private ImageView iv;
        private int type;


        /**
         * @param imgUrlList 图片url列表
         * @param url        需要请求的图片url
         * @param iv         目标imageView
         */
        AdImageTarget(List<String> imgUrlList, String url, ImageView iv, int type) {
            // Copying keeps the key stable; lookups still hit entries made in the bind methods
            // because ArrayList equality and hash codes depend only on contents.
            this.imgUrlList = new ArrayList<>(imgUrlList);
            this.url = url;
            this.iv = iv;
            this.type = type;
        }

        @Override
        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
            // The drawable is shown whatever the listener is; the bookkeeping below only runs for
            // an ExtendedAdListener and for URLs still registered in picUrlToGroup.
            iv.setImageDrawable(resource);
            if (listener != null && listener instanceof ExtendedAdListener && picUrlToGroup.get(url) != null) {
                List<String> imgGroup = picUrlToGroup.get(url);
                if (imgGroup != null && imgGroup.size() > 0) {
                    // Removing the URL marks it settled; the group list is shared by every target
                    // of the same ad, so its size counts images still pending.
                    imgGroup.remove(url);

                    //设置Drawable到缓存，并添加到处理完成的集合中
                    WeakReference<List<Drawable>> weakReference = drawableCache.get(imgUrlList);
                    // A missing entry, or a reference whose list was collected, is replaced by a
                    // fresh list, so drawables added before a collection are lost and the callback
                    // sees only later ones.
                    if (weakReference == null) {
                        weakReference = new WeakReference<>(new ArrayList<Drawable>());
                    }
                    List<Drawable> weakList = weakReference.get();
                    if (weakList == null) {
                        weakList = new ArrayList<Drawable>();
                        weakReference = new WeakReference<List<Drawable>>(weakList);
                    }
                    weakList.add(resource);

                    drawableCache.put(imgUrlList, weakReference);

                    // Success URLs accumulate per group in the order loads finish; the list is put
                    // back in case it had to be created here.
                    List<String> urls = successGroups.get(imgUrlList);
                    if(urls == null){
                        urls = new ArrayList<>();
                    }
                    urls.add(url);
                    successGroups.put(imgUrlList, urls);

                    int[] viewMeasure = measuredSizes.get(imgUrlList);
                    // The view size is taken at the first success where it is positive; a missing
                    // or zero value, as before layout, is measured again on the next success.
                    if (viewMeasure == null || viewMeasure[0] <= 0 || viewMeasure[1] <=0) {
                        viewMeasure = new int[]{getMeasuredWidth(), getMeasuredHeight()};
                        measuredSizes.put(imgUrlList, viewMeasure);
                    }
                    Logger.info(TAG, "onResourceReady viewMeasureW: " + viewMeasure[0]);
                    Logger.info(TAG, "onResourceReady viewMeasureH: " + viewMeasure[1]);
                    // Only the target that empties the group reports, handing over the cache
                    // reference, the size, the successes and any failures so far.
                    if (imgGroup.size() <= 0) {
                        ((ExtendedAdListener) listener).onAdViewLoadSuccess(type, weakReference, viewMeasure, urls, failGroups.get(imgUrlList));
                    }
                }
            }
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {
            Logger.debug("onLoadCleared", "placeholder: " + placeholder);
        }

        @Override
        public void onLoadFailed(@Nullable Drawable errorDrawable) {
            // Failures are recorded before the listener check, so failGroups fills even when no
            // ExtendedAdListener is set.
            super.onLoadFailed(errorDrawable);
            /*显示加载失败图片*/
            iv.setImageResource(R.drawable.qys_ic_loading_fail);

            List<String> failedUrls = failGroups.get(imgUrlList);
            if (failedUrls == null) {
                failedUrls = new ArrayList<>();
            }
            failedUrls.add(url);
            failGroups.put(imgUrlList, failedUrls);

            if (listener != null && listener instanceof ExtendedAdListener && picUrlToGroup.get(url) != null) {
                List<String> imgGroup = picUrlToGroup.get(url);
                if (imgGroup != null && imgGroup.size() > 0) {
                    imgGroup.remove(url);
                   // The success list is read now so the final branch can tell whether any image
                   // in the group loaded.
                   final List<String> urls = successGroups.get(imgUrlList);
                    if (imgGroup.size() <= 0) {
                        // measuredSizes is only filled in onResourceReady, so when every image of
                        // a group failed this size is null and is passed on as null.
                        int[] viewMeasure = measuredSizes.get(imgUrlList);
                        if (viewMeasure != null ) {
                            Logger.info(TAG, "onLoadFailed viewMeasureW: " + viewMeasure[0]);
                            Logger.info(TAG, "onLoadFailed viewMeasureH: " + viewMeasure[1]);
                        }

                        // At least one success turns the group into a load success with the
                        // failures attached; with none, the listener gets onAdViewLoadFailed with
                        // Glide's error drawable, which may be null.
                        if (urls != null && urls.size() > 0){
                            ((ExtendedAdListener) listener).onAdViewLoadSuccess(
                                    type, drawableCache.get(imgUrlList), viewMeasure, urls, failedUrls);
                        } else {
                            ((ExtendedAdListener) listener).onAdViewLoadFailed(
                                    type, errorDrawable ,viewMeasure, failedUrls);
                        }

                    } else {
                        // While images are still pending, each remaining URL is pointed again at
                        // the shared group list.
                        for (String str : imgGroup) {
                            picUrlToGroup.put(str, imgGroup);
                        }
                    }
                }
            }
        }
    }

    //</editor-fold>


    //<editor-fold desc="测量高度">

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height mode is only stored and logged; it does not change the size measured by the
        // superclass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureMode = MeasureSpec.getMode(heightMeasureSpec);
        if (measureMode == MeasureSpec.AT_MOST) {
            Logger.debug("mediaAdView", "onMeasure:wrap_content");
        } else if (measureMode == MeasureSpec.EXACTLY) {
            Logger.debug("mediaAdView", "onMeasure:match_parent或固定高度");
        } else if (measureMode == MeasureSpec.UNSPECIFIED) {
            Logger.debug("mediaAdView", "onMeasure:未知");
        } else {
            Logger.debug("mediaAdView", "onMeasure:以上都不是");
        }
    }

    /**
     * Height MeasureSpec mode from the most recent onMeasure pass.
     */
    private int measureMode;

    //计算广告高度：描述区域高度加图片高度
    public void getBitmapUrlHeight(String url) {

        // Starts from a fixed 55 dp text area converted to pixels; the bitmap height is added only
        // when Glide delivers it, so getViewHeight called right away returns just the text area,
        // and a failed load leaves it there. Example: a bitmap 300 px high makes the value 55 dp
        // in pixels plus 300.
        int adDesHeight = ScreenUtils.dpToPx(55.0F);
        viewHeight = adDesHeight;
        Glide.with(context)
                .asBitmap()
                .load(url)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        viewHeight = viewHeight + resource.getHeight();
                    }
                });

    }

    /**
     * Returns whatever the last getAdHeight call or bitmap load left, or 0 before either has run.
     */
    public int getViewHeight() {
        return viewHeight;
    }

    public void getAdHeight(FlashBean ad) {
        if(ad == null){
            return;
        }
        // Types 7 and 5 get fixed heights of 100 dp and 135 dp; every other type, video type 8
        // included, adds the height of the image from getImageUrl to the 55 dp text area,
        // asynchronously.
        int type = ad.creativeType;

        Logger.debug("mediaAdView", "onMeasure:type" + type);
        switch (type) {
            case 7:                                    // 小图片
                viewHeight = ScreenUtils.dpToPx(100.0F);

                break;
            case 5:                                        // 图片组
                viewHeight = ScreenUtils.dpToPx(135.0F);

                break;
            default:
                getBitmapUrlHeight(getImageUrl(ad));
                break;
        }
    }

    //</editor-fold>

}
