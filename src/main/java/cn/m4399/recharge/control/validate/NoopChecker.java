/*
 * Order checker that accepts every order without checks or messages.
 */
package cn.m4399.recharge.control.validate;

import android.content.Context;

import cn.m4399.recharge.model.Order;

public class NoopChecker implements OrderChecker {
    @Override
    public boolean check(Context context, Order order, int payTypeId) {
        return true;
    }
}
