/*
 * Collects device identifiers and caches them: the constructor reads the IMEI, IMSI and Wi-Fi MAC
 * address from the telephony and Wi-Fi services and normalizes them, and getInstance keeps the
 * first instance it builds in a static field. getImei and getImsi put fifteen zeros in place of a
 * missing value, and getDeviceIdPrefix is built from them. getNetworkType and getLocale are
 * stateless lookups that need no instance.
 */
package com.alipay.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * device information:<br/>
 * IMEI,WIFI_Mac,IMSI<br/>
 */
public final class DeviceInfo {
	private static DeviceInfo instance = null;

	/**
	 * IMEI
	 */
	private String imei = null;
	/**
	 * mac address
	 */
	public String macAddress = null;
	/**
	 * IMSI
	 */
	private String imsi = null;

	private DeviceInfo(Context context) {
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getApplicationContext().getSystemService(
							Context.TELEPHONY_SERVICE);
			// setImei normalizes the raw IMEI; a null from the service leaves imei null until
			// getImei fills it in.
			setImei(telephonyManager.getDeviceId());

			imsi = telephonyManager.getSubscriberId();
			// Padded with '0' or cut to exactly 15 characters, without the digit filtering the
			// IMEI gets.
			if (null != imsi)
				imsi = (imsi + "000000000000000").substring(0, 15);

			WifiManager wifiManager = (WifiManager) context
					.getApplicationContext().getSystemService(
							Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			macAddress = wifiInfo.getMacAddress();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// The finally block also runs after an exception, so macAddress is never null or empty
			// once construction ends.
			if(TextUtils.isEmpty(macAddress)){
				macAddress = "00:00:00:00:00:00";
			}
		}
	}

	/**
	 * set the IMEI parametes.<br/>
	 * non-digit characters become '0' and the value is padded or cut to 15 characters.
	 * @param _imei:IMEI
	 */
	private void setImei(final String _imei) {
		String tmp = _imei;
		if (null != tmp) {
			byte[] tmp2 = tmp.getBytes();
			// Works on the default-charset bytes, so a character encoded as several bytes becomes
			// several '0' characters; for example "12-34" becomes "12034" and then
			// "120340000000000".
			for (int i = 0; i < tmp2.length; i++) {
				if (tmp2[i] < '0' || tmp2[i] > '9') {
					tmp2[i] = '0';
				}
			}
			tmp = new String(tmp2);

			tmp = (tmp + "000000000000000").substring(0, 15);
		}

		this.imei = tmp;
	}

	/**
	 * get the network type.
	 */
	public static NetworkType getNetworkType(Context context) {
		ConnectivityManager connectManager = (ConnectivityManager) context
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = null;
		try {
			networkInfo = connectManager.getActiveNetworkInfo();
			// Mobile networks are classified by subtype through NetworkType.fromSubtype; any type
			// other than mobile or Wi-Fi, no active network, or an exception gives NONE.
			if (null != networkInfo
					&& networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				return NetworkType.fromSubtype(networkInfo.getSubtype());
			} else if (null != networkInfo
					&& networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				return NetworkType.WIFI;
			}
		} catch (Exception e) {
			// treated as no network
		}

		return NetworkType.NONE;
	}

	/**
	 * get the application Device id.
	 */
	public static String getDeviceIdPrefix(Context context) {
		DeviceInfo deviceInfo = getInstance(context);

		String did = deviceInfo.getImei() + "|";

		String imsi = deviceInfo.getImsi();
		if (TextUtils.isEmpty(imsi)) {
			did += "000000000000000";
		} else
			did += imsi;

		// getImei always yields 15 characters, so the cut keeps the first 8 IMEI characters:
		// 123456789012345 gives 12345678.
		did = did.substring(0, 8);

		return did;
	}

	/**
	 * get the Locale<br/>
	 * @return ex:zh_CN
	 */
	public static String getLocale(Context context) {
		if (null == context) {
			return "";
		}

		try {
			return context.getResources().getConfiguration().locale.toString();
		} catch (Throwable t) {
			return "";
		}
	}

	/**
	 * get the instance for DeviceInfo
	 */
	public static DeviceInfo getInstance(Context context) {
		if (null == instance) {
			instance = new DeviceInfo(context);
		}
		return instance;
	}

	/**
	 * @return imsi
	 */
	public final String getImsi() {
		// Replaces a null or empty IMSI in the field itself, so later calls return the same
		// fifteen-zero value.
		if (TextUtils.isEmpty(imsi)) {
			imsi = "000000000000000";
		}
		return imsi;
	}
	/**
	 * @return IMEI
	 */
	public final String getImei() {
		if (TextUtils.isEmpty(imei))
			imei = "000000000000000";

		return imei;
	}

}
