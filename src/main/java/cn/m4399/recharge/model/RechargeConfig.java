/*
 * Gives config addresses. The coupon guide address comes from the current order's coupon model on
 * each call and is set only by a successful coupon load.
 */
package cn.m4399.recharge.model;

public class RechargeConfig {
    private static final RechargeConfig instance = new RechargeConfig();

    public static class UrlConfig {
        public String getCouponGuideUrl() {
            return RechargeModel.getInstance().getCouponModel().getHowToGetUrl();
        }
    }

    public static RechargeConfig getInstance() {
        return instance;
    }

    public UrlConfig getUrlConfig() {
        return new UrlConfig();
    }
}
