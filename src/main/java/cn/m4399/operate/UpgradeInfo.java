/*
 * Reports an update check to the game as an immutable code and message. When an update exists, it
 * also carries its details. The two-argument constructor serves results with no update, and the
 * full constructor chains to it and adds the update's details.
 */
package cn.m4399.operate;

/**
 * The outcome of an update check, for the game: code 0 no update, 1 update, 2 server error, 3 storage,
 * 17 network or unknown answer; with an update, its version and size.
 */
public class UpgradeInfo {
    private final int resultCode;
    private final String resultMsg;
    /**
     * Left 0, null or false by the two-argument constructor, which is what no-update and error
     * results carry.
     */
    private int upgradeType;
    private String version;
    private String versionCode;
    private String updateInfo;
    private String dateline;
    private String size;
    private String fullSize;
    private boolean compel;
    private boolean hasLocalApk;

    /**
     * For results without an update, such as code 0, 2, 3 or 17.
     */
    public UpgradeInfo(int resultCode, String resultMsg) {
        this.resultCode = resultCode;
        this.resultMsg = resultMsg;
    }

    /**
     * The parameters are positional and several are strings in a row, so swapping version,
     * versionCode, size or fullSize would still compile.
     */
    public UpgradeInfo(int resultCode, String resultMsg, int upgradeType, String version, String versionCode,
                       String updateInfo, String dateline, String size, String fullSize, boolean compel,
                       boolean hasLocalApk) {
        this(resultCode, resultMsg);
        this.upgradeType = upgradeType;
        this.version = version;
        this.versionCode = versionCode;
        this.updateInfo = updateInfo;
        this.dateline = dateline;
        this.size = size;
        this.fullSize = fullSize;
        this.compel = compel;
        this.hasLocalApk = hasLocalApk;
    }

    /**
     * Only the code and the message have getters; the update details reach the game only through
     * toString.
     */
    public int getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    @Override
    public String toString() {
        return "UpgradeInfo{code=" + resultCode + ", msg='" + resultMsg + "', type=" + upgradeType + ", version='"
                + version + "', versionCode='" + versionCode + "', updateInfo='" + updateInfo + "', dateline='"
                + dateline + "', size='" + size + "', fullSize='" + fullSize + "', compel=" + compel
                + ", hasLocalApk=" + hasLocalApk + "}";
    }
}
