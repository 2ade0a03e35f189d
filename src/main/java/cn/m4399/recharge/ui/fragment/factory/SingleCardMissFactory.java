/*
 * Returns a new SingleCardMissFragment on every call; neither excessSupport nor supportsSum
 * changes the result.
 */
package cn.m4399.recharge.ui.fragment.factory;

import cn.m4399.recharge.ui.fragment.abs.FragmentFactory;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.fragment.concrete.SingleCardMissFragment;

public class SingleCardMissFactory implements FragmentFactory {

    @Override
    public TypeFragment createFragment(boolean excessSupport, boolean supportsSum) {
        return new SingleCardMissFragment();
    }
}
