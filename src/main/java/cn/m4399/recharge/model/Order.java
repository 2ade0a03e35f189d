/*
 * Wraps the game's order params and reads them through get, so a missing key gives "" rather than
 * null. It also holds the serial, password and product name the pay pages set. Each order owns its
 * own CouponModel, and getCoupon finds the chosen coupon in it by serial. encode derives the short
 * signature sent with the order from these same params.
 */
package cn.m4399.recharge.model;

import android.util.Base64;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.utils.common.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * An order as the game asked for it: the params RechargeHelper hands to RechargeManager.init
 * (token uid uname server mark subject je jelock ...), plus what the pay pages add.
 */
public class Order {
    protected HashMap<String, String> params = new HashMap<String, String>();
    private String serial;
    private String password;
    private String productName;
    private CouponModel couponModel = new CouponModel();

    private String get(String key) {
        String value = params.get(key);
        // Missing keys read as "", so neither encode nor the getters receive null from the params.
        return value == null ? "" : value;
    }

    public String getUid() {
        return get("uid");
    }

    public String getUsername() {
        return get("uname");
    }

    public String getToken() {
        return get("token");
    }

    public String getServerId() {
        return get("server");
    }

    public String getMark() {
        return get("mark");
    }

    public String getSubject() {
        return get("subject");
    }

    /** The amount to pay, in yuan. */
    public String getMoney() {
        return get("je");
    }

    public void setMoney(String money) {
        params.put("je", money);
    }

    public void setSubject(String subject) {
        params.put("subject", subject);
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public CouponModel getCouponModel() {
        return couponModel;
    }

    /** The coupon chosen for this order, or null. */
    public Coupon getCoupon() {
        for (Coupon c : couponModel.getCoupons()) {
            // Returns the coupon whose serial equals the selected one. The initial "-3", or "-2",
            // matches no coupon unless one carries that serial, so the result is null.
            if (c.getSerial().equals(couponModel.getSelectedSerial())) {
                return c;
            }
        }
        return null;
    }

    /** The order's sdk_sign: md5 of base64url(union, type, amount, mark, uid, name, token), chars 8..24. */
    public String encode(String payTypeId) {
        String name = getUsername();
        try {
            // The user name is URL-encoded before signing, so "a b" goes in as "a+b".
            name = URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always there.
        }
        String clear = RechargeSettings.getInstance().getGameUnion() + payTypeId + getMoney() + getMark()
                + getUid() + name + getToken();
        // URL_SAFE puts '-' and '_' in place of '+' and '/', and NO_WRAP leaves out line breaks,
        // so the text to hash is a single line.
        String base64 = Base64.encodeToString(clear.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        // Keeps only the 16 characters at positions 8 to 23 of the hash text.
        return StringUtils.md5(base64).substring(8, 24);
    }

    public OrderRecord createRecord(String payType, String orderId) {
        // A new record starts in state 3 (paying), stamped with the current epoch milliseconds.
        return new OrderRecord(orderId, String.valueOf(System.currentTimeMillis()), getMoney(), 3);
    }
}
