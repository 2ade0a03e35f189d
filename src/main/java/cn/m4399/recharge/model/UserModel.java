/*
 * Keeps the game's call params and starts a new current order from them.
 */
package cn.m4399.recharge.model;

import java.util.HashMap;

/** The paying user and the params of the game's call. */
public class UserModel {
    private static final UserModel instance = new UserModel();
    private HashMap<String, String> params = new HashMap<String, String>();

    public static UserModel getInstance() {
        return instance;
    }

    public UserModel setParams(HashMap<String, String> params) {
        // The map itself is kept, while the order gets its own copy of the entries. Later changes
        // to the map therefore reach this model but not the order.
        this.params = params;
        RechargeModel.reset(params);
        return this;
    }

    public String getUid() {
        // A missing key gives null here, unlike Order, which returns "".
        return params.get("uid");
    }

    public String getToken() {
        return params.get("token");
    }

    /** The amount the game asked to pay. */
    public String getMoney() {
        return params.get("je");
    }

    /** The user's coupons for this order, loaded before the recharge page opens. */
    public CouponModel getCouponModel() {
        return RechargeModel.getInstance().getCouponModel();
    }
}
