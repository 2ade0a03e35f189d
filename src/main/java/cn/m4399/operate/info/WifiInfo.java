/*
 * Holds one scanned network's name, hardware address and signal level as values fixed in the
 * constructor.
 */
package cn.m4399.operate.info;

/**
 * A wifi network seen by the device, as the device JSON lists it.
 */
public class WifiInfo {
    private final String ssid;
    private final String bssid;
    /**
     * Kept as given; no range check or conversion happens here.
     */
    private final int level;

    public WifiInfo(String ssid, String bssid, int level) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.level = level;
    }

    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public int getLevel() {
        return level;
    }
}
