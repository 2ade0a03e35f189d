/*
 * Manages rewarded video ads from the 4399 ad union for a JavaScript layer reached through
 * NativeProxy. A lazily created singleton keeps one AdUnionVideo per ad-unit id in a map.
 * preloadAd creates and caches that video, isAdReady answers through a numbered callback on the UI
 * thread, and showAd plays the video only when it reports ready. Video lifecycle events go to
 * JavaScript as named events that carry the ad-unit id. init must run first, because each video is
 * built with the Activity that init stores.
 */
package com.ralsara.superplayers.service;

import android.app.Activity;
import android.util.Log;

import com.ralsara.superplayers.NativeProxy;
import com.mob4399.adunion.AdUnionSDK;
import com.mob4399.adunion.AdUnionVideo;
import com.mob4399.adunion.listener.OnAuInitListener;
import com.mob4399.adunion.listener.OnAuVideoAdListener;

import java.util.HashMap;

public class AD4399Manager {

	private final static String TAG = "AD4399Manager";

	/**
	 * Keyed by ad-unit id. Entries are never removed, so each id is loaded at most once for the
	 * life of the singleton.
	 */
	private HashMap<String, AdUnionVideo> _ads = new HashMap<String, AdUnionVideo>();

	private Activity _context;

	private static AD4399Manager _instance;

	public static AD4399Manager getInstance() {

		if (_instance == null) {
			_instance = new AD4399Manager();
		}

		return _instance;
	}

	public void init(Activity context) {

		_context = context;

		// 在入口Activity中，配置联盟提供给你的媒体id
		AdUnionSDK.init(context, "YOUR_4399_MEDIA_ID", onAuInitListener);
	}

	//广告初始化回调
	private OnAuInitListener onAuInitListener = new OnAuInitListener() {
		@Override
		public void onSucceed() {
			Log.d(TAG, "4399 ad SDK初始化成功");
		}

		@Override
		public void onFailed(String msg) {
			Log.d(TAG, "4399 ad SDK初始化失败");
		}
	};

	/**
	 * A repeat call for an id already in the map returns early, so this method does not retry a
	 * failed load.
	 */
	private void initVideoAd(String adUnionId) {

		// 已有广告，不重新加载
		if (_ads.containsKey(adUnionId))
			return;

		AdUnionVideo video = new AdUnionVideo(_context, adUnionId, new OnAuVideoAdListener() {
			//视频广告相关回调
			@Override
			public void onVideoAdLoaded() {
				Log.e(TAG, "VideoAd loaded");
				NativeProxy.postNativeEventToJS("4399VedioADLoad", adUnionId);
			}

			@Override
			public void onVideoAdShow() {
				Log.e(TAG, "VideoAd show");
			}

			@Override
			public void onVideoAdFailed(String msg) {
				Log.e(TAG, msg);
				NativeProxy.postNativeEventToJS("4399VedioADFailed", adUnionId);
			}

			@Override
			public void onVideoAdClicked() {
				Log.e(TAG, "VideoAd clicked");
			}

			@Override
			public void onVideoAdClosed() {
				Log.e(TAG, "VideoAd closed");
				NativeProxy.postNativeEventToJS("4399VedioADClose", adUnionId);
			}

			@Override
			public void onVideoAdComplete() {
				Log.e(TAG, "VideoAd complete");
				NativeProxy.postNativeEventToJS("4399VedioADComplete", adUnionId);
			}
		});

		_ads.put(adUnionId, video);
	}

	/**
	 * Unknown ids and videos that are not yet ready are ignored silently, and JavaScript gets no
	 * event in those cases.
	 */
	private void showVideoAd(String adUnionId) {

		if (!_ads.containsKey(adUnionId))
			return;

		AdUnionVideo video = _ads.get(adUnionId);
		if (!video.isReady()) {
			return;
		}

		video.show();
	}

	private boolean isAdCanPlay(String adUnionId) {
		if (!_ads.containsKey(adUnionId))
			return false;

		AdUnionVideo video = _ads.get(adUnionId);

		return video.isReady();
	}

	public static void preloadAd(String adUnionId) {

		AD4399Manager manager = AD4399Manager.getInstance();
		manager.initVideoAd(adUnionId);
	}

	/**
	 * The ready check runs on the Activity's UI thread, and its boolean result goes back to
	 * JavaScript under callbackId.
	 */
	public static void isAdReady(final String adUnionId, final int callbackId) {

		NativeProxy.context().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				boolean isReady = AD4399Manager.getInstance().isAdCanPlay(adUnionId);
				NativeProxy.onNativeToJSCallback(callbackId, isReady);
			}
		});
	}

	public static void showAd(String adUnionId) {

		AD4399Manager manager = AD4399Manager.getInstance();
		manager.showVideoAd(adUnionId);
	}
}
