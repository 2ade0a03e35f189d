/*
 * Adapts PageHost to two abstract hooks: show forwards unchanged to onShow and push to onPush, so
 * a subclass only implements the hooks.
 */
package cn.m4399.recharge.model.callback;

import cn.m4399.recharge.ui.fragment.abs.BaseFragment;

/**
 * A page host for the pages of a pay type: the result page arrives through onShow, a page the
 * payment goes on in through onPush.
 */
public abstract class PayCallback implements PageHost {
    public abstract void onShow(BaseFragment who, int type);

    public abstract void onPush(BaseFragment who, int type);

    @Override
    public void show(BaseFragment page, int payType) {
        onShow(page, payType);
    }

    @Override
    public void push(BaseFragment page, int payType) {
        onPush(page, payType);
    }
}
