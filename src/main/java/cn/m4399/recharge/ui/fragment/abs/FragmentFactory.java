package cn.m4399.recharge.ui.fragment.abs;

public interface FragmentFactory {
    /**
     * Builds the fragment for one pay type. supportsSum tells whether that type supports the
     * current order sum.
     */
    TypeFragment createFragment(boolean excessSupport, boolean supportsSum);
}
