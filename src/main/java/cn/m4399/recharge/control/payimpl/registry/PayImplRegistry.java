/*
 * Maps pay type ids to factories that build the matching PayBase. The table is filled once in a
 * static block. create looks up the id and passes it on to the factory, so one implementation
 * class can serve several ids.
 */
package cn.m4399.recharge.control.payimpl.registry;

import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;

import cn.m4399.recharge.control.payimpl.AlipayPay;
import cn.m4399.recharge.control.payimpl.PayBase;
import cn.m4399.recharge.control.payimpl.PayBase.PayFactory;
import cn.m4399.recharge.control.payimpl.QqWalletPay;
import cn.m4399.recharge.control.payimpl.YoubiExchangePay;
import cn.m4399.recharge.control.payimpl.channels.CaptchaSmsPay;
import cn.m4399.recharge.control.payimpl.channels.HPayPay;
import cn.m4399.recharge.control.payimpl.channels.SmsPay;
import cn.m4399.recharge.control.payimpl.webpay.UnionWebPay;
import cn.m4399.recharge.control.payimpl.webpay.WebCardPay;
import cn.m4399.recharge.control.payimpl.webpay.WebPay;
import cn.m4399.recharge.control.payimpl.webpay.WebPayLegacy;
import cn.m4399.recharge.core.PayTypeConstants;
import cn.m4399.recharge.utils.common.Logger;

/**
 * Registry for creating an object of {@link PayBase} according to a specific payment parameter.
 */
public class PayImplRegistry {
    /**
     * Keyed by pay type id, and several ids share a factory class. For example, 160 to 163 and 222
     * use WebPay, 116 to 118 use HPayPay, and 76, 126 and 136 use WebCardPay.
     */
    private static SparseArray<PayFactory> factories = new SparseArray<PayFactory>();

    static {
        factories.put(0, new YoubiExchangePay.YoubiExchangeFactory());
        factories.put(39, new QqWalletPay.QqWalletFactory());
        factories.put(54, new UnionWebPay.UnionWebPayFactory());
        factories.put(160, new WebPay.WebPayFactory());
        factories.put(161, new WebPay.WebPayFactory());
        factories.put(162, new WebPay.WebPayFactory());
        factories.put(163, new WebPay.WebPayFactory());
        factories.put(76, new WebCardPay.WebCardPayFactory());
        factories.put(77, new AlipayPay.AlipayFactory());
        factories.put(79, new SmsPay.SmsFactory());
        factories.put(117, new HPayPay.HPayFactory());
        factories.put(80, new CaptchaSmsPay.CaptchaSmsFactory());
        factories.put(118, new HPayPay.HPayFactory());
        factories.put(149, new WebPayLegacy.WebPayLegacyFactory());
        factories.put(116, new HPayPay.HPayFactory());
        // SparseArray.put replaces the factory of an existing key. So if PayTypeConstants.SMS
        // equals an id put earlier, that id ends up with SmsPay.
        factories.put(PayTypeConstants.SMS,
                new SmsPay.SmsFactory());
        factories.put(222, new WebPay.WebPayFactory());
        factories.put(126, new WebCardPay.WebCardPayFactory());
        factories.put(136, new WebCardPay.WebCardPayFactory());
    }

    public static PayBase create(FragmentActivity activity, int pid) {
        PayFactory factory = factories.get(pid);
        // An unknown id returns null after a debug log, so callers have to check the result before
        // using it.
        if (null == factory) {
            Logger.debug("Impossible to crate PayImpl with id: %d", pid);
            return null;
        }

        // The pid is passed through to the constructor, so each instance knows which of its shared
        // ids it was made for.
        return factory.create(activity, pid);
    }
}
