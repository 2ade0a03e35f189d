/*
 * Accepts an order only when its amount lies within the pay type's min-max range, and shows a
 * toast with the range otherwise.
 */
package cn.m4399.recharge.control.validate;

import android.content.Context;

import cn.m4399.recharge.core.PayTypeLoader;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayType;
import cn.m4399.recharge.ui.widget.ToastHelper;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.ResUtils;

public class AmountRangeChecker implements OrderChecker {

    @Override
    public boolean check(Context context, Order order, int payTypeId) {
        PayType payType = PayTypeLoader.getPayType(payTypeId);
        if (payType == null) {
            // An unknown pay type fails without a message.
            return false;
        }

        long expectAmount = StringUtils.parseLong(order.getMoney(), 0);
        // amountRange is read as "min-max"; for "10-500", 0 fails, 10 and 500 pass and 501 fails,
        // and an unparsable amount becomes 0 and so fails.
        String[] range = payType.info.amountRange.split("-");
        // amount range is [min, max].
        long minRange = StringUtils.parseLong(range[0], 0);
        long maxRange = StringUtils.parseLong(range[1], 0);

        String error = String.format(
                ResUtils.getString("m4399_rec_amount_exceed"), payType.info.amountRange);
        boolean acceptable = (expectAmount > 0 && expectAmount >= minRange && expectAmount <= maxRange);
        if (!acceptable) {
            ToastHelper.show(context, error, 1000);
        }
        return acceptable;
    }
}
