/*
 * Routes analytics calls to TalkingDataGA through static methods that share one lazily created
 * instance holding the Context and the current account. init stores the Context, reads the app and
 * channel ids from resources, calls JLibrary.InitEntry and then initializes TalkingDataGA.
 * getDeviceId needs that stored Context. setAccountName and setLevel use the stored account, so
 * setAccount must run before them.
 */
package com.ralsara.superplayers.service;

import android.content.Context;
import android.util.Log;

import com.ralsara.superplayers.NativeProxy;
import com.ralsara.superplayers.R;
import com.bun.miitmdid.core.JLibrary;
import com.google.gson.Gson;
import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TalkingDataGA;

import java.util.Map;

public class TalkingDataProxy {
	private static TalkingDataProxy _instance;
	private Context _context;
	private TDGAAccount _account;
	private static final String TAG = "TalkingDataProxy";
	
	private TalkingDataProxy() {}
	
	public static void getDeviceId(int callbackId) {
		
		String deviceId = TalkingDataGA.getDeviceId(getInstance()._context);
		
		// The id goes back through NativeProxy under callbackId rather than as a return value.
		NativeProxy.onNativeToJSCallback(callbackId, deviceId);
	}
	
	public static TalkingDataProxy getInstance() {
		if(_instance == null) {
			_instance = new TalkingDataProxy();
		}
		
		return _instance;
	}
	
	/**
	 * params is parsed into a Map by Gson. Any exception, from parsing or sending, is only logged as
	 * a warning, and the event is dropped.
	 */
	public static void onEvent(String eventId, String params) {
		try {
			Gson gson = new Gson();
			Map event = gson.fromJson(params, Map.class);
			
			Log.d(TAG,event.toString());
			
			TalkingDataGA.onEvent(eventId, event);

		} catch(Exception ex) {
			Log.w(TAG, ex);
		}
	}
	
	public static void onKill() {
		TalkingDataGA.onKill();
	}
	
	public static void setAccount(String accountId) {
		// Replaces the stored account, so later name and level calls apply to this one.
		getInstance()._account = TDGAAccount.setAccount(accountId);
	}
	
	public static void setAccountName(String name) {
		getInstance()._account.setAccountName(name);
	}
	
	public static void setLevel(int level) {
		getInstance()._account.setLevel(level);
	}
	
	public void init(Context context) {
		_context = context;
		
		String appId = context.getResources().getString(R.string.talking_data_appId);
		String channelId = context.getResources().getString(R.string.talking_data_channelId);
		
		JLibrary.InitEntry(context);
		
		TalkingDataGA.init(context, appId, channelId);
	}
}
