/*
 * Displays a finished payment's result, read as the "pay_result" parcelable from the arguments.
 * initData fills the result, and initViews writes its message, order id and hint into the page. It
 * also wires the close button to finish the host activity.
 */
package cn.m4399.recharge.ui.fragment.other;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;

/** The last page of a payment: its result, with the order id and a hint; closing it ends the recharge. */
public class PayResultFragment extends BaseFragment {
    /**
     * Set by initData and dereferenced by initViews, so the arguments must carry "pay_result" and
     * initData must have run before the views are filled.
     */
    private PayResult result;

    @Override
    protected void initData() {
        result = getArguments().getParcelable("pay_result");
    }

    @Override
    protected void initViews() {
        ((TextView) findViewByName("result_message")).setText(result.getMessage());
        ((TextView) findViewByName("result_order")).setText(result.getOrderId());
        ((TextView) findViewByName("result_hint")).setText(result.getHint());
        findViewByName("result_close").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing finishes the whole host activity rather than popping only this page.
                finishActivity();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When checkPageValid holds, the base view is returned and initViews is not called from
        // here.
        if (checkPageValid()) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        rootView = inflater.inflate(getLayoutRes("m4399_rec_page_result"), container, false);
        initViews();
        return rootView;
    }
}
