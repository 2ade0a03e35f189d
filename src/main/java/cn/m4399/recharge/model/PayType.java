/*
 * Wraps one configured pay type and checks amounts against its range, which is stored as "min-max"
 * text.
 */
package cn.m4399.recharge.model;

import cn.m4399.recharge.utils.common.StringUtils;

/** One pay type of the config. */
public class PayType {
    public final String id;
    public final PayTypeInfo info;
    private boolean available = true;

    public PayType(String id, PayTypeInfo info) {
        this.id = id;
        this.info = info;
    }

    public boolean isHidden() {
        return info.hidden;
    }

    public boolean isDisabled() {
        // A type is disabled either by the config or by setAvailable(false).
        return info.disabled || !available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean matchesId(String typeId) {
        return id.equals(typeId);
    }

    /** Whether the amount lies within the type's range, both ends included. */
    public boolean supports(String sum) {
        // With range "1-50000", "100" passes and "60000" fails. A one-part range such as "5" makes
        // both ends 5. An amount that parses to 0 or below never passes.
        String[] range = info.amountRange.split("-");
        long amount = StringUtils.parseLong(sum, 0);
        return amount > 0 && amount >= StringUtils.parseLong(range[0], 0)
                && amount <= StringUtils.parseLong(range[range.length - 1], 0);
    }

    public boolean checkAmount(String amount) {
        return supports(amount);
    }

    /** With excess pay, an amount above the range is allowed too. */
    public boolean checkExcessAmount(String amount) {
        // Only the lower end is checked: with "10-500", "600" passes and "5" fails.
        return StringUtils.parseLong(amount, 0) >= StringUtils.parseLong(info.amountRange.split("-")[0], 0);
    }
}
