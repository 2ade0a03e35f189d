/*
 * Pairs a pay type id with its config info and a mode, for the channel chooser to list.
 */
package cn.m4399.recharge.model;

/**
 * A pay type as the channel chooser lists it. The mode is -2 for the channel in use, -1 when the
 * channel cannot take the order's amount, else the type's coupon mode (2 no coupon, 3 coupon
 * converted).
 */
public class PayChannel {
    public final int id;
    public String name;
    public String iconUrl;
    public boolean youbiOnly;
    private final PayTypeInfo info;
    private final int mode;

    public PayChannel(int id, PayTypeInfo info, int mode) {
        this.id = id;
        this.info = info;
        this.mode = mode;
        // Name, icon and the balance-only flag are copied once and kept in public fields, so later
        // changes to them do not reach the shared info. Maintained and label are read from info on
        // every call.
        name = info.name;
        iconUrl = info.iconUrl;
        youbiOnly = info.youbiOnly;
    }

    public int getMode() {
        return mode;
    }

    /** 0 for the channel that pays from the Youbi balance. */
    public int getBalanceMode() {
        return id == 0 ? 0 : 1;
    }

    public boolean isMaintained() {
        return info.maintained;
    }

    public String getLabel() {
        return info.label;
    }
}
