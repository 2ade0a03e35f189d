/*
 * A static front over SdkContext's phone number, plus a youbiLinked flag that stays false until
 * refresh is called.
 */
package cn.m4399.recharge.core;

import cn.m4399.recharge.control.payimpl.YoubiExchangePay;

/** The paying user's phone, and whether the user has a Youbi account. */
public class UserSession {
    private static boolean youbiLinked;

    public static String getPhone() {
        return SdkContext.getPhone();
    }

    public static void setPhone(String phone) {
        SdkContext.getInstance().setPhoneNumber(phone);
    }

    public static boolean isYoubiLinked() {
        return youbiLinked;
    }

    /** Linked once a balance query has answered. */
    public static void refresh() {
        // Any value other than that exact string marks the user as linked, and that includes null.
        youbiLinked = !"UninquiryYoubi".equals(YoubiExchangePay.getYoubiBalance());
    }
}
