/*
 * Keeps the logged-in account's fields in memory and mirrors them into SdkCore's persisted
 * key-value properties. A new instance loads its fields from those properties. The parse methods
 * overwrite the fields from server JSON; parseLoginJson, parseProfileJson and loadAndSave then
 * write the whole set back through toStorageMap, while the single setters persist one key each.
 * loadUser creates the temporary-user record that fetchTempUser and getValidSuid dereference and
 * that parseFromJson consults when present, and clearUser keeps a backup that restoreBackup can
 * bring back.
 */
package cn.m4399.operate.info;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import cn.m4399.common.ActionResult;
import cn.m4399.common.ResultCallback;
import cn.m4399.common.permission.PermissionCallback;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.TempUser;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResUtils;

import com.tempuser.sdk.TempUserCallback;
import com.tempuser.sdk.TempUserClient;
import com.tempuser.sdk.TempUserResult;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 用户登录信息，并支持存储到缓存中
 */
public class UserInfo {

    // 玩家高V徽章气泡推送显示，一个用户一次，所以存本地
    public static String vipDotPopKeySuffix = "VIP_DOT_POP_KEY_SUFFIX";

    // 玩家高V徽章在个人中心显示，一个用户显示一次就不显示，所以存本地
    public static String vipDotPercenterSuffix = "VIP_DOT_PERCENTER_SUFFIX";

    private String state; // 登录/激活状态
    private String code;
    private String name; // 用户名
    private String nick; // 昵称
    private String uid; // 4399 UID
    private String bindedPhone; // 绑定的手机号
    private String server; // 登录该账号的游戏区 ID
    private String avatar;// 头像 url
    private String accessToken; // access_token
    private String gzUid; // 顾站 uid
    private String hello; // 一句话签名
    private String accountType; // 账号类型，4399：4399账号登录 qq：qq登录 weibo：weibo登录
    private boolean activated;// 是否激活
    private int phoneBound;// 绑定手机状态
    private boolean idChecked;// 是否进行了身份验证
    private boolean idCheckedReal;// 是否实名及实名结果正确
    private int idCardState;// 实名审核状态
    private int vipState;// 是否进行了游戏社区高V认证

    private String vipQq;// 如果是高V，这个字段就是他的qq号
    private String vipQqName;// 如果是高V，这个字段qq号名称
    
    /**
     * Stays -1 until setLoginValidateTypeValue is called; this field and the other loginValidate
     * fields live only in memory and are never persisted.
     */
    private int loginValidateType = -1;
    private String loginValidateUrl;
    private String loginValidateKey;
    private String loginValidateExtra;
    
    private TempUser tempUser;
    
    /**
     * Snapshot taken by clearUser so that restoreBackup can undo a logout; it stays null until a
     * clear happens while state is non-empty.
     */
    private UserInfo backup;

    /**
     * The keys read here are the same keys toStorageMap writes, so storing and rebuilding
     * round-trips these fields; avatar and hello are not stored and start empty. Going through
     * setAccountType also writes the normalized type back to the properties, so every construction
     * has that side effect.
     */
    public UserInfo() {
        SdkCore sdk = SdkCore.getInstance();
        state = sdk.get("state", "");
        code = sdk.get("code", "");
        name = sdk.get("USER_NAME", "");
        nick = sdk.get("NICK", "");
        uid = sdk.get("UID", "");
        bindedPhone = sdk.get("bindedphone", "");
        server = sdk.get("SERVER_SERIAL", "");
        avatar = "";
        accessToken = sdk.get("access_token","");
        // 使用normalize验证，并规范accountType值
        setAccountType(sdk.get("account_type", ""));
        gzUid = sdk.get("suid", "-1");
        hello = "";
        idChecked = Boolean.parseBoolean(sdk.get("id_checked", "false"));
        idCheckedReal = Boolean.parseBoolean(sdk.get("id_checked_real", "false"));
        // Integer.parseInt throws NumberFormatException if a stored value is not a decimal
        // integer, so these keys must only ever hold numbers.
        idCardState = Integer.parseInt(sdk.get("idcard_state", "0"));
        activated = Boolean.parseBoolean(sdk.get("activated", "false"));
        phoneBound = Integer.parseInt(sdk.get("phone_bound", "-1"));
    }
    
    /**
     * accountType为非法值时，返回"unknow"
     * 
     * @param oldAccountType
     */
    @SuppressLint("DefaultLocale")
	private String normalizeAccountType(String oldAccountType) {
        String normalized;
        // Matching ignores case: "QQ" becomes "qq", while "abc" or an empty string becomes
        // "unknow".
        if(oldAccountType.toLowerCase().equals("4399")){
            normalized = "4399";
        }else if(oldAccountType.toLowerCase().equals("qq")){
            normalized = "qq";
        }else if(oldAccountType.toLowerCase().equals("weibo")){
            normalized = "weibo";
        }else{
            normalized = "unknow";
        }
        return normalized;
    }

	/**
	 * Nothing is saved when state is empty, so clearing an already cleared user leaves any earlier
	 * backup in place.
	 */
	private void saveBackup() {
		// 备份当前账号信息
		if (!TextUtils.isEmpty(state)) {
			// The backup is built through the constructor, which reloads from storage and rewrites
			// account_type; only the eleven string fields are then copied, and flags such as
			// activated, idChecked and gzUid are not backed up.
			backup = new UserInfo();
			backup.state = state;
			backup.code = code;
			backup.name = name;
			backup.nick = nick;
			backup.uid = uid;
			backup.bindedPhone = bindedPhone;
			backup.server = server;
			backup.avatar = avatar;
			backup.hello = hello;
			backup.accessToken = accessToken;
			backup.accountType = accountType;
		}
	}
	
	/**
	 * 获取临时uid, suid
	 */
	private void fetchTempUser() {
		TempUserCallback tempUserCallback = new TempUserCallback() {

            @Override
            public void onSucceed(TempUserResult result) {
                // A null result sets the suid to "0"; a block reason also sets "0" and marks the
                // user linked.
                if (result == null) {
                    tempUser.setSuid("0");
                } else if (!TextUtils.isEmpty(result.getBlockReason())) {
                    tempUser.setSuid("0");
                    tempUser.setLinked(true);
                } else {
                    // 从服务器获得的 suid 不是保存在本地的 suid 才会触发关联
                    String suid = result.getSuid();
                    // A suid that differs from the stored one clears the linked flag, so
                    // getValidSuid returns the new temporary suid until parseFromJson sees a
                    // matching login suid.
                    if (suid != null && !suid.equals(tempUser.getSuid())) {
                        tempUser.setLinked(false);
                    }
                    tempUser.setSuid(result.getSuid());
                }// 获取临时 uid 成功

                Logger.debug("OnGetTempUserCallBack, onSucceed: " + result);
            }// 成功拿到临时 uid

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                // loadUser treats "-1" like an empty suid and fetches again.
                tempUser.setSuid("-1");// 没拿到临时uid
                Logger.debug("OnGetTempUserCallBack, onFailed: [" + errorCode + ", "
                        + errorMessage + "]");
            }

            public void onCancel() {
                tempUser.setSuid("-1");// 没拿到临时uid
                Logger.debug("OnGetTempUserCallBack, onCacel...");
            }
        };

        TempUserClient.setGameKey(OperateCenter.getInstance().getConfig().getGameKey());
        TempUserClient.setDebug(false);
        TempUserClient.fetch(SdkCore.getInstance().getAppContext(), 30000,
                tempUserCallback);
	}
	
    private String parseNick(JSONObject json) {
        // isNull is true for a missing or JSON-null nick, and in that case the username is used as
        // the nick.
        String key = json.isNull("nick") ? "username" : "nick";
        return json.optString(key, "");
    }
    
    /**
     * The offline argument is not used; the call parses, persists and returns this instance.
     */
    public UserInfo updateFromJson(JSONObject user, String offline) {
        loadAndSave(user);
        return this;
    }

    public void setAccountType(String accountType) {
        // Every stored account_type set here passes through normalizeAccountType; the parse
        // methods assign the field directly and skip it.
        this.accountType = normalizeAccountType(accountType);
        SdkCore.getInstance().setProperty("account_type", this.accountType);
    }

    public void setLoginValidateUrl(String loginValidateUrl) {
        this.loginValidateUrl = loginValidateUrl;
    }

    public void setLoginValidateKey(String loginValidateKey) {
        this.loginValidateKey = loginValidateKey;
    }

    public void setLoginValidateExtra(String loginValidateExtra) {
        this.loginValidateExtra = loginValidateExtra;
    }

	/**
	 * Each call creates a fresh TempUser; fetchTempUser's callback and getValidSuid both
	 * dereference it, so getValidSuid must not run before loadUser.
	 */
	public void loadUser(final ResultCallback callback) {
		// 初始化临时 uid 对象
    	tempUser = new TempUser();
    	SdkCore.getInstance().getPermissionManager()
        .request(SdkCore.getInstance().getAppContext(), new PermissionCallback() {
            @Override
            public void onGranted() {
                String suid = tempUser.getSuid();
                // A fetch happens only when no suid is known or the last fetch failed; either way
                // the callback then gets the same success result, whatever the fetch does.
                if (TextUtils.isEmpty(suid) || "-1".equals(suid)) {
                    fetchTempUser();
                }
                callback.onResult(new ActionResult(0, true, ""));
            }

            @Override
            public void onDenied() {
                // Denying the storage permission ends the game, and the callback is never invoked
                // on this path.
                SdkCore.getInstance().quitGame();
            }

        }, ResUtils.getString("m4399_rationale_storage_permission_for_config"),
                "android.permission.READ_EXTERNAL_STORAGE");
    }

    public String getCode() {
        return code;
    }

    public String getBindedPhone() {
        return bindedPhone;
    }

    public String getServer() {
        return server;
    }

    /**
     * buildUser, toUser and copyUser build Users from the same twelve fields in the same order;
     * copyUser goes through the getters, including the synchronized getGzUid.
     */
    public User buildUser() {
		return new User(uid, gzUid, name, nick, state, activated, phoneBound,
				idChecked, bindedPhone, vipState, idCheckedReal, idCardState);
	}

    public String getAvatar() {
        return avatar;
    }

    public String getHello() {
        return hello;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAccountType() {
        // An empty type reads as "unknow", so after clearUser sets it to "" toStorageMap persists
        // "unknow".
        if(StringUtils.isEmpty(accountType)){
            return "unknow";
        }else{
            return accountType;
        }
    }

    /**
     * 获取登录用户的顾站ID
     * @return 顾站ID
     */
	public final synchronized String getGzUid() {
		return gzUid;
	}
	
	/**
	 * Uses the same keys the constructor reads; booleans and ints are stored as their text.
	 * vipState, vipQq, avatar and hello are not included.
	 */
	public HashMap<String, String> toStorageMap(){
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("USER_NAME", getName());
        map.put("NICK", getNick());
        map.put("UID", getUid());
        map.put("suid", getGzUid());
        map.put("state", getState());
        map.put("code", getCode());
        map.put("bindedphone", getBindedPhone());
        map.put("access_token", getAccessToken());
        map.put("account_type", getAccountType());
        map.put("SERVER_SERIAL", getServer());
        map.put("id_checked", "" + isIdChecked());
        map.put("id_checked_real", "" + isIdCheckedReal());
        map.put("idcard_state", "" + getIdCardState());
        map.put("phone_bound", "" + getPhoneBound());
        map.put("activated", "" + isActivated());
        return map;
    }

    public String getVipQq() {
        return vipQq;
    }

    public String getVipQqName() {
        return vipQqName;
    }

    public User copyUser() {
		return new User(getUid(), getGzUid(), getName(), getNick(), getState(),
				isActivated(), getPhoneBound(), isIdChecked(), getBindedPhone(),
				getVipState(), isIdCheckedReal(), getIdCardState());
	}

    public boolean isVipDotPopShown() {
        // The flag is kept per user name: name "player1" gives the key
        // "player1VIP_DOT_POP_KEY_SUFFIX", and an empty name uses the bare suffix as the key.
        String key = name + vipDotPopKeySuffix;
        return Boolean.parseBoolean(SdkCore.getInstance().get(key, "false"));
    }

    public int getLoginValidateType() {
        return loginValidateType;
    }

    public String getLoginValidateUrl() {
        return loginValidateUrl;
    }

    public String getLoginValidateKey() {
        return loginValidateKey;
    }

    public String getLoginValidateExtra() {
        return loginValidateExtra;
    }
    
    @Override
    public Object clone() {
		// Returns a User built by copyUser, not a UserInfo.
		return copyUser();
	}
    
    public UserInfo saveToStorage() {
        SdkCore.getInstance().saveDeviceMap(toStorageMap());
        return this;
    }
    
	public UserInfo clearUser() {

		// The backup has to be taken before the fields are blanked, or restoreBackup would have
		// nothing to restore.
		saveBackup();

		state = "";
		code = "";
		name = "";
		nick = "";
		uid = "";
		bindedPhone = "";
		// server becomes "0", the same value parseFromJson sets, rather than an empty string.
		server = "0";
		avatar = "";
		hello = "";
		accessToken = "";
		accountType = "";

		// Persists the blanked fields; flags such as activated and idChecked keep their values and
		// are written back unchanged.
		SdkCore.getInstance().saveDeviceMap(toStorageMap());

		return this;
	}
	
	public void restoreBackup() {
		// Brings back only the fields saveBackup copied, and only in memory; call saveToStorage to
		// persist them.
		if (backup != null) {
			state = backup.state;
			code = backup.code;
			name = backup.name;
			nick = backup.nick;
			uid = backup.uid;
			bindedPhone = backup.bindedPhone;
			server = backup.server;
			avatar = backup.avatar;
			hello = backup.hello;
            accessToken = backup.accessToken;
            accountType = backup.accountType;
        }
    }

    public String getValidSuid() {
        String validSuid = "";
        // Returns "" when the game info reports no gz client. Otherwise an unlinked temporary user
        // yields its own suid, and a linked one yields the login's gzUid, or "" if that is null.
        if (!SdkCore.getInstance().getGameInfo().hasGzClient()) {
            return "";
        }

        String suid = tempUser.getSuid();
        if (!tempUser.isLinked()) {
            validSuid = suid;
        } else {
            String gzSuid = getGzUid();
            if (gzSuid != null) {// 用户已经登录，使用登录后的suid
                validSuid = gzSuid;
            }
        }

        return validSuid;
    }

	public User toUser() {
		return new User(uid, gzUid, name, nick, state, activated, phoneBound,
				idChecked, bindedPhone, vipState, idCheckedReal, idCardState);
	}

    public int getIdCardState() {
        return idCardState;
    }
    
    public String getName() {
        return name;
    }

    public String getNick() {
        return nick;
    }

    public int getPhoneBound() {
        return phoneBound;
    }

    public String getState() {
        return state;
    }

    public String getUid() {
        return uid;
    }

    public int getVipState() {
        return vipState;
    }

    public boolean isActivated() {
        return activated;
    }

    public boolean isIdChecked() {
        return idChecked;
    }

    public boolean isIdCheckedReal() {
        return idCheckedReal;
    }

	/**
	 * Marks the SDK enabled and overwrites the fields from the response without persisting;
	 * loadAndSave adds the write. accountType is taken as sent, defaulting to "4399", without
	 * normalizeAccountType.
	 */
	public UserInfo parseFromJson(JSONObject json) {
		SdkCore.getInstance().setSdkEnabled(true);
		state = json.optString("state", "");
		code = json.optString("code", "");
		name = json.optString("username", "");
		nick = parseNick(json);
		uid = json.optString("uid", "");
		bindedPhone = json.optString("bindedphone", "");
		avatar = json.optString("avatar_middle", "");
		hello = json.optString("hello", "");
		accessToken = json.optString("access_token", "");
		accountType = json.optString("account_type", "4399");
		// The server is reset to "0" on every parse; setServer sets the real one.
		server = "0";
		activated = json.optBoolean("activated", false);
		phoneBound = json.optInt("phone_bound", -1);
		idChecked = json.optBoolean("id_checked", false);
		idCheckedReal = json.optBoolean("id_checked_real", false);
		idCardState = json.optInt("idcard_state", 0);
		vipState = json.optInt("vip_state", 0);
		vipQq = json.optString("vip_qq", "");
		vipQqName = json.optString("vip_qq_name", "");

		// game communication, check suid
		if (tempUser != null) {
			// gzUid is updated only when loadUser has created tempUser; a server suid equal to the
			// local temporary suid marks them linked, so server "123" with local "123" gives
			// linked.
			String lastSuid = tempUser.getSuid();
			gzUid = json.optString("suid", "");
			// 服务器端 suid 与本地 suid 一致
			if (TextUtils.equals(gzUid, lastSuid)) {
				tempUser.setLinked(true);
			}
		}

		return this;
	}
    
    public UserInfo loadAndSave(JSONObject json) {
        return parseFromJson(json).saveToStorage();
    }

    /**
     * 记录登录的响应数据到 UserInfo
     */
	public UserInfo parseLoginJson(JSONObject json) {
		state = json.optString("state", "");
		code = json.optString("code", "");
		name = json.optString("username", "");
		nick = parseNick(json);
		uid = json.optString("uid", "");
		bindedPhone = json.optString("bindedphone", "");
		avatar = json.optString("avatar_middle", "");
		hello = json.optString("hello", "");
		accessToken = json.optString("access_token", "");
		// 登录是4399的登录方式
		accountType = "4399";
		activated = json.optBoolean("activated", false);
		phoneBound = json.optInt("phone_bound", -1);
		idChecked = json.optBoolean("id_checked", false);
		idCheckedReal = json.optBoolean("id_checked_real", false);
		idCardState = json.optInt("idcard_state", 0);
		vipState = json.optInt("vip_state", 0);
		vipQq = json.optString("vip_qq", "");
		vipQqName = json.optString("vip_qq_name", "");

		SdkCore.getInstance().saveDeviceMap(toStorageMap());
		return this;
	}
	
	/**
	 * 更新用户资料成功之后，同步更新本地缓存
	 */
	public UserInfo parseProfileJson(JSONObject json) {
		// state and code keep their current values when their keys are absent; every other field
		// falls back to a fixed default, and uid, read without a default, becomes "" when missing.
		// gzUid is always replaced here.
		state = json.optString("state", state);
		code = json.optString("code", code);
		nick = json.optString("nick", "");
		uid = json.optString("uid");
		gzUid = json.optString("suid", "");
		bindedPhone = json.optString("bindedphone", "");
		name = json.optString("username", "");
		avatar = json.optString("avatar_middle", "");
		hello = json.optString("hello", "");
		accessToken = json.optString("access_token", "");
		accountType = json.optString("account_type", "4399");
		activated = json.optBoolean("activated", false);
		phoneBound = json.optInt("phone_bound", -1);
		idChecked = json.optBoolean("id_checked", false);
		idCheckedReal = json.optBoolean("id_checked_real", false);
		idCardState = json.optInt("idcard_state", 0);
		vipState = json.optInt("vip_state", 0);
		vipQq = json.optString("vip_qq", "");
		vipQqName = json.optString("vip_qq_name", "");

		SdkCore.getInstance().saveDeviceMap(toStorageMap());
		return this;
	}

    /**
     * Each of these setters changes one field and persists only its own key at once, without
     * rewriting the whole storage map.
     */
    public void setIdCardState(int idCardState) {
        this.idCardState = idCardState;
        SdkCore.getInstance().setProperty("idcard_state", "" + idCardState);
    }

    public void setIdChecked(boolean isIdChecked) {
        this.idChecked = isIdChecked;
        SdkCore.getInstance().setProperty("id_checked", "" + isIdChecked);
    }

    public void setVipState(int vipState) {
        this.vipState = vipState;
        SdkCore.getInstance().setProperty("vip_state", "" + vipState);
    }

    public void setIdCheckedReal(boolean idCheckedReal) {
        this.idCheckedReal = idCheckedReal;
        SdkCore.getInstance().setProperty("id_checked_real", "" + idCheckedReal);
    }

    public void setPhoneBound(int phoneBound) {
        this.phoneBound = phoneBound;
        SdkCore.getInstance().setProperty("phone_bound", "" + phoneBound);
    }

    /**
     * The value is only persisted; no field holds it.
     */
    public void setAlertClosed(int alertClosed) {
        SdkCore.getInstance().setProperty("alert_closed", "" + alertClosed);
    }

    public void setVipDotPercenterShown(boolean vipDotPercenterShown) {
        // Keyed per user name in the same way as isVipDotPopShown.
        String key = name + vipDotPercenterSuffix;
        SdkCore.getInstance().setProperty(key, "" + vipDotPercenterShown);
    }

    /**
     * Kept in memory only, unlike the persisting setters around it.
     */
    public void setLoginValidateTypeValue(int loginValidateType) {
        this.loginValidateType = loginValidateType;
    }

    public void setVipDotPopShown(boolean vipDotPopShown) {
        String key = name + vipDotPopKeySuffix;
        SdkCore.getInstance().setProperty(key, "" + vipDotPopShown);
    }

    public void setActivated(boolean isActivated) {
        this.activated = isActivated;
        SdkCore.getInstance().setProperty("activated", "" + this.activated);
    }
    
    /**
     * SERVER_SERIAL is also the key the constructor reads the server from.
     */
    public void setServer(String serial) {
        this.server = serial;
        SdkCore.getInstance().setProperty("SERVER_SERIAL", server);
    }
    
    @Override
    public String toString() {
        return "UserInfo [state=" + state + ", code=" + code + ", name=" + name
                + ", nick=" + nick + ", uid=" + uid + ", bindedPhone="
                + bindedPhone + ", server=" + server + ", avatar=" + avatar
                + ", loginValidateType=" + loginValidateType
                + ", loginValidateUrl=" + loginValidateUrl + ", accessToken="
                + accessToken + ", accountType=" + accountType + ", gzUid="
                + gzUid + "]";
    }
}
