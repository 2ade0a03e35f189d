/*
 * Gives each captcha fragment a new SessionController bound to the host activity when its layout
 * is inflated, and releases that controller when the view is destroyed. Subclasses must call
 * inflate from onCreateView before they use controller. The host activity must implement
 * SessionController.SessionListener, or the cast throws ClassCastException.
 */
package cn.m4399.operate.ui.fragment.captcha;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.control.verify.SessionController;
import cn.m4399.recharge.utils.common.ResUtils;

/**
 * What the captcha fragments share: the session controller of their host (CaptchaActivity), released
 * with the view.
 */
abstract class CaptchaFragment extends Fragment {
    protected SessionController controller;

    protected View inflate(LayoutInflater inflater, ViewGroup container, String layout) {
        controller = new SessionController((SessionController.SessionListener) getActivity());
        return inflater.inflate(ResUtils.getLayoutId(layout), container, false);
    }

    @Override
    public void onDestroyView() {
        controller.release();
        super.onDestroyView();
    }
}
