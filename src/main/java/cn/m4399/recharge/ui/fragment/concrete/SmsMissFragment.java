/*
 * Builds the SMS pay page. When checkPageValid holds, it uses TypeFragment's view; otherwise it
 * inflates the layout named by getLayoutName and sets up its views. Subclasses can therefore
 * change only the layout name and keep the same flow.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.recharge.ui.fragment.abs.TypeFragment;

/** The page of a pay type that pays by SMS or through the SMS-billing SDK: the order and a pay button. */
public class SmsMissFragment extends TypeFragment {
    protected String getLayoutName() {
        return "m4399_rec_page_sms";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The two paths are exclusive: initViews runs here only on the own-layout path, not after
        // the base view is returned.
        if (checkPageValid()) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        rootView = inflater.inflate(getLayoutRes(getLayoutName()), container, false);
        initViews();
        return rootView;
    }
}
