/*
 * Maps a numeric page type to a new fragment and attaches the caller's arguments to it. Each call
 * builds a fresh fragment, so nothing is cached or shared between pages.
 */
package cn.m4399.operate.support;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.m4399.operate.ui.fragment.ActivationFragment;
import cn.m4399.operate.ui.fragment.IDBindFragment;
import cn.m4399.operate.ui.fragment.PhoneBindFragment;
import cn.m4399.recharge.ui.fragment.other.ChannelSelectFragment;
import cn.m4399.recharge.ui.fragment.other.CouponSelectFragment;

/** The page CommonActivity hosts for its "fragment_type". */
public class FragmentFactory {
    /** The real-name (ID) binding page. */
    public static final int ID_BIND = 1;
    /** The activation code page. */
    public static final int ACTIVATION = 2;
    /** The phone binding page (picture and SMS codes). */
    public static final int PHONE_BIND = 3;
    /** The recharge's coupon chooser (result 1002). */
    public static final int COUPON_SELECT = 5;
    /** The recharge's channel chooser (type 6: a window that lets outside taps count as back). */
    public static final int CHANNEL_SELECT = 6;

    /**
     * Type 4 and any other unlisted value fall through to default and return null, so callers must
     * handle a null fragment. args may be null and is passed on as it is.
     */
    public static Fragment create(int fragmentType, Bundle args) {
        Fragment fragment = null;
        switch (fragmentType) {
            case ID_BIND:
                fragment = new IDBindFragment();
                break;
            case ACTIVATION:
                fragment = new ActivationFragment();
                break;
            case PHONE_BIND:
                fragment = new PhoneBindFragment();
                break;
            case COUPON_SELECT:
                fragment = new CouponSelectFragment();
                break;
            case CHANNEL_SELECT:
                fragment = new ChannelSelectFragment();
                break;
            default:
                break;
        }
        // Arguments are set right after construction, before the fragment is attached, which the
        // fragment API requires.
        if (fragment != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }
}
