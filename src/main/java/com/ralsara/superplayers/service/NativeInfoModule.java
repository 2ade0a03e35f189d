/*
 * Reads a string entry from the application's manifest meta-data and returns it to JavaScript
 * through NativeProxy's numbered callback. The singleton stores a Context set by init, which must
 * run before getMetaData.
 */
package com.ralsara.superplayers.service;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.ralsara.superplayers.NativeProxy;

public class NativeInfoModule {

	private final static String TAG = "NativeInfoModule";

	private Context _context;

	private static NativeInfoModule _instance;

	private NativeInfoModule() {
	}

	public static NativeInfoModule getInstance() {

		if (_instance == null)
			_instance = new NativeInfoModule();

		return _instance;
	}

	public void init(Context context) {
		_context = context;
	}

	public static void getMetaData(final String key, final int callbackIndex) {

		try {
			NativeInfoModule manager = NativeInfoModule.getInstance();
			ApplicationInfo info = manager._context.getPackageManager().getApplicationInfo(manager._context.getPackageName(), PackageManager.GET_META_DATA);

			String value = info.metaData.getString(key);
			NativeProxy.onNativeToJSCallback(callbackIndex, value);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();

			// If the package lookup fails, the callback receives an empty String array instead of
			// a string.
			NativeProxy.onNativeToJSCallback(callbackIndex, new String[0]);
		}
	}
}
