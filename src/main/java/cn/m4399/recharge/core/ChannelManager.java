/*
 * Rebuilds the list from SdkState's config on every call and caches nothing, so the result always
 * follows the latest config and order sum. Each key of "pay_channels" is looked up as a pay type;
 * unknown or hidden ones are skipped and the rest get consecutive indexes. currentIndex is static
 * state: select writes it, and getCurrentIndex and SdkState.getSelectedIndex read it.
 */
package cn.m4399.recharge.core;

import android.util.SparseArray;

import cn.m4399.recharge.model.PayChannel;
import cn.m4399.recharge.model.PayOrder;
import cn.m4399.recharge.model.PayType;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * The pay channels of the pay config, keyed 0..n-1 in config order, and the one chosen for the
 * order (-1 none).
 */
public class ChannelManager {
    private static int currentIndex = -1;

    /** Every shown pay type of the config. */
    public static SparseArray<PayChannel> getChannels() {
        return build(-1);
    }

    /** The channels for the current order, the one at selectedIndex marked as in use. */
    public static SparseArray<PayChannel> filterChannels(int selectedIndex) {
        return build(selectedIndex);
    }

    private static SparseArray<PayChannel> build(int selectedIndex) {
        SparseArray<PayChannel> channels = new SparseArray<PayChannel>();
        JSONObject config = SdkState.getInstance().getConfig().optJSONObject("pay_channels");
        String sum = PayOrder.getInstance().getSumText();
        // A config without "pay_channels" gives an empty array rather than an error.
        Iterator<String> ids = config == null ? null : config.keys();
        while (ids != null && ids.hasNext()) {
            PayType type = PayTypeLoader.findPayType(ids.next());
            if (type == null || type.isHidden()) {
                continue;
            }
            // The index is the count so far, so skipped types leave no gaps. For example, keys A,
            // hidden B and C give A index 0 and C index 1.
            int index = channels.size();
            // The selected index gets -2. Otherwise the pay type's coupon mode is used when it
            // accepts the current sum, and -1 when it does not. The selected test comes first, so
            // a selected channel is -2 even if it does not take the sum.
            int mode = index == selectedIndex ? -2 : type.supports(sum) ? type.info.couponMode : -1;
            // parseInt throws NumberFormatException if a pay type that was found has an id that is
            // not numeric.
            channels.put(index, new PayChannel(Integer.parseInt(type.id), type.info, mode));
        }
        return channels;
    }

    public static void select(int index) {
        currentIndex = index;
    }

    public static int getCurrentIndex() {
        return currentIndex;
    }

    /** The index of the default pay type, else 0. */
    public static int getDefaultIndex() {
        SparseArray<PayChannel> channels = getChannels();
        // Falls back to 0 when defaultPayId is -1 or matches no channel. 0 is returned even when
        // the list is empty.
        for (int i = 0; i < channels.size(); i++) {
            if (channels.valueAt(i).id == PayTypeConstants.defaultPayId) {
                return i;
            }
        }
        return 0;
    }

    public static boolean hasChannels() {
        return getChannels().size() > 0;
    }
}
