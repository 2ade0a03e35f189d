/*
 * Wires two buttons to the shared controller: one asks it to send a code, and the other submits
 * the typed code. Unlike the other captchas, the submit url is the current user's login validation
 * url from SdkCore, not a fragment argument. Neither button is disabled while its request runs, so
 * each tap starts a new request.
 */
package cn.m4399.operate.ui.fragment.captcha;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.m4399.common.ActionResult;
import cn.m4399.common.ResultCallback;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.recharge.utils.common.ResUtils;

/**
 * SMS captcha: the server sends a code to the user's bound phone, the user types it in.
 */
public class SMSCaptchaFragment extends CaptchaFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflate(inflater, container, "m4399_ope_captcha_sms");
        final EditText code = (EditText) view.findViewById(ResUtils.getId("captcha_sms_code"));
        view.findViewById(ResUtils.getId("captcha_sms_send")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.sendSms();
            }
        });
        view.findViewById(ResUtils.getId("captcha_submit")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is sent exactly as typed, with no trimming or length check, so an empty
                // field is sent as an empty string.
                controller.verify(SdkCore.getInstance().getUserInfo().getLoginValidateUrl(), code.getText().toString(),
                        new ResultCallback() {
                            @Override
                            public void onResult(ActionResult result) {
                                if (!result.isSuccess()) {
                                    // A wrong code clears the field so the user starts fresh. On
                                    // success the text is left in place.
                                    code.setText("");
                                }
                            }
                        });
            }
        });
        return view;
    }
}
