/*
 * Adds views of the current order for the pages: amount text, count, account name, the config's
 * promotion and bonus, and the selected channel index. getInstance returns whichever RechargeModel
 * is current. Promotion data is read from SdkState's config on every call.
 */
package cn.m4399.recharge.model;

import cn.m4399.recharge.core.ChannelManager;
import cn.m4399.recharge.core.SdkState;
import cn.m4399.recharge.utils.common.StringUtils;

import org.json.JSONObject;

/** The order being paid, with what the recharge page shows of it. */
public class PayOrder extends Order {
    /** A promotion of the pay config; type 3 gives a bonus. */
    public static class Promotion {
        private final int type;

        Promotion(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    public static class Bonus {
        private final int amount;

        Bonus(int amount) {
            this.amount = amount;
        }

        public int getAmount() {
            return amount;
        }
    }

    public static PayOrder getInstance() {
        return RechargeModel.getInstance();
    }

    public String getSumText() {
        return getMoney();
    }

    public int getCount() {
        // Parses the yuan amount as an int, with 0 passed to StringUtils.parseInt as the fallback.
        return StringUtils.parseInt(getMoney(), 0);
    }

    public String getAccountName() {
        return getUsername();
    }

    public Promotion getPromotion() {
        JSONObject p = SdkState.getInstance().getConfig().optJSONObject("promotion");
        return p == null ? null : new Promotion(p.optInt("type"));
    }

    public Bonus getBonus() {
        JSONObject p = SdkState.getInstance().getConfig().optJSONObject("promotion");
        // A promotion without a "bonus" key gives no Bonus rather than a zero one. A bonus that is
        // present but not a number gives 0 through optInt.
        return p == null || !p.has("bonus") ? null : new Bonus(p.optInt("bonus"));
    }

    public int getSelectedIndex() {
        return ChannelManager.getCurrentIndex();
    }
}
