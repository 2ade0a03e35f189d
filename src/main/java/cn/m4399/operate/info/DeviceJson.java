/*
 * Gathers the device identifiers, model and system version through setters, plus an optional
 * current network, wifi list and app list. toString writes them as one JSON-shaped object. The
 * eight string fields always appear, in a fixed order starting with uid, and the three optional
 * sections follow only when present. Values are placed between quotes as given, so an unset field
 * appears as "imsi":"null".
 */
package cn.m4399.operate.info;

import java.util.List;

/**
 * Device, network, wifi and installed-app details, written out by toString as a hand-built
 * JSON-shaped string.
 */
public class DeviceJson {
	private String gameKey;
	private String uid;
	private String udid;
	private String mac;
	private String imsi;
	private String androidId;
	private String model;
	private String systemVersion;

	/**
	 * Optional; when null, the currentNet object is left out.
	 */
	private CurrentNetwork currentNet;
	/**
	 * Each entry becomes an object with ssid, bssid and level, all written as quoted strings,
	 * level included.
	 */
	private List<WifiInfo> wifiInfos;
	/**
	 * Each pair's label is written as appName.
	 */
	private List<StringPair> applications;

	public void setUdid(String udid) {
		this.udid = udid;
	}

	public void setCurrentNet(CurrentNetwork networkInfo) {
		this.currentNet = networkInfo;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public void setAndroidId(String androidId) {
		this.androidId = androidId;
	}

	public void setSystemVersion(String systemVersion) {
		this.systemVersion = systemVersion;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setGameKey(String gameKey) {
		this.gameKey = gameKey;
	}

	public void setWifiInfos(List<WifiInfo> wifiInfos) {
		this.wifiInfos = wifiInfos;
	}

	public void setApplications(List<StringPair> applicationPairs) {
		this.applications = applicationPairs;
	}

	@Override
	public String toString() {
		StringBuilder deviceInfoSb = new StringBuilder();
		deviceInfoSb.append("{");
		deviceInfoSb.append("\"uid\":" + "\"" + uid + "\",");
		deviceInfoSb.append("\"udid\":" + "\"" + udid + "\",");
		deviceInfoSb.append("\"gameKey\":" + "\"" + gameKey + "\",");
		deviceInfoSb.append("\"mac\":" + "\"" + mac + "\",");
		deviceInfoSb.append("\"imsi\":" + "\"" + imsi + "\",");
		deviceInfoSb.append("\"androidId\":" + "\"" + androidId + "\",");
		deviceInfoSb.append("\"model\":" + "\"" + model + "\",");
		// There is no trailing comma here because each optional section below starts with its own
		// comma.
		deviceInfoSb.append("\"systemVersion\":" + "\"" + systemVersion + "\"");

		// The network section is written only when currentNet is set. Empty or null lists are
		// skipped entirely rather than written as [].
		if (currentNet != null) {
			// With type "wifi" and name "home", this writes
			// ,"currentNet":{"type":"wifi","name":"home"}.
			deviceInfoSb.append(",\"currentNet\":{" + "\"type\":\"" + currentNet.getType() + "\",");
			deviceInfoSb.append("\"name\":\"" + currentNet.getName() + "\"}");
		}
		// Wifi
		if (wifiInfos != null && wifiInfos.size() > 0) {
			deviceInfoSb.append(",\"wifiInfos\":[");
			for (int i = 0; i < wifiInfos.size(); i++) {
				deviceInfoSb.append("{\"ssid\":\"" + wifiInfos.get(i).getSsid() + "\",");
				deviceInfoSb.append("\"bssid\":\"" + wifiInfos.get(i).getBssid() + "\",");
				// Only the last element closes without a comma. For three entries the closings are
				// "},", "}," and "}".
				String terminal = i < wifiInfos.size() - 1 ? "\"}," : "\"}";
				// For one entry with ssid a, bssid b and level -50, the result is
				// {"ssid":"a","bssid":"b","level":"-50"}.
				deviceInfoSb.append("\"level\":" + "\"" + wifiInfos.get(i).getLevel() + terminal);
			}
			deviceInfoSb.append("]");
		}
		// Applications
		if (applications != null && applications.size() > 0) {
			deviceInfoSb.append(",\"applications\":[");
			for (int j = 0; j < applications.size(); j++) {
				deviceInfoSb.append("{\"appName\":\"" + applications.get(j).getLabel() + "\",");
				// Same separator rule as the wifi list.
				String terminal = j < applications.size() - 1 ? "\"}," : "\"}";
				deviceInfoSb.append("\"appPkg\":" + "\"" + applications.get(j) + terminal);
			}
			deviceInfoSb.append("]");
		}
		// The closing brace is written whatever sections were included, so an instance with
		// nothing set still yields a whole object of eight "null" values.
		deviceInfoSb.append("}");
		return deviceInfoSb.toString();
	}
}
