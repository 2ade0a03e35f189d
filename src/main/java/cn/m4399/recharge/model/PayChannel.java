package cn.m4399.recharge.model;

/**
 * A pay type as the channel chooser lists it. The type is -2 for the channel in use, -1 when the
 * channel cannot take the order's amount, else the type's coupon mode (2 no coupon, 3 coupon
 * converted).
 */
public class PayChannel {
    public final int id;
    public String name;
    public String iconUrl;
    public boolean youbiOnly;
    private final PayTypeInfo info;
    private final int type;

    public PayChannel(int id, PayTypeInfo info, int type) {
        this.id = id;
        this.info = info;
        this.type = type;
        name = info.name;
        iconUrl = info.iconUrl;
        youbiOnly = info.youbiOnly;
    }

    public int getType() {
        return type;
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
