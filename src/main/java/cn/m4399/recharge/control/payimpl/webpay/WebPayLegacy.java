/*
 * Keeps WebPay's order and browser flow and only changes how the order is checked. The nested
 * factory builds an instance for a given activity and pay type.
 */
package cn.m4399.recharge.control.payimpl.webpay;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.control.payimpl.PayBase;
import cn.m4399.recharge.control.validate.AmountRangeChecker;

/** A web pay checked by the amount range: the older web pay (149). */
public class WebPayLegacy extends WebPay {
    public WebPayLegacy(FragmentActivity activity, int payType) {
        super(activity, payType);
        // This overwrites the SerialChecker that the WebPay constructor set just before.
        checker = new AmountRangeChecker();
    }

    public static class WebPayLegacyFactory implements PayFactory {
        @Override
        public PayBase create(FragmentActivity activity, int payType) {
            return new WebPayLegacy(activity, payType);
        }
    }
}
