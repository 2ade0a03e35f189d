/*
 * Lets a confirm page act as a page host by routing both show and push to navigateTo, so an
 * implementer writes only navigateTo and navigateBack.
 */
package cn.m4399.recharge.ui.fragment.concrete.confirm;

import cn.m4399.recharge.model.callback.PageHost;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;

/** A confirm page that hosts the pages its pay leads to, moving on to each of them. */
public interface FragmentNavigator extends PageHost {
    void navigateTo(BaseFragment fragment, int type);

    void navigateBack(BaseFragment fragment, int type);

    @Override
    default void show(BaseFragment page, int payType) {
        navigateTo(page, payType);
    }

    /**
     * push takes exactly the same path as show here; the host does not treat the two calls
     * differently.
     */
    @Override
    default void push(BaseFragment page, int payType) {
        navigateTo(page, payType);
    }
}
