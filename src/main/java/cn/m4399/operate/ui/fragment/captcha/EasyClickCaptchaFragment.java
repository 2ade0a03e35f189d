package cn.m4399.operate.ui.fragment.captcha;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.common.ActionResult;
import cn.m4399.common.ResultCallback;
import cn.m4399.operate.control.verify.SessionController;
import cn.m4399.recharge.utils.common.ResUtils;

/**
 * Click captcha: the user taps the check button; the tap is checked at "fragment_url".
 */
public class EasyClickCaptchaFragment extends Fragment {
    private SessionController controller;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResUtils.getLayoutId("m4399_ope_captcha_click"), container, false);
        controller = new SessionController((SessionController.SessionListener) getActivity());
        final String url = getArguments().getString("fragment_url");
        final View button = view.findViewById(ResUtils.getId("captcha_click"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                button.setEnabled(false);
                controller.verify(url, "clicked", new ResultCallback() {
                    @Override
                    public void onResult(ActionResult result) {
                        button.setEnabled(true);
                    }
                });
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        controller.release();
        super.onDestroyView();
    }
}
