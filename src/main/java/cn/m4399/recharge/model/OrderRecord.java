/*
 * Holds an immutable record of one order as OrderStore saves and reads it, with the pay state
 * wrapped so it can be shown as text.
 */
package cn.m4399.recharge.model;

import cn.m4399.recharge.utils.common.ResUtils;

/** A local record of an order: id, time (epoch ms), money and pay state. */
public class OrderRecord {
    /** 1 paid, 2 not paid, 3 paying (a new record). */
    public static class PayState {
        private final int code;

        public PayState(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @Override
        public String toString() {
            // The display text is the string resource named after the code, so state 1 reads
            // "m4399_rec_record_state_1"; each state needs its own resource.
            return ResUtils.getString("m4399_rec_record_state_" + code);
        }
    }

    private final String orderId;
    private final String time;
    private final String money;
    private final PayState payState;

    public OrderRecord(String orderId, String time, String money, int state) {
        this.orderId = orderId;
        this.time = time;
        this.money = money;
        // The state int is wrapped here, and OrderStore gets it back through
        // getPayState().getCode().
        this.payState = new PayState(state);
    }

    public String getOrderId() {
        return orderId;
    }

    public String getTime() {
        return time;
    }

    public String getMoney() {
        return money;
    }

    public PayState getPayState() {
        return payState;
    }
}
