/*
 * Holds one game's settings. These are the package name and version read from the installed
 * package, the game key passed in, and many server-driven values such as forum and box ids, assist
 * entries, contact details, action links and feature switches. Several setters also write their
 * value to SdkCore properties under fixed keys, and loadLocalConfig reads those keys back with its
 * own defaults, so those values can be restored from SdkCore. The other values are plain fields
 * that live only in this object.
 */
package cn.m4399.operate.info;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.support.SdkCore;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Describe game's base information.
 */
public class GameInfo {
    // GameInfo properties that game settings need.
    private String pkgName;
    private String version;
    private int versionCode;
    private String gameKey;
    private String title;
    // The parameters of this system configuration.
    private String gameForumsId = "-1";
    private String gameBoxId = "-1";
    private String gameName;
    private String gameUnion;
    private String channel;
    private String clientId;
    private String gameCircleId;
    /**
     * Stays null until parseAssistList runs; after that it is always a list, possibly an empty
     * one.
     */
    private List<AssistItem> assistList;
    private boolean switchGameboxAuthLogin;
    private boolean autoupdateEnabled;
    private String gzClientKey;
    private String gzClientId;
    private int pingNumOne;
    private int pingNumTwo;
    /**
     * hasPingAddress reads this "0" start value as no address configured.
     */
    private String pingAddress = "0";
    private boolean showDynamic = false;
    private String circleAction;
    private String circleWap;
    private String radersAction;
    private String radersWap;
    private String giftAction;
    private String giftWap;
    private String clientPhone;
    private String clientQq;
    private String clientQqUrl;
    /**
     * Customer service and the assistant start enabled; switchGameboxAuthLogin, autoupdateEnabled
     * and showDynamic start false until their setters change them.
     */
    private boolean customerServiceEnabled = true;
    private String contactEmail;
    private String contactTel;
    private String contactWechat;
    private String contactWeibo;
    private String contactHotline;
    private String contactOnline;
    private String unPerfectTip;
    private String underAgeTip;

    private int switchGameDetail = -1;
    private int switchGameGift = -1;
    private int switchGameStrategy = -1;
    private int switchGamePromote = -1;

    private boolean assistantEnabled = true;

    /**
     * SdkCore must already hold an application context, because the package name, version name and
     * version code are read from it here, and no setter changes them afterwards.
     */
    public GameInfo(String gameKey) {
        this.gameKey = gameKey;
        PackageInfo packageInfo = NetworkUtils.getPackageInfo(
                SdkCore.getInstance().getAppContext());
        this.pkgName = packageInfo.packageName;
        this.version = packageInfo.versionName;
        this.versionCode = packageInfo.versionCode;
    }

    public void setGameBoxId(String id) {
        // Each persisting setter keeps the field and the SdkCore property in step. Its key is the
        // one loadLocalConfig reads, so a key renamed in one place must be renamed in the other.
        this.gameBoxId = id;
        SdkCore.getInstance().setProperty("game_box_id", id);
    }

    public void setGameName(String name) {
        this.gameName = name;
        SdkCore.getInstance().setProperty("game_name", name);
    }

    public void setGameUnion(String union) {
        this.gameUnion = union;
        SdkCore.getInstance().setProperty("game_union", union);
    }

    public void setChannel(String channel) {
        this.channel = channel;
        // The channel is stored under "CANAL_IDENTIFIER", not under a lowercase key like the
        // others.
        SdkCore.getInstance().setProperty("CANAL_IDENTIFIER", channel);
    }

    public void setGameForumsId(String outsideForumsId) {
        this.gameForumsId = outsideForumsId;
        SdkCore.getInstance().setProperty("game_forums_id", outsideForumsId);
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
        SdkCore.getInstance().setProperty("client_id", clientId);
    }

    public void setGameCircleId(String outsideCircleId) {
        // Only the field changes here, while loadLocalConfig still reads the circle id from the
        // "game_circle_id" property.
        this.gameCircleId = outsideCircleId;
    }

    public void setGzClientKey(String clientKey) {
        this.gzClientKey = clientKey;
        SdkCore.getInstance().setProperty("guangzhou_client_key", clientKey);
    }

    public void setGzClientId(String clientId) {
        this.gzClientId = clientId;
        SdkCore.getInstance().setProperty("guangzhou_client_id", clientId);
    }

    public void setPingAddress(String address) {
        // The ping address and the contact values set below are kept only in this object and are
        // not written to SdkCore.
        this.pingAddress = address;
    }

    public void setClientPhone(String phone) {
        this.clientPhone = phone;
    }

    public void setClientQq(String qq) {
        this.clientQq = qq;
    }

    public void setClientQqUrl(String url) {
        this.clientQqUrl = url;
    }

    public void setContactEmail(String email) {
        this.contactEmail = email;
    }

    public void setContactTel(String number) {
        this.contactTel = number;
    }

    public void setContactWechat(String number) {
        this.contactWechat = number;
    }

    public void setContactWeibo(String url) {
        this.contactWeibo = url;
    }

    public void setContactHotline(String number) {
        this.contactHotline = number;
    }

    /**
     * Overwrites these fields with what SdkCore holds, using a default for each key: empty strings
     * for most, null for the union, "0" for the forum id and "-1" for the box id. Call it before
     * relying on these getters; persisting setters called later override what it loaded.
     */
    public void loadLocalConfig() {
        SdkCore sdk = SdkCore.getInstance();
        gameName = sdk.get("game_name", "");
        clientId = sdk.get("client_id", "");
        gameCircleId = sdk.get("game_circle_id", "");
        channel = sdk.get("CANAL_IDENTIFIER", "");
        gameUnion = sdk.get("game_union", null);
        try {
            gameForumsId = sdk.get("game_forums_id", "0");
            gameBoxId = sdk.get("game_box_id", "-1");
            gzClientKey = sdk.get("guangzhou_client_key", "");
            gzClientId = sdk.get("guangzhou_client_id", "");
        } catch (NumberFormatException e) {
            Logger.debug(e.getMessage());
        }
    }

    /** The real-name dialogs' texts from the config (null keeps the layouts' own). */
    public String getUnPerfectTip() {
        return unPerfectTip;
    }

    public void setUnPerfectTip(String unPerfectTip) {
        this.unPerfectTip = unPerfectTip;
    }

    public String getUnderAgeTip() {
        return underAgeTip;
    }

    public void setUnderAgeTip(String underAgeTip) {
        this.underAgeTip = underAgeTip;
    }

    public void setContactOnline(String contactOnline) {
        this.contactOnline = contactOnline;
    }

    public void parseAssistList(JSONArray array) {
        // Each call replaces any earlier list with a new one, so results never accumulate; a null
        // or empty array leaves the list empty.
        assistList = new ArrayList<AssistItem>();
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                // optJSONObject gives null for entries that are not objects, and AssistItem.parse
                // returns null for those and for invalid schemes, so both are skipped rather than
                // added.
                AssistItem item = AssistItem.parse(array.optJSONObject(i));
                if (item != null) {
                    assistList.add(item);
                }
            }
        }
    }

    public boolean isAutoupdateEnabled() {
        return autoupdateEnabled;
    }

    public boolean isAssistantEnabled() {
        return assistantEnabled;
    }

    public boolean hasGzClient() {
        // Both the key and the id must be non-empty for a client to count as present.
        return !StringUtils.isEmpty(gzClientKey)
                && !StringUtils.isEmpty(gzClientId);
    }

    public String getPingAddress() {
        return pingAddress;
    }

    public boolean hasPingAddress() {
        // Null, empty and the "0" placeholder all count as no address; any other text returns
        // true.
        return !TextUtils.isEmpty(pingAddress) && !pingAddress.equals("0");
    }

    public int getPingNumOne() {
        return pingNumOne;
    }

    public int getPingNumTwo() {
        return pingNumTwo;
    }

    public boolean isShowDynamic() {
        return showDynamic;
    }

    public String getClientPhone() {
        return clientPhone;
    }

    public String getClientQq() {
        return clientQq;
    }

    public String getClientQqUrl() {
        return clientQqUrl;
    }

    public boolean isCustomerServiceEnabled() {
        return customerServiceEnabled;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public String getContactTel() {
        return contactTel;
    }

    public String getContactWechat() {
        return contactWechat;
    }

    public String getContactWeibo() {
        return contactWeibo;
    }

    public String getContactHotline() {
        return contactHotline;
    }

    public String getContactOnline() {
        return contactOnline;
    }

    public String getGameBoxId() {
        return gameBoxId;
    }

    public String getCircleAction() {
        return circleAction;
    }

    public String getCircleWap() {
        return circleWap;
    }

    public String getRadersAction() {
        return radersAction;
    }

    public String getRadersWap() {
        return radersWap;
    }

    public String getGiftAction() {
        return giftAction;
    }

    public String getGiftWap() {
        return giftWap;
    }

    public String getGameName() {
        return gameName;
    }

    public String getPkgName() {
        return pkgName;
    }

    public String getGameUnion() {
        return gameUnion;
    }

    public String getChannel() {
        return channel;
    }

    public String getGameForumsId() {
        return gameForumsId;
    }

    public boolean hasGameForums() {
        // The id is parsed as a long with 0 passed as the fallback, and only a positive result
        // counts: "1234" gives true, while "0", "-1" and both defaults give false.
        return StringUtils.parseLong(gameForumsId, 0L) > 0L;
    }

    public String getClientId() {
        return clientId;
    }

    public String getGameCircleId() {
        return gameCircleId;
    }

    public boolean isSwitchGameboxAuthLogin() {
        return switchGameboxAuthLogin;
    }

    public String getGameKey() {
        return gameKey;
    }

    public String getTitle() {
        return title;
    }

    public String getVersion() {
        return version;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void loadActions(JSONObject json) {
        // json must not be null. optString without a default gives an empty string for a missing
        // key, so after each call all six links are non-null and replaced.
        circleAction = json.optString("game_circle_action");
        circleWap = json.optString("game_circle_wap");
        radersAction = json.optString("raiders_action");
        radersWap = json.optString("raiders_wap");
        giftAction = json.optString("gift_action");
        giftWap = json.optString("gift_wap");
    }

    public void setSwitchGameboxAuthLogin(boolean switchGameboxAuthLogin) {
        this.switchGameboxAuthLogin = switchGameboxAuthLogin;
    }

    public void setAutoupdateEnabled(boolean autoupdateEnabled) {
        this.autoupdateEnabled = autoupdateEnabled;
    }

    public void setAssistantEnabled(boolean assistantEnabled) {
        this.assistantEnabled = assistantEnabled;
    }

    public void setShowDynamic(boolean showDynamic) {
        this.showDynamic = showDynamic;
    }

    public void setPingNumOne(int pingNumOne) {
        this.pingNumOne = pingNumOne;
    }

    public void setCustomerServiceEnabled(boolean customerServiceEnabled) {
        this.customerServiceEnabled = customerServiceEnabled;
    }

    public void setPingNumTwo(int pingNumTwo) {
        this.pingNumTwo = pingNumTwo;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // Leaves out the title, the contact fields and the real-name tips, so they never appear in
        // this output.
        return "GameInfo{"
                + "gameName='" + gameName
                + "', pkgName='" + pkgName
                + "', version='" + version
                + "', versionCode=" + versionCode
                + ", gameKey='" + gameKey
                + "', gameUnion='" + gameUnion
                + "', channel='" + channel
                + "', forumsID='" + gameForumsId
                + "', clientId='" + clientId
                + "', gameCircleId='" + gameCircleId
                + "', gameBoxId='" + gameBoxId
                + "', switchGameDetail=" + switchGameDetail
                + ", switchGameGift=" + switchGameGift
                + ", switchGameStrategy=" + switchGameStrategy
                + ", switchGamePromote=" + switchGamePromote
                + ", mAssistList=" + assistList
                + ", switchGameboxAuthLogin=" + switchGameboxAuthLogin
                + ", autoupdateEnabled=" + autoupdateEnabled
                + ", assistantEnabled=" + assistantEnabled
                + ", gzClientKey='" + gzClientKey
                + "', gzClientId='" + gzClientId
                + "', pingNumOne=" + pingNumOne
                + ", pingNumTwo=" + pingNumTwo
                + ", pingAddress='" + pingAddress
                + "', isShowDynamic=" + showDynamic
                + ", circleAction='" + circleAction
                + "', circleWap='" + circleWap
                + "', radersAction='" + radersAction
                + "', radersWap='" + radersWap
                + "', giftAction='" + giftAction
                + "', giftWap='" + giftWap
                + "', clientPhone='" + clientPhone
                + "', clientQq='" + clientQq
                + "', clientQqUrl='" + clientQqUrl
                + "', customerServiceEnabled=" + customerServiceEnabled
                + "}";
    }

}
