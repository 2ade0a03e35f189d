/*
 * Turns the server's update-check reply into a numeric result code, a message and, when an update
 * exists, a GameUpgradeInfo; buildUpgradeInfo flattens this into an UpgradeInfo.
 */
package cn.m4399.operate.info;

import cn.m4399.operate.UpgradeInfo;
import cn.m4399.recharge.utils.common.ResUtils;

import java.io.File;

import org.json.JSONObject;

public class UpdateCheckResult {
    private final String CODE_NO_UPDATE = "10501";
    private final String CODE_HAS_UPDATE = "200";
    private final String CODE_CHECK_ERROR = "601";

    private int resultCode = -1;
    private String message = "";
    private GameUpgradeInfo upgradeInfo = null;

    public UpdateCheckResult() {
    }

    public UpdateCheckResult(int code, String message) {
        this.resultCode = code;
        // The message argument is a string resource name, which is replaced by its localized text.
        this.message = ResUtils.getString(message);
    }

    public UpdateCheckResult(String saveDir, JSONObject result) {
        // "10501" maps to 0, "200" to 1 with details from "result", and "601" to 2. Any other
        // code, including a missing one, maps to 17 with a local error text instead of the server
        // message.
        String code = result.optString("code");
        String message = result.optString("message");
        JSONObject data = result.optJSONObject("result");
        if (CODE_NO_UPDATE.equals(code)) {
            this.resultCode = 0;
            this.message = message;
            // On "no update", patch, apk and meta files left directly in saveDir are deleted.
            deleteOldPackages(saveDir);
        } else if (CODE_HAS_UPDATE.equals(code)) {
            this.resultCode = 1;
            this.message = message;
            this.upgradeInfo = new GameUpgradeInfo(saveDir, data);
        } else if (CODE_CHECK_ERROR.equals(code)) {
            this.resultCode = 2;
            this.message = message;
        } else {
            this.resultCode = 17;
            this.message = ResUtils.getString("m4399_ope_update_result_check_error");
        }
    }

    private void deleteOldPackages(String path) {
        File dir = new File(path);
        File[] files = dir.listFiles();
        // listFiles returns null when the path is missing or is not a directory, and nothing is
        // deleted then.
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            if (f.isFile()) {
                String name = f.getPath();
                // The full path is tested, and the last suffix has no dot, so both "base.meta" and
                // "appmeta" match; subdirectories are skipped.
                if (name.endsWith(".patch") || name.endsWith(".apk") || name.endsWith("meta")) {
                    f.delete();
                }
            }
        }
    }

    public GameUpgradeInfo getUpgradeInfo() {
        return upgradeInfo;
    }

    public UpgradeInfo buildUpgradeInfo() {
        // upgradeInfo is set only for code "200", so every other result reports just its code and
        // message.
        if (upgradeInfo == null) {
            return new UpgradeInfo(resultCode, message);
        }
        // A patch reports its patch size first and the full size as well; patch "3M" of a "50M"
        // package passes "3M" then "50M".
        String size = upgradeInfo.isPatch() ? upgradeInfo.getPatchSize() : upgradeInfo.getSize();
        boolean compel = upgradeInfo.isCompel();
        boolean localApk = upgradeInfo.hasLocalApk();
        return new UpgradeInfo(resultCode, message, upgradeInfo.getUpgradeType(),
                upgradeInfo.getVersion(), String.valueOf(upgradeInfo.getVersionCode()),
                upgradeInfo.getUpdateInfo(), upgradeInfo.getDateline(), size,
                upgradeInfo.getSize(), compel, localApk);
    }

    public int getResultCode() {
        return resultCode;
    }

    @Override
    public String toString() {
        return "CheckApkResult: [ " + resultCode + ", " + message + ", " + upgradeInfo + "]";

    }
}
