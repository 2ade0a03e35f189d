/*
 * Holds the current order as a replaceable singleton. reset builds a fresh order with a new coupon
 * model, so references kept from before still see the old order.
 */
package cn.m4399.recharge.model;

import java.util.HashMap;

/** The one current order. */
public class RechargeModel extends PayOrder {
    private static RechargeModel instance = new RechargeModel();

    public static RechargeModel getInstance() {
        return instance;
    }

    /** Starts a new order from the game's params. */
    static void reset(HashMap<String, String> params) {
        instance = new RechargeModel();
        instance.params.putAll(params);
    }
}
