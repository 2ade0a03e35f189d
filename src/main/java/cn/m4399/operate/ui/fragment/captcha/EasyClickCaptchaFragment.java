/*
 * Builds the click captcha. A tap disables the button and sends the fixed answer "clicked" to the
 * url from the arguments. The button is enabled again whatever the result.
 */
package cn.m4399.operate.ui.fragment.captcha;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.common.ActionResult;
import cn.m4399.common.ResultCallback;
import cn.m4399.recharge.utils.common.ResUtils;

/**
 * Click captcha: the user taps the check button; the tap is checked at "fragment_url".
 */
public class EasyClickCaptchaFragment extends CaptchaFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflate(inflater, container, "m4399_ope_captcha_click");
        final String url = getArguments().getString("fragment_url");
        final View button = view.findViewById(ResUtils.getId("captcha_click"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled until the result arrives, so repeated taps cannot
                // start several checks at once.
                button.setEnabled(false);
                controller.verify(url, "clicked", new ResultCallback() {
                    @Override
                    public void onResult(ActionResult result) {
                        // The button comes back on success and on failure alike, so after a failed
                        // check the user can retry with another tap.
                        button.setEnabled(true);
                    }
                });
            }
        });
        return view;
    }
}
