/*
 * Describes one server-offered upgrade, either a full APK or a patch, and checks on construction
 * what is already on disk in the given directory. The constructor parses the JSON, picks the type
 * from whether a patch URL is present, builds the local file path from that type, then validates
 * the local APK by version code and MD5. A file that fails validation is deleted together with the
 * .upgrade_meta file, unless that meta file's text equals the server MD5. hasLocalApk reports the
 * outcome, and checkLocalApk can recheck later by version code alone.
 */
package cn.m4399.operate.info;

import android.content.Context;
import android.content.pm.PackageInfo;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.common.FileDigest;
import cn.m4399.recharge.utils.common.FileUtils;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.TimeUtils;

import java.io.File;
import java.io.Serializable;

import org.json.JSONObject;

public class GameUpgradeInfo implements Serializable {

    /**
     * Values of upgradeType; PATCH is chosen whenever patchUrl is non-empty.
     */
    public static final int APK = 0;
    public static final int PATCH = 1;

    private String gameId;
    private String packageName;
    private String version;
    private int versionCode;
    private String dateline;
    private int compel;
    private String updateInfo;
    private String md5File;
    private String sizeText;
    private long sizeByte;
    private String downloadUrl;
    private String patchMd5;
    private String patchUrl;
    private String patchSize;
    private int upgradeType;

    private boolean localApkExists;
    private String saveDir;
    private String apkPath;

    public GameUpgradeInfo(String dir, JSONObject json) {
        gameId = json.optString("id");
        packageName = json.optString("packag");
        version = json.optString("version");
        versionCode = json.optInt("versioncode");
        dateline = TimeUtils.formatTime(json.optInt("dateline"));
        compel = json.optInt("is_compel");
        updateInfo = json.optString("update_info");
        md5File = json.optString("md5_file");
        sizeText = json.optString("size");
        sizeByte = json.optLong("size_byte");
        downloadUrl = json.optString("downurl");
        patchUrl = json.optString("patch");
        patchSize = json.optString("patchSize");
        patchMd5 = json.optString("patchMd5");

        // saveDir must be set before the checks below, because checkMd5 and deleteFiles build the
        // meta file path from it; initUpgradeType must also run before initApkPath, which picks
        // the extension from isPatch.
        saveDir = dir;
        initUpgradeType();
        initApkPath(dir);
        if (isPatch()) {
            checkPatchFile(apkPath);
        } else {
            localApkExists = isApkValid(apkPath);
            // An APK that is missing or does not match is kept only when the meta file records the
            // server MD5; otherwise the APK and the meta file are both removed.
            if (!localApkExists && !checkMd5(md5File)) {
                deleteFile(apkPath);
            }
        }
    }

    private void initApkPath(String dir) {
        // Example: dir "/sdcard/up", package "com.example.game" and a non-empty patch URL give
        // "/sdcard/up/com.example.game.apk.patch"; with no patch URL the same path ends in ".apk".
        final String ext = isPatch() ? ".apk.patch" : ".apk";
        apkPath = dir + "/" + packageName + ext;
    }

    /**
     * Valid means the file exists, the package manager can read it as an archive, its version code
     * equals the server's, and its computed MD5 equals md5File; the break makes the loop body run
     * at most once.
     */
    private boolean isApkValid(String path) {
        final File apkFile = new File(path);

        boolean isValid = false;
        if (apkFile.exists()) {
            Context context = OperateCenter.getInstance().getConfig().getAppContext();
            PackageInfo pInfo = context.getPackageManager().
                    getPackageArchiveInfo(path, 0);
            while (pInfo != null && pInfo.versionCode == versionCode) {
                String localApkMd5 = FileDigest.calculate(apkFile);
                Logger.debug("localApkMd5: " + localApkMd5 + ", onlineApkMd5: " + md5File);
                isValid = md5File.equals(localApkMd5);
                break;
            }
        }

        return isValid;
    }

    private void checkPatchFile(String patchPath) {
        // 合并之后比对apk的md5
        final String apkPath = patchPath.replace(".patch", "");
        localApkExists = isApkValid(apkPath);

        // Both the patch and the merged APK are removed unless the meta file records the patch
        // MD5.
        if (!localApkExists && !checkMd5(patchMd5)) {
            deleteFile(patchPath);
            deleteFile(apkPath);
        }
    }

    private void deleteFile(String path) {
        deleteFiles(new File(path));
    }

    /**
     * Returns false for a null MD5; otherwise compares it with the whole text of the .upgrade_meta
     * file in saveDir.
     */
    private boolean checkMd5(String onlineMd5) {
        boolean result = false;
        if (onlineMd5 == null) {
            return result;
        }

        File metaFile = new File(saveDir + "/" + ".upgrade_meta");
        String localMd5 = FileUtils.readText(metaFile);
        Logger.debug("md5: localMd5 = " + onlineMd5 + ": " + localMd5);
        if (onlineMd5.equals(localMd5)) {
            result = true;
        }

        return result;
    }

    /**
     * The meta file is deleted on every call, even when the given file is null or absent, so any
     * deletion also drops the recorded MD5.
     */
    private void deleteFiles(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }

        File metaFile = new File(saveDir + "/" + ".upgrade_meta");
        if (metaFile.exists()) {
            metaFile.delete();
        }
    }

    private void initUpgradeType() {
        upgradeType = !StringUtils.isEmpty(patchUrl) ? PATCH : APK;
    }

    public boolean isPatch() {
        return upgradeType == PATCH;
    }

    public long getSizeByte() {
        return sizeByte;
    }

    /**
     * 只检测本地已有的文件
     */
    public void checkLocalApk() {
        // Removing ".patch" means that in patch mode this checks the merged APK rather than the
        // patch.
        final File myFile = new File(apkPath.replace(".patch", ""));
        if (myFile.exists()) {
            // 只做版本号的检测
            Context context = OperateCenter.getInstance().getConfig().getAppContext();
            PackageInfo pInfo = context.getPackageManager().
                    getPackageArchiveInfo(myFile.getAbsolutePath(), 0);
            // No MD5 comparison happens here; a file with another version code, or one the package
            // manager cannot parse, is deleted, and localApkExists is only ever raised to true.
            if (pInfo != null && pInfo.versionCode == versionCode) {
                localApkExists = true;
            } else {
                myFile.delete();
            }
        }
    }

    public boolean hasLocalApk() {
        return localApkExists;
    }

    public final String getMd5File() {
        return md5File;
    }

    public final String getPatchMd5() {
        return patchMd5;
    }

    public final String getDownloadUrl() {
        return downloadUrl;
    }

    public final String getPatchUrl() {
        return patchUrl;
    }

    public final String getApkPath() {
        return apkPath;
    }

    public String getSaveDir() {
        return saveDir;
    }

    public final String getDateline() {
        return dateline;
    }

    public final String getUpdateInfo() {
        return updateInfo;
    }

    public final String getPatchSize() {
        return patchSize;
    }

    public final String getSize() {
        return sizeText;
    }

    public int getUpgradeType() {
        return upgradeType;
    }

    public final String getVersion() {
        return version;
    }

    public int getVersionCode() {
        return versionCode;
    }

    /**
     * Only the value 1 counts as a forced upgrade.
     */
    public boolean isCompel() {
        return compel == 1;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        result.append("GameUpgradeInfo: [");
        result.append(gameId + ", ");
        result.append(packageName + ", ");
        result.append(version + ", ");
        result.append(versionCode + ", ");
        result.append(dateline + ", ");
        result.append("(locate info)" + updateInfo + ", ");
        result.append("(isCompel)" + compel + ", ");
        result.append(md5File + ",");
        result.append(downloadUrl + ",");
        result.append(sizeText + ",");
        result.append(sizeByte + ", ");
        result.append("(haveLocalApk)" + localApkExists + ", ");
        result.append(patchMd5 + ",");
        result.append(patchSize + ", ");
        result.append(patchUrl + ", ");
        result.append(apkPath + "]");

        return result.toString();
    }
}
