/*
 * Drives a phone-binding form with a phone field, an image captcha, an SMS code and confirm/cancel
 * buttons. One PicCodeLoader instance is shared by all the steps: loading the captcha image,
 * sending the SMS code with phone plus captcha, and the final bind call. The captcha loads once on
 * view creation and again on a tap of the image or when the SMS resend timer ends. A successful
 * bind finishes the host activity.
 */
package cn.m4399.operate.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import cn.m4399.operate.control.accountcenter.PicCodeLoader;
import cn.m4399.operate.common.ToastUtils;
import cn.m4399.operate.ui.widget.PicCodeView;
import cn.m4399.operate.ui.widget.SendSmsButton;
import cn.m4399.operate.ui.widget.SureButtonView;
import cn.m4399.recharge.utils.common.ResUtils;

public class PhoneBindFragment extends Fragment implements View.OnClickListener {
  private EditText phoneEdit;
  private EditText verifyCodeEdit;
  private EditText msgCodeEdit;
  private PicCodeView picCodeView;
  private SendSmsButton sendSmsButton;
  private SureButtonView sureButton;
  private Button cancelButton;

  /**
   * Created in onCreateView and held for the fragment's life; the captcha view, the SMS button and
   * submitBind all work through this instance.
   */
  private PicCodeLoader bindPresenter;

  private void bindClickListeners() {
    sendSmsButton.setOnClickListener(this);
    sureButton.setOnClickListener(this);
    cancelButton.setOnClickListener(this);
    picCodeView.setOnClickListener(this);
  }

  /**
   * Locks the text fields and the SMS and cancel buttons while a bind request runs. The confirm
   * button and captcha image are not touched; the confirm button shows its loading state instead.
   */
  private void disableInputs() {
    phoneEdit.setEnabled(false);
    verifyCodeEdit.setEnabled(false);
    msgCodeEdit.setEnabled(false);
    sendSmsButton.setEnabled(false);
    cancelButton.setEnabled(false);
  }

  private void enableInputs() {
    phoneEdit.setEnabled(true);
    verifyCodeEdit.setEnabled(true);
    msgCodeEdit.setEnabled(true);
    sendSmsButton.setEnabled(true);
    cancelButton.setEnabled(true);
  }

  /**
   * Reads the phone and SMS code at submit time; the typed captcha is not sent here, only during
   * the SMS step. The callback returns early if the fragment is detached, so no views are touched
   * after it leaves its activity. On failure the inputs are re-enabled and the message is toasted.
   */
  private void submitBind() {
    sureButton.showLoading();
    disableInputs();
    String phone = phoneEdit.getText().toString();
    String smsCode = msgCodeEdit.getText().toString();

    bindPresenter.bind(phone, smsCode, new PicCodeLoader.BindListener() {
      @Override
      public void onResult(boolean success, String message) {
        if (null == getActivity()) {
          return;
        }
        sureButton.hideLoading();
        enableInputs();
        if (success) {
          getActivity().finish();
        } else {
          ToastUtils.show(getActivity(), message);
        }
      }
    });
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == ResUtils.getId("phone_bind_cancel")) {
      getActivity().finish();
      // Runs after finish() is requested, clearing PicCodeLoader's static state so a later bind
      // starts fresh.
      PicCodeLoader.reset();
    } else if (v.getId() == ResUtils.getId("phone_bind_pic_code")) {
      picCodeView.refreshCode(bindPresenter);
    } else if (v.getId() == ResUtils.getId("phone_bind_send_msg_code")) {
      String phone = phoneEdit.getText().toString();
      String captcha = verifyCodeEdit.getText().toString();
      // The verifyCodeEdit text is the typed image captcha. When the button's timer ends, the
      // stored captcha is cleared and a new image is fetched, so the next send needs a fresh
      // captcha.
      sendSmsButton.sendCode(bindPresenter, phone, captcha, new SendSmsButton.TimerFinishListener() {
        @Override
        public void onFinish() {
          bindPresenter.setPicCode("");
          picCodeView.refreshCode(bindPresenter);
        }
      });
    } else if (v.getId() == ResUtils.getId("phone_bind_sure")) {
      submitBind();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View root = inflater.inflate(ResUtils.getLayoutId("m4399_ope_phone_bind_fragment"), container, false);

    phoneEdit = (EditText) root.findViewById(ResUtils.getId("phone_bind_phone"));
    verifyCodeEdit = (EditText) root.findViewById(ResUtils.getId("phone_bind_code"));
    msgCodeEdit = (EditText) root.findViewById(ResUtils.getId("phone_bind_msg_code"));
    picCodeView = (PicCodeView) root.findViewById(ResUtils.getId("phone_bind_pic_code"));
    sendSmsButton = (SendSmsButton) root.findViewById(ResUtils.getId("phone_bind_send_msg_code"));
    sureButton = (SureButtonView) root.findViewById(ResUtils.getId("phone_bind_sure"));
    sureButton.showText(ResUtils.getString("m4399_ope_bind_sure"));
    cancelButton = (Button) root.findViewById(ResUtils.getId("phone_bind_cancel"));

    bindPresenter = new PicCodeLoader();

    bindClickListeners();
    // Loads the first captcha image as soon as the view exists.
    picCodeView.refreshCode(bindPresenter);

    return root;
  }

  @Override
  public void onDestroy() {
    // Stops the SMS button's timer before teardown so its finish callback does not fire on a
    // destroyed fragment.
    sendSmsButton.cancelTimer();
    super.onDestroy();
  }
}
