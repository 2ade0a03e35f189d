package cn.m4399.recharge.ui.fragment.factory;

import cn.m4399.recharge.ui.fragment.abs.FragmentFactory;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.fragment.concrete.SmsMissFragment;

public class SmsMissFactory implements FragmentFactory {

    /**
     * Returns a new SmsMissFragment on every call; neither excessSupport nor supportsSum changes
     * the result.
     */
    @Override
    public TypeFragment createFragment(boolean excessSupport, boolean supportsSum) {
        return new SmsMissFragment();
    }
}
