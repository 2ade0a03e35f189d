/*
 * Adapts Baidu native feed ads to the common feed-ad adapter interface. preload checks the request
 * and posts a task that initializes the Baidu SDK and sends the ad request. A private listener
 * turns the returned responses into BaiduFeedData items and hands them to the load listener.
 * registerViewForInteraction later places one response into a caller's container and forwards
 * click and exposure callbacks. mStatusCode moves from 0 up to 3, or to 4 on error, and each stage
 * sends a tracking event through reportEvent.
 */
package com.valretix.room_baidu.platform.feed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.mobad.feeds.NativeErrorCode;
import com.baidu.mobad.feeds.NativeResponse;
import com.baidu.mobad.feeds.b_2;
import com.baidu.mobad.feeds.f;
import com.baidu.mobads.component.XNativeView;
import com.valretix.ads.api.FeedAdLoadListener;
import com.valretix.ads.api.FeedAdParams;
import com.valretix.ads.api.MGFeedData;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.bean.AdRequest;
import com.valretix.openapi.MGFeedAd;
import com.valretix.platform.feed.BaseFeedAdAdapter;
import com.valretix.platform.feed.FeedAdLayout;
import com.valretix.room_baidu.platform.thirdparty.BaiDuSDKController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaiduFeed extends BaseFeedAdAdapter{

    private static final String TAG = "ValretixAds_BaiduFeed";

    private Context mContext;
    private FeedAdParams mFeedAdParams;
    private String mBlockId;
    private MGFeedAd.FeedADInteractCallback mInteractionListener;
    private FeedAdLoadListener mLoadListener;
    /**
     * Created only inside the task that preload posts, so it stays null until that task has run.
     */
    private ProxyListener mProxyListener;
    private int mStatusCode = 0; // 0:未开始；1：开始加载；2:加载完成; 3:已回调加载结果; 4:出错
    /**
     * Maps each raw NativeResponse to the BaiduFeedData built for it. Entries build up across
     * loads and are not removed here.
     */
    private Map<Object, MGFeedData> mDataTable = new HashMap<>();

    public BaiduFeed(){
        mProxyListener = null;
    }

    @Override
    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public void preload(Context context, AdRequest adRequest, FeedAdLoadListener listener) {
        LogUtil.d(TAG, "preload: ");

        // Both failure paths set status 4 and report code 4001 without posting a task, so no SDK
        // request is made.
        if (context == null || adRequest == null || TextUtils.isEmpty(adRequest.getOurBlockId())
                || adRequest.getAdRequestParams() == null){
            mStatusCode = 4;
            if (listener != null){
                listener.onAdError(4001, "Invalid arguments.");
            }
            return;
        }

        Object objParams = adRequest.getAdRequestParams();
        if (objParams instanceof FeedAdParams){
            this.mBlockId = adRequest.getOurBlockId();
            mFeedAdParams = (FeedAdParams)objParams;
            mContext = context;
            mLoadListener = listener;
            mStatusCode = 1;
        }else{
            mStatusCode = 4;
            if (listener != null){
                listener.onAdError(4001, "Invalid arguments.");
            }
            return;
        }

        // Runs through the inherited postTask. The app key, the third-party block id and the
        // platform name used here and in reportEvent come from the base adapter, not from this
        // request.
        postTask(new Runnable(){
            @Override
            public void run() {
                BaiDuSDKController.getInstance().init(mContext, mThirdPartyAppKey);
                mProxyListener = new ProxyListener();
                b_2 mBaiduNativeManager = new b_2(mContext, mThirdPartyBlockId, mProxyListener);

                f requestParameters = new f.a_2()
                        .setWidth(mFeedAdParams.getImageAcceptedWidth())
                        .setHeight(mFeedAdParams.getImageAcceptedHeight())
                        .downloadAppConfirmPolicy(1)
                        .build();
                // 当前仅移动网络不下载视频，wifi 网络状态下才下载
                mBaiduNativeManager.setCacheVideoOnlyWifi(true);
                // The 03 event is sent before makeRequest, so it is reported even when the request
                // then fails.
                reportEvent("03");
                mBaiduNativeManager.makeRequest(requestParameters);
            }
        });
    }

    @Override
    public void registerViewForInteraction(ViewGroup parent, ViewGroup viewContainer, List<View> clickTargetViews,
                                           List<View> clickBoundingViews, Object dataObject, MGFeedAd.FeedADInteractCallback callback) {
        // Needs a finished load first: mProxyListener must already exist, and dataObject must be a
        // key of mDataTable, or the listener is given a null wrapper.
        mProxyListener.setFeedAd(mDataTable.get(dataObject));
        LogUtil.d(TAG, "[Baidu] Register view, current item view is visible? " +
                isVisibleToUser(parent));
        mInteractionListener = callback;

        // The container is cleared before the type check, so any object that is not a
        // NativeResponse leaves it empty and only logs a warning.
        viewContainer.removeAllViews();
        if (dataObject instanceof NativeResponse){
            reportEvent("14");
            NativeResponse response = (NativeResponse) dataObject;
            FeedAdLayout adLayout = new FeedAdLayout(mContext);
            // The ad layout takes the accepted image width and height from preload, the same
            // values sent in the request.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    mFeedAdParams.getImageAcceptedWidth(),
                    mFeedAdParams.getImageAcceptedHeight());
            adLayout.setLayoutParams(params);

            XNativeView xNativeView = new XNativeView(mContext);
            xNativeView.setNativeItem(response);

            adLayout.addView(xNativeView);

            viewContainer.addView(adLayout);

            response.registerViewForInteraction(viewContainer, new NativeResponse.a_2(){

                @Override
                public void onAdClick() {
                    reportEvent("06");
                    if (mInteractionListener != null) {
                        mInteractionListener.onClick();
                    }
                }

                @Override
                public void onADExposed() {
                    LogUtil.d(TAG, "onAdShow : title : " + response.getTitle()
                            + ", desc : " + response.getDesc());
                    reportEvent("05");
                    if (mInteractionListener != null) {
                        mInteractionListener.onShow();
                    }
                }

                @Override
                public void onADStatusChanged() {
                }

            });
        }else{
            LogUtil.w(TAG, "没有添加广告视图2");
        }
    }

    /**
     * Receives load results, clicks and landing-page events from the manager created in the
     * preload task.
     */
    private class ProxyListener implements b_2.d {

        private MGFeedData feedAd;

        public void setFeedAd(MGFeedData feedAd){
            this.feedAd = feedAd;
        }
        @Override
        public void onLpClosed() {
            Log.d(TAG, "onLpClosed: ");
            reportEvent("07");
        }

        @Override
        public void onAdClick(NativeResponse nativeResponse) {
            LogUtil.d(TAG, "onAdClick: ");
            reportEvent("06");
            // Clicks reach the interaction callback here and also through the per-response
            // listener. In both cases this happens only after registerViewForInteraction has
            // stored the callback.
            if (mInteractionListener != null && nativeResponse != null){
                mInteractionListener.onClick();
            }
        }

        @Override
        public void onNativeLoad(List<NativeResponse> nativeResponses) {
            // A null or empty list counts as a load failure with code 1001.
            if (nativeResponses == null || nativeResponses.isEmpty()) {
                LogUtil.e(TAG, "Load ads error, code=1001, message=返回数据为空");
                mStatusCode = 4;
                if (mLoadListener != null){
                    mLoadListener.onAdError(1001, "No AD ready.");
                }
            } else {
                mStatusCode = 2;
                reportEvent("04");
                final List<MGFeedData> feedList = new ArrayList<>();
                // 拉取广告成功后拿到广告列表
                for (NativeResponse nr : nativeResponses) {
                    BaiduFeedData feedData = new BaiduFeedData(nr, BaiduFeed.this);
                    mDataTable.put(nr, feedData);
                    feedList.add(feedData);
                }
                // Status 2 is set at once, while status 3 and the onAdLoaded call come in a posted
                // task after every response has been wrapped.
                postTask(new Runnable(){
                    @Override
                    public void run() {
                        mStatusCode = 3;
                        if (mLoadListener != null){
                            mLoadListener.onAdLoaded(feedList);
                        }
                    }
                });
            }
        }

        @Override
        public void onNativeFail(NativeErrorCode nativeErrorCode) {
            LogUtil.e(TAG, "Load ads error, code=" + nativeErrorCode.toString());
            mStatusCode = 4;
            if (mLoadListener != null){
                mLoadListener.onAdError(1001, "No AD ready.");
            }
        }

    }

    /**
     * mBlockId is null until preload accepts a request, so events sent before then carry no block
     * id.
     */
    public void reportEvent(String eventType){
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(eventType)
                .setDspId(mSolicitedPlatformName)
                .setDspVersion("2.8.0.2")
                .setBlockId(mBlockId);
        ReportHelper.getInstance().reportFeedAd(builder);
    }

    /**
     * Both overrides return constants: the SDK is always reported as present, and a request never
     * times out.
     */
    @Override
    public boolean isSDKIncluded(){
        return true;
    }

    @Override
    public boolean isTimeout(){
        return false;
    }

    @Override
    public void release(Object adObj) {
    }
}
