/*
 * Confirms an SMS-captcha payment: the user enters an 11-digit phone number, asks for a captcha,
 * types it and confirms. onCreateView inflates the layout and must set captchaEdit before
 * initViews, because initPhoneAndCaptcha attaches a text watcher to it. initData gets the pay
 * channel from the registry, casts it to CaptchaSmsPay and registers this fragment as its
 * CaptchaCallback. Send and validate results then come back through onCaptchaSent and
 * onCaptchaResult, and these dismiss the one shared progress dialog. payPresenter and payOrder
 * must be set by initData before either button is clicked.
 */
package cn.m4399.recharge.ui.fragment.concrete.confirm;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.common.ToastUtils;
import cn.m4399.recharge.control.payimpl.channels.CaptchaSmsPay;
import cn.m4399.recharge.control.payimpl.registry.PayImplRegistry;
import cn.m4399.recharge.core.PayTypeLoader;
import cn.m4399.recharge.core.SdkContext;
import cn.m4399.recharge.core.UserSession;
import cn.m4399.recharge.model.RechargeModel;
import cn.m4399.recharge.model.callback.CaptchaCallback;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.ui.widget.TimedEnabledButton;

public class WoCfmFragment extends ConfirmFragment implements CaptchaCallback, FragmentNavigator {

    /**
     * A complete phone number must have this many characters. The phone watcher enables the
     * captcha button only at exactly this count and trims any input beyond it.
     */
    private final int phoneLength = 11;
    private EditText captchaEdit, phoneEdit;
    private Button captchaButton;
    private CaptchaSmsPay payPresenter;
    private FtnnProgressDialog progressDialog;
    private TimedEnabledButton confirmButton;

    @Override
    public void onCaptchaResult(boolean success, int code, String msg) {
        // In the shown code the dialog is created only by showValidatingDialog, so it may still be
        // null here.
        if (null != progressDialog) {
            progressDialog.dismiss();
        }

        ToastUtils.show(getActivity(), msg);

        if (code == 5) {
            captchaEdit.setText("");
        } else if (code == 6) {
            confirmButton.setEnabledDirectly(true);
        } else {
            payPresenter.onCaptchaResult(success, code, msg);
        }

        if (success) {
            // The field holds the number the captcha was sent to, because onCaptchaSent locks it
            // after a successful send.
            UserSession.setPhone(phoneEdit.getEditableText().toString());
        }
    }

    @Override
    public void onCaptchaSent(boolean success, String msg) {

        ToastUtils.show(getActivity(), msg);
        // Both controls are disabled once the captcha is sent, so the number used for it cannot
        // change afterwards. After a failure the user may correct the number and ask again.
        if (success) {
            captchaButton.setEnabled(false);
            phoneEdit.setEnabled(false);
        }

        if (null != progressDialog) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void navigateTo(BaseFragment fragment, int type) {
        // Both directions report to the host through the same onPayResult call, passing the target
        // fragment and type.
        callback.onPayResult(fragment, type);
    }

    @Override
    public void navigateBack(BaseFragment fragment, int type) {
        callback.onPayResult(fragment, type);
    }

    private void showBackText() {
        TextView back = (TextView) findViewByName("back_text");
        // The layout may have no back_text view, hence the null check.
        if (back != null) {
            back.setText(getString("m4399_rec_previous_step"));
        }
    }

    private void initPhoneAndCaptcha() {
        phoneEdit = (EditText) findViewByName("edt_tel");
        captchaButton = (Button) findViewByName("btn_get_captcha");
        captchaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed number is stored in SdkContext before the captcha pay starts, so the
                // request is made for the current field value.
                String phoneNumber = phoneEdit.getEditableText().toString();
                SdkContext.getInstance().setPhoneNumber(phoneNumber);
                payPresenter.startCaptchaPay(payOrder, WoCfmFragment.this);
            }
        });

        // try to fill phone
        String phone = UserSession.getPhone();
        // A saved phone is pre-filled with the cursor at its end, and the button is enabled
        // directly. The watcher is added only below, so this setText does not run it.
        if (!TextUtils.isEmpty(phone)) {
            phoneEdit.setText(phone);
            phoneEdit.setSelection(phone.length());

            captchaButton.setEnabled(true);
        }

        if (null != phoneEdit) {
            phoneEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (null != captchaButton) {
                        // Example: typing a 12th digit gives length 12, so the character before
                        // the cursor, the one just typed, is deleted and a toast is shown. The
                        // deletion runs this watcher again with length 11, which enables the
                        // button.
                        if (s.length() == phoneLength) {
                            captchaButton.setEnabled(true);

                        } else if (s.length() > phoneLength) {
                            int selStart = phoneEdit.getSelectionStart();
                            s.delete(selStart - 1, selStart);
                            Toast.makeText(getActivity(),
                                    getString("m4399_rec_sms_tel_num_over_length"),
                                    Toast.LENGTH_SHORT).show();

                        } else {
                            captchaButton.setEnabled(false);
                        }
                    }
                }
            });
        }

        confirmButton = (TimedEnabledButton) findViewByName("goto_pay");
        // Confirm starts disabled and then follows the captcha field: it is enabled whenever the
        // field holds at least one character.
        confirmButton.setEnabledDirectly(false);
        // setup captcha on text change listener
        captchaEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (null != confirmButton) {
                    confirmButton.setEnabledDirectly(0 < s.length());
                }
            }
        });
    }

    public void showValidatingDialog() {
        // A single dialog is reused: it is created on the first validation, then given the message
        // again and re-shown on later ones.
        if (null == progressDialog) {
            progressDialog = FtnnProgressDialog.showWithMessage(getActivity(),
                    getString("m4399_rec_sms_on_validate_captcha"));

        } else {
            progressDialog.setMessage(getString("m4399_rec_sms_on_validate_captcha"));
            progressDialog.show();
        }
    }

    @Override
    protected void initData() {
        type = getPayType();
        typeInfo = PayTypeLoader.getPayType(type);
        payChannel = PayImplRegistry.create(getActivity(), type);
        // The channel created for this pay type must be a CaptchaSmsPay, or this cast throws
        // ClassCastException.
        payPresenter = (CaptchaSmsPay) payChannel;
        payPresenter.setCaptchaCallback(this);

        unit = typeInfo.info.unit;
        payOrder = RechargeModel.getInstance();

        // If getArguments() returns null, the exception is swallowed and the order keeps its
        // earlier money and subject.
        try {
            String money = getArguments().getString("money");
            payOrder.setMoney(money);
            String subject = getArguments().getString("subject");
            payOrder.setSubject(subject);
        } catch (Exception e) {
        }
    }

    @Override
    protected void initViews() {
        showBackText();
        initNavBar();
        initSumView();
        initHotline();
        initInstruction();
        initPhoneAndCaptcha();
    }

    @Override
    protected void goToPay() {
        if (null != payPresenter) {
            // order info must exist before validating, check it
            if (null == payPresenter.getOrderInfo()) {
                ToastUtils.show(getActivity(), getString("m4399_rec_sms_worn_get_catcha"));
                return;
            }

            String captcha = captchaEdit.getEditableText().toString();
            payPresenter.validateCaptcha(captcha);

            // The dialog is shown after the request is issued and is dismissed in onCaptchaResult.
            showValidatingDialog();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The captcha layout is built only when checkPageValid() returns false. A true result
        // falls through to the superclass view.
        if (!checkPageValid()) {

            rootView = inflater.inflate(
                    getLayoutRes("m4399_rec_page_confirm_sms_captcha"), container, false);
            // captchaEdit must be found before initViews, which adds a text watcher to it.
            captchaEdit = (EditText) findViewByName("edt_captcha");

            initViews();

            return rootView;
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

}
