/*
 * Maps pay type ids to fragment factories and builds the fragment for a chosen type. create first
 * requires PayTypeLoader to know the type. It then asks the registered factory, passing the excess
 * setting and whether the type supports the current order sum. An unknown type returns null
 * silently. An unregistered type shows a toast and returns null. A ModelException raised while
 * building is printed and also yields null, so callers must handle null.
 */
package cn.m4399.recharge.ui.fragment.factory;

import android.content.Context;
import android.util.SparseArray;
import android.widget.Toast;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.core.PayTypeConstants;
import cn.m4399.recharge.core.PayTypeLoader;
import cn.m4399.recharge.model.ModelErrors;
import cn.m4399.recharge.model.PayOrder;
import cn.m4399.recharge.model.PayType;
import cn.m4399.recharge.ui.fragment.abs.FragmentFactory;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.fragment.concrete.confirm.WoCfmFragment;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResUtils;

public class FragmentCreator {

    // Pay type id -> factory of the fragment shown for it.
    public static SparseArray<FragmentFactory> pool = new SparseArray<FragmentFactory>();

    static {
        // Ids 161 to 163 map to MultiCardMissFactory; other ids map to SmsMissFactory or
        // SingleCardMissFactory.
        pool.put(160, new SingleCardMissFactory());
        pool.put(161, new MultiCardMissFactory());
        pool.put(162, new MultiCardMissFactory());
        pool.put(163, new MultiCardMissFactory());
        pool.put(79, new SmsMissFactory());
        // Type 80 uses an inline factory that ignores both flags.
        pool.put(80, new FragmentFactory() {
            @Override
            public TypeFragment createFragment(boolean excessSupport, boolean supportsSum) {
                return new WoCfmFragment();
            }
        });
        pool.put(149, new SmsMissFactory());
        pool.put(116, new SmsMissFactory());
        pool.put(117, new SmsMissFactory());
        pool.put(118, new SmsMissFactory());
        pool.put(PayTypeConstants.SMS, new SmsMissFactory());
        pool.put(222, new SingleCardMissFactory());
    }

    public static TypeFragment create(int payType, Context context) {
        PayType type = PayTypeLoader.getPayType(payType);
        if (type == null) {
            return null;
        }

        boolean excessSupport = RechargeSettings.getInstance().isSupportExcess();
        Logger.debug(payType + ", unregister type: " + PayTypeConstants.SMS);

        String sum = PayOrder.getInstance().getSumText();
        // SparseArray.get returns null for an id never put, which leads to the toast branch.
        FragmentFactory factory = pool.get(payType);
        TypeFragment typeFragment = null;

        Logger.debug("Create fragment: [%S, %s]", sum, payType);

        // type.supports(sum) is evaluated before the factory runs; an exception from either is
        // caught here only if it is a ModelException.
        try {
            if (factory != null) {

                // supportsSum is whether this pay type supports the current order sum, as given by
                // PayType.supports.
                typeFragment = factory.createFragment(excessSupport, type.supports(sum));
            } else {
                Toast.makeText(context, ResUtils.getStringRes("m4399_rec_pay_channel_unavailable"),
                        Toast.LENGTH_LONG).show();
            }
        } catch (ModelErrors.ModelException e) {
            e.printStackTrace();
        }

        return typeFragment;
    }
}
