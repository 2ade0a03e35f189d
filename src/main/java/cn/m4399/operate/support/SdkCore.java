/*
 * Holds the SDK's shared state in one lazily created singleton. init must run before anything else
 * here: it opens the property store, sets up resources and the image loader, and creates fresh
 * game, device, user and coupon objects. release drops the activity, the infos and the float ball.
 * Property access, the device JSON builder and the float ball all depend on fields that init
 * fills.
 */
package cn.m4399.operate.support;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;

import cn.m4399.common.permission.PermissionManager;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.control.coupon.CouponDelayManager;
import cn.m4399.operate.info.CurrentNetwork;
import cn.m4399.operate.info.DeviceInfo;
import cn.m4399.operate.info.DeviceJson;
import cn.m4399.operate.info.GameInfo;
import cn.m4399.operate.info.UserInfo;
import cn.m4399.operate.ui.widget.ball.AssistBallController;
import cn.m4399.recharge.utils.common.NetworkUtils;
import cn.m4399.recharge.utils.common.PropertyStore;
import cn.m4399.recharge.utils.common.ResUtils;

/**
 * The operate SDK's session: the game's activity and app context, the persistent property store
 * ("device"), and the game, device and user info that the SDK's parts share.
 */
public class SdkCore {
    private static SdkCore instance;
    /**
     * Created once with the singleton and kept across init and release.
     */
    private final PermissionManager permissionManager = new PermissionManager();
    private Context appContext;
    private Activity activity;
    private PropertyStore store;
    private GameInfo gameInfo;
    private UserInfo userInfo;
    private DeviceInfo deviceInfo;
    private CouponDelayManager couponDelayManager;
    private AssistBallController floatBall;
    /**
     * Starts enabled, and neither init nor release changes it.
     */
    private boolean sdkEnabled = true;
    private boolean exiting;

    /**
     * Synchronized so two threads cannot create two instances. The instance is never replaced, so
     * every init and release works on the same object.
     */
    public static synchronized SdkCore getInstance() {
        if (instance == null) {
            instance = new SdkCore();
        }
        return instance;
    }

    /** Readies the session for the game's activity (or a context) with the game's config. */
    public void init(Context context, OperateCenterConfig config) {
        // A plain context leaves activity null; the application context is kept either way.
        activity = context instanceof Activity ? (Activity) context : null;
        appContext = context.getApplicationContext();
        store = new PropertyStore(appContext, "device");
        ResUtils.init(appContext);
        // Read right after the store opens, because get needs the store. Any value other than
        // "true" (case ignored), or a missing one, gives false.
        ApiUrls.testEnv = Boolean.parseBoolean(get("test_mode", "false"));
        setProperty("screen_orientation", String.valueOf(config.getOrientation()));
        // The image loader is shared by the whole process, so repeated init calls set it up only
        // once.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(appContext));
        }
        deviceInfo = new DeviceInfo();
        deviceInfo.init();
        gameInfo = new GameInfo(config.getGameKey());
        gameInfo.loadLocalConfig();
        userInfo = new UserInfo();
        couponDelayManager = new CouponDelayManager();
        // Clears the flag that quitGame sets.
        exiting = false;
    }

    /** Lets go of the activity and the infos (OperateCenter.destroy). */
    public void release() {
        if (floatBall != null) {
            floatBall.destroy();
            floatBall = null;
        }
        if (couponDelayManager != null) {
            // The coupon countdown stops but the manager object stays; the store and the
            // application context are also kept.
            couponDelayManager.stopCountDown();
        }
        activity = null;
        gameInfo = null;
        userInfo = null;
        deviceInfo = null;
    }

    public GameInfo getGameInfo() {
        return gameInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public Context getAppContext() {
        return appContext;
    }

    public Activity getActivity() {
        return activity;
    }

    /** The delay coupons of the user (fetched after login, counted down). */
    public CouponDelayManager getCouponDelayManager() {
        return couponDelayManager;
    }

    /** The floating ball over the game's activity (made on first use; create() shows it for a logged-in user). */
    public AssistBallController getFloatBall() {
        if (floatBall == null) {
            // Created with whatever activity is current at first use. Later calls return the same
            // controller until release destroys it.
            floatBall = new AssistBallController(activity);
        }
        return floatBall;
    }

    /** The page that offers the game centre app (opened for its links when the app is absent). */
    public String getGameCenterPage() {
        return ApiUrls.GAME_CENTER_PAGE;
    }

    public PermissionManager getPermissionManager() {
        return permissionManager;
    }

    /**
     * store is null until init, so property access needs init to have run.
     */
    public String get(String key, String def) {
        return store.getProperty(key, def);
    }

    public void setProperty(String key, String value) {
        store.setProperty(key, value);
    }

    public void saveDeviceMap(HashMap<String, String> values) {
        store.setProperties(values);
    }

    /** Removes the property (its value became empty). */
    public void removeProperty(String key) {
        store.remove(key);
    }

    public String buildInfoJsonWithUser() {
        // An empty uid is used when userInfo is null.
        return buildInfoJsonWithUid(userInfo == null ? "" : userInfo.getUid());
    }

    /** The device JSON the servers take as "device", for the given user id. */
    public String buildInfoJsonWithUid(String uid) {
        DeviceJson info = new DeviceJson();
        info.setUid(uid);
        info.setUdid(deviceInfo.getUdid());
        info.setGameKey(gameInfo.getGameKey());
        info.setImsi(deviceInfo.getImsi());
        // Read fresh from the system settings on every call, unlike the fields cached in
        // deviceInfo.
        info.setAndroidId(Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        info.setModel(deviceInfo.getModel());
        info.setSystemVersion(Build.VERSION.RELEASE);
        // Network type and operator name are also queried on each call, so the JSON reflects the
        // connection at the time of the request.
        info.setCurrentNet(new CurrentNetwork(NetworkUtils.getNetworkType(appContext),
                ((TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName()));
        return info.toString();
    }

    public void setSdkEnabled(boolean enabled) {
        sdkEnabled = enabled;
    }

    public boolean isSdkEnabled() {
        return sdkEnabled;
    }

    public boolean isExiting() {
        return exiting;
    }

    /** Ends the game: a permission the SDK cannot do without was refused. */
    public void quitGame() {
        // Set first, so isExiting already reads true while the activity finishes.
        exiting = true;
        if (activity != null) {
            activity.finish();
        }
        // Killing the process ends it whether or not finish has completed.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
