/*
 * Lets the user type an activation code and submit it through ActivationController, or open
 * GetActivationCodeActivity to fetch one. onCreateView inflates the layout, finds the views,
 * creates the controller and wires the click listeners, so it must run before any click can reach
 * submitCode. A code returned under request code 1 is copied to the clipboard and placed in the
 * input. While a submission is pending, the button shows loading and the input and the fetch link
 * are disabled; the callback restores them. Destroying the fragment asks SdkCore's float ball to
 * create itself.
 */
package cn.m4399.operate.ui.fragment;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.m4399.operate.control.accountcenter.AccountCenterHelper;
import cn.m4399.operate.control.accountcenter.ActivationController;
import cn.m4399.operate.common.ToastUtils;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.ui.activity.GetActivationCodeActivity;
import cn.m4399.operate.ui.widget.SureButtonView;
import cn.m4399.recharge.utils.common.ResUtils;

public class ActivationFragment extends Fragment {
    private LinearLayout goCodeLayout;
    private EditText codeInput;
    private SureButtonView sureButton;
    /**
     * Created in onCreateView; submitCode uses it on every tap of the sure button.
     */
    private ActivationController controller;

    /**
     * On API 11 and above the code goes in as labelled plain-text ClipData; older devices fall
     * back to ClipboardManager.setText. The lint suppression covers the ClipData branch, which
     * runs only behind the version check.
     */
    @SuppressLint("NewApi")
    private void copyToClipboard(String qrCode) {
        ClipboardManager clipboard = (ClipboardManager) (getActivity()
                .getSystemService(Context.CLIPBOARD_SERVICE));

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            ClipData clip = ClipData.newPlainText("Copy the qrCode on clipboard", qrCode);
            clipboard.setPrimaryClip(clip);
        } else {
            clipboard.setText(qrCode);
        }
    }

    private void bindListeners() {
        goCodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), GetActivationCodeActivity.class);
                // Request code 1 must match the check in onActivityResult, or the returned code is
                // ignored.
                startActivityForResult(intent, 1);
            }
        });
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCode();
            }
        });
    }

    private void submitCode() {
        // The input and the fetch link are disabled before the asynchronous call, so the code
        // cannot be edited or replaced while it is being checked.
        sureButton.showLoading();
        disableInput();
        String code = codeInput.getText().toString();
        controller.activate(code, new ActivationController.ActivationCallback() {
            @Override
            public void onActivated(boolean status, String msg) {
                // The callback can arrive after the fragment has detached; getActivity() is then
                // null, and returning here keeps the views and toasts from being touched.
                if (getActivity() == null) {
                    return;
                }
                sureButton.hideLoading();
                enableInput();
                // On success the message is shown, the host activity is finished, and the VIP
                // prompt follows when the user's VIP state is 2. On failure only the message is
                // shown, and the re-enabled input lets the user retry.
                if (status) {
                    ToastUtils.show(getActivity(), msg);
                    getActivity().finish();
                    if (SdkCore.getInstance().getUserInfo().getVipState() == 2) {
                        AccountCenterHelper.showVipPrompt(getActivity());
                    }
                } else {
                    ToastUtils.show(getActivity(), msg);
                }
            }
        });
    }

    private void disableInput() {
        codeInput.setEnabled(false);
        goCodeLayout.setEnabled(false);
    }

    private void enableInput() {
        codeInput.setEnabled(true);
        goCodeLayout.setEnabled(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are ignored, as are a null intent (for example when the
        // user backs out) and an empty qrCode.
        if (requestCode == 1 && data != null) {
            String qrCode = data.getStringExtra("qrCode");
            if (!TextUtils.isEmpty(qrCode)) {
                copyToClipboard(qrCode);
                codeInput.setText(qrCode);
                // Puts the cursor after the pasted code; a 12-character code sets the selection to
                // 12.
                codeInput.setSelection(qrCode.length());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(ResUtils.getLayoutId("m4399_ope_activation_code_fragment"),
                container, false);

        goCodeLayout = (LinearLayout) view.findViewById(ResUtils.getId("activation_go_code_wap"));
        codeInput = (EditText) view.findViewById(ResUtils.getId("activation_code_edit"));
        sureButton = (SureButtonView) view.findViewById(ResUtils.getId("activation_sure"));
        sureButton.showText(ResUtils.getString("m4399_ope_activation_sure"));

        controller = new ActivationController();
        bindListeners();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SdkCore.getInstance().getFloatBall().create();
    }
}
