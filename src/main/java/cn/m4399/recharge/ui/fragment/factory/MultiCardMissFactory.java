package cn.m4399.recharge.ui.fragment.factory;

import cn.m4399.recharge.ui.fragment.abs.FragmentFactory;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.fragment.concrete.MultiCardMissFragment;

public class MultiCardMissFactory implements FragmentFactory {


    /**
     * Returns a new MultiCardMissFragment on every call; neither excessSupport nor isCharging
     * changes the result.
     */
    @Override
    public TypeFragment createFragment(boolean excessSupport, boolean isCharging) {
        final String TAG = "Impossible to create such fragment";
        String message = TAG + ": [ MulitCard, " + excessSupport + ", " + isCharging + "]";

        return new MultiCardMissFragment();
    }
}
