package cn.m4399.recharge.ui.fragment.factory;

import cn.m4399.recharge.ui.fragment.abs.FragmentFactory;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.fragment.concrete.MultiCardMissFragment;

public class MultiCardMissFactory implements FragmentFactory {


    /**
     * Returns a new MultiCardMissFragment on every call; neither excessSupport nor supportsSum
     * changes the result.
     */
    @Override
    public TypeFragment createFragment(boolean excessSupport, boolean supportsSum) {
        return new MultiCardMissFragment();
    }
}
