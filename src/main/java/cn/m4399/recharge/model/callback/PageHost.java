/*
 * Lets pay code put its next page on screen without knowing which screen hosts it.
 */
package cn.m4399.recharge.model.callback;

import cn.m4399.recharge.ui.fragment.abs.BaseFragment;

/**
 * Shows the pages a payment leads to: show() puts up a final page (the result), push() a page the
 * payment goes on in (the status timer).
 */
public interface PageHost {
    void show(BaseFragment page, int payType);

    void push(BaseFragment page, int payType);
}
