package cn.m4399.recharge.model.callback;

import cn.m4399.recharge.ui.fragment.abs.BaseFragment;

/**
 * A page host for the pages of a pay type: the result page arrives through onSuccess, a page the
 * payment goes on in through onFailure.
 */
public abstract class PayCallback implements PageHost {
    public abstract void onSuccess(BaseFragment who, int type);

    public abstract void onFailure(BaseFragment who, int type);

    @Override
    public void show(BaseFragment page, int payType) {
        onSuccess(page, payType);
    }

    @Override
    public void push(BaseFragment page, int payType) {
        onFailure(page, payType);
    }
}
