/*
 * Reuses WebPay's whole order and browser flow and differs only in the checker. The nested factory
 * builds an instance for a given activity and pay type.
 */
package cn.m4399.recharge.control.payimpl.webpay;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.control.payimpl.PayBase;
import cn.m4399.recharge.control.validate.AmountRangeChecker;

/** A web pay checked by the amount range: the game-card web pays (76, 126, 136). */
public class WebCardPay extends WebPay {
    public WebCardPay(FragmentActivity activity, int payType) {
        super(activity, payType);
        // This runs after the parent constructor, so it replaces the SerialChecker that WebPay had
        // set.
        checker = new AmountRangeChecker();
    }

    public static class WebCardPayFactory implements PayFactory {
        @Override
        public PayBase create(FragmentActivity activity, int payType) {
            return new WebCardPay(activity, payType);
        }
    }
}
