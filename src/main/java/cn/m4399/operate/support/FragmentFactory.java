package cn.m4399.operate.support;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.m4399.recharge.ui.fragment.other.ChannelSelectFragment;

/** The page CommonActivity hosts for its "fragment_type". */
public class FragmentFactory {
    /** The recharge's channel chooser (type 6: a window that lets outside taps count as back). */
    public static final int CHANNEL_SELECT = 6;

    public static Fragment create(int fragmentType, Bundle args) {
        Fragment fragment = null;
        switch (fragmentType) {
            case CHANNEL_SELECT:
                fragment = new ChannelSelectFragment();
                break;
            default:
                break;
        }
        if (fragment != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }
}
