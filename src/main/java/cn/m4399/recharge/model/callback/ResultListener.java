/*
 * Receives the final PayResult of a payment.
 */
package cn.m4399.recharge.model.callback;

import cn.m4399.recharge.model.PayResult;

public interface ResultListener {
    void onResult(PayResult result);
}
