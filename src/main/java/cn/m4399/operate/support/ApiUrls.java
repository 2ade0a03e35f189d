/*
 * Gathers the SDK's endpoint addresses as constants built by joining paths onto one base address,
 * so the whole set follows that base. A few entries are format patterns or bare paths that callers
 * fill in or append, and two addresses sit on other hosts. All of them are fixed when the class
 * loads.
 */
package cn.m4399.operate.support;

/**
 * The operate SDK's server addresses, all on one base. (Requests are sent to the "server.base" setting
 * where it is set; see cn.m4399.common.http.HttpClient.)
 */
public class ApiUrls {
    /** The test environment chosen in the user centre (NetworkUtils.setTestMode), read at init. */
    public static boolean testEnv;

    public static final String baseUrl = "https://m.operate.example";
    /**
     * Bare paths with no base, for callers to append to an address of their own.
     */
    public static final String bindPhonePath = "/user/bind_phone";
    public static final String changePwdPath = "/user/change_password";

    public static final String CONFIG_URL = baseUrl + "/openapi/sdk/config";
    public static final String UPDATE_CHECK_URL = baseUrl + "/openapi/update/check";
    public static final String LOG_UPLOAD_URL = baseUrl + "/openapi/log/upload";
    public static final String DELAY_COUPON = baseUrl + "/openapi/coupon/delay";
    public static final String DRAW_COUPON = baseUrl + "/openapi/coupon/draw";
    public static final String CLOSE_ALERT = baseUrl + "/openapi/user/close_alert";
    public static final String RECHARGE_URL = baseUrl + "/openapi/recharge/token";
    public static final String SSO_LOGIN_URL = baseUrl + "/openapi/oauth/sso";
    public static final String LOGIN_VERIFY_URL = baseUrl + "/openapi/oauth/verify";
    public static final String LOGIN_URL = baseUrl + "/openapi/oauth/login";
    /**
     * Sits on a separate host and does not follow baseUrl.
     */
    public static final String LOGIN_BACKUP_URL = "https://login.operate.example/openapi/oauth/login";
    public static final String USER_VALIDATE_URL = baseUrl + "/openapi/user/validate";
    public static final String CAPTCHA_SMS_URL = baseUrl + "/openapi/captcha/sms";
    public static final String GAME_CENTER_PAGE = "https://app.operate.example/gamecenter";
    public static final String ACTIVATION_CODE_URL = baseUrl + "/openapi/activation";
    public static final String INDEX = baseUrl + "/openapi/assist/index";
    public static final String CIRCLE_REFRESH = baseUrl + "/openapi/assist/circle";
    public static final String ITEM_CLICK_RECORD = baseUrl + "/openapi/assist/click";
    public static final String CUSTOMER_SERVICE = baseUrl + "/service";
    /**
     * Two %s slots to be filled with String.format; unlike most entries it carries no base
     * address.
     */
    public static final String CUSTOMER_SERVICE_PARAM = "/%s/%s";
    public static final String NOTICE_CENTER = baseUrl + "/notice";
    /**
     * A query string with slots for the game key and the login state; INFO_CENTER_SECONDARY holds
     * the same text.
     */
    public static final String NOTICE_CENTER_ARGS = "?gamekey=%s&state=%s";
    public static final String INFO_CENTER_PRIMARY = baseUrl + "/message";
    public static final String INFO_CENTER_SECONDARY = "?gamekey=%s&state=%s";
    public static final String UNREAD = baseUrl + "/openapi/assist/unread";
    public static final String PERSONAL_INFO = baseUrl + "/openapi/user/personal";
    public static final String PERSONAL_INFO_SUBMIT = baseUrl + "/openapi/user/personal/save";
    public static final String REAL_NAME = baseUrl + "/openapi/user/realname";
    public static final String ACTIVATE = baseUrl + "/openapi/user/activate";
    public static final String PIC_CODE = baseUrl + "/openapi/phone/captcha";
    public static final String PHONE_SMS = baseUrl + "/openapi/phone/sms";
    public static final String PHONE_BIND = baseUrl + "/openapi/phone/bind";
}
