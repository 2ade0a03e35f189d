package cn.m4399.recharge.control.validate;

import android.content.Context;

import cn.m4399.recharge.model.Order;

/**
 * Returning false stops the payment before ordering, so the implementation itself must show why.
 */
public interface OrderChecker {
    /**
     * Check specified order if is valid. You should show the wrong information
     * if validation is failure.
     *
     * @param context   Who called this method.
     * @param order     Order to be check.
     * @param payTypeId The payment channel you chose.
     * @return Is passed validation.
     */
    boolean check(Context context, Order order, int payTypeId);
}
