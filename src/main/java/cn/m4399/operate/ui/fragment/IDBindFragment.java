/*
 * Shows a form for a real name and an ID number and submits them through AuthController for
 * identity authentication. Two TextWatchers filter and length-limit each field as it is typed.
 * They keep the submit button enabled only while both fields hold text, and each delete icon
 * visible only while its field is non-empty. onCreateView inflates the layout, reads the arguments
 * and then calls bindListeners, which wires the watchers and click handlers, and inputs stay
 * locked while a request is pending. The second button either closes the host activity or starts
 * an account switch, and destroying the fragment recreates the floating ball.
 */
package cn.m4399.operate.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.control.accountcenter.AccountCenterHelper;
import cn.m4399.operate.control.accountcenter.AuthController;
import cn.m4399.operate.common.ToastUtils;
import cn.m4399.operate.info.UserInfo;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.ui.widget.LimitEditText;
import cn.m4399.operate.ui.widget.SureButtonView;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.ResUtils;

public class IDBindFragment extends Fragment {
    // UI
    private LimitEditText identifyEdit;
    private LimitEditText realNameEdit;
    private SureButtonView submitButton;
    private Button switchAccountButton;
    private RelativeLayout delRealNameLayout;
    private RelativeLayout delIdentifyLayout;

    // model
    private AuthController bindController;

    /**
     * Filled from the fields at the moment submit is clicked, not kept in step with the live text.
     */
    private String realName;
    private String identifyNumber;
    /**
     * Both are read from the arguments in onCreateView. showCancel turns the switch-account button
     * into one that only closes the activity, and shouldActivate decides whether a successful bind
     * may lead to the activation prompt.
     */
    private boolean showCancel;
    private boolean shouldActivate;

    /**
     * Checks the characters and display length of the real name after every edit; selectionStart
     * and selectionEnd remember the cursor so truncation removes the characters just typed.
     */
    private TextWatcher realNameWatcher = new TextWatcher() {
        private int selectionEnd;
        private int selectionStart;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Emptying either field disables submit, and text in one field enables it only if the
            // other field is also non-empty.
            if (s == null || TextUtils.isEmpty(s.toString())) {
                delRealNameLayout.setVisibility(View.GONE);
                submitButton.setEnabled(false);
            } else {
                delRealNameLayout.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(identifyEdit.getText().toString())) {
                    submitButton.setEnabled(true);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            selectionStart = realNameEdit.getSelectionStart();
            selectionEnd = realNameEdit.getSelectionEnd();
            String nameStr = s.toString();
            // Accepted characters are ASCII letters, the CJK range, '|' and the apostrophe; an
            // empty field is not treated as invalid, so clearing it raises no toast.
            if (!StringUtils.matches("^[A-Za-z\\u4e00-\\u9fa5|']+$",
                    nameStr)
                    && !TextUtils.isEmpty(nameStr)) {
                ToastUtils.show(getContext(),
                        ResUtils.getString("m4399_ope_bind_id_real_name_limit"));
                // The rewrite keeps only characters in the CJK range, and the cursor is then taken
                // as the end of the result.
                String filtered = StringUtils.removeMatches(
                        "[^\\u4E00-\\u9FA5]", nameStr);
                // The watcher is detached during replace so the rewrite does not re-enter it;
                // while detached its onTextChanged is not called, which is why it is called by
                // hand afterwards.
                realNameEdit.removeTextChangedListener(this);
                s.replace(0, s.length(), filtered.trim());
                selectionStart = s.length();
                selectionEnd = s.length();
                realNameEdit.addTextChangedListener(this);
                onTextChanged(s, 0, 0, s.length()); // submit and the delete icon follow the rewrite
            }

            // 超出长度限制时截断
            int editStart = selectionStart;
            // s is the text after any filtering. The overflow is halved, rounding up: a display
            // length of 33 gives len 3 and removes 2 characters, and 34 gives 4 and also removes 2.
            int len = StringUtils.getByteLength(s.toString()) - 30;
            int overflowChars = len % 2 == 0 ? len / 2 : len / 2 + 1;
            // The deleted span runs from cursor minus overflowChars to selectionEnd, so the
            // characters just before the cursor go: with overflowChars 2 and the cursor at 17,
            // characters 15 and 16 are removed. deleteStart is capped at the length of the already
            // filtered text.
            if (len > 0) {
                // 返回给EditText显示的部分
                editStart += -overflowChars;
                int rightMaxLen = s.length();
                int deleteStart = editStart < rightMaxLen ? editStart : rightMaxLen;
                // 删除溢出部分
                s.delete(deleteStart, selectionEnd);
                // setText runs with this watcher still attached, so the watchers fire again on the
                // shortened text and refresh the submit button and delete icon; the cursor is then
                // put at the end.
                realNameEdit.setText(s);
                realNameEdit.setSelection(s.toString().trim().length());
                ToastUtils.show(getContext(),
                        ResUtils.getString("m4399_ope_bind_id_real_name_max"));
            }
        }
    };

    /**
     * Validates the ID number through checkIdentify, then caps it at 18 characters, counting
     * characters rather than display length.
     */
    private TextWatcher identifyWatcher = new TextWatcher() {
        private int selectionEnd;
        private int selectionStart;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s == null || TextUtils.isEmpty(s.toString())) {
                delIdentifyLayout.setVisibility(View.GONE);
                submitButton.setEnabled(false);
            } else {
                delIdentifyLayout.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(realNameEdit.getText().toString())) {
                    submitButton.setEnabled(true);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            selectionStart = identifyEdit.getSelectionStart();
            selectionEnd = identifyEdit.getSelectionEnd();
            if (!TextUtils.isEmpty(s.toString())) {
                // A rewrite invalidates the old cursor position, so the cursor is taken as the end
                // of the new text.
                if (checkIdentify(s)) {
                    selectionStart = selectionEnd = s.length();
                }
            }
            // 所有长度限制的都写在一起最后判断
            int editStart = selectionStart;
            // Example: pasting 20 digits into an empty field makes checkIdentify strip nothing but
            // return true, putting the cursor at 20; len is 2, editStart 18, and characters 18 and
            // 19 are deleted, leaving 18 digits.
            int len = s.length() - 18;
            if (len > 0) {
                // 返回给EditText显示的部分
                editStart -= len;
                int rightMaxLen = s.length();
                editStart = editStart < rightMaxLen ? editStart : rightMaxLen;
                // 删除超出部分
                s.delete(editStart, selectionEnd);
                // As in the name watcher, setText re-enters the watchers with the shortened text
                // before the cursor moves to the end.
                identifyEdit.setText(s);
                identifyEdit.setSelection(s.length());
                ToastUtils.show(getContext(),
                        ResUtils.getString("m4399_ope_bind_id_card_max"));
            }
        }
    };

    /**
     * Returns true when it rewrote s to digits only. Up to 17 characters, all-digit input is left
     * alone. At 18 characters, the first 17 must be digits and the last must match [0-9X]. Longer
     * input is always stripped, without a toast.
     */
    private boolean checkIdentify(Editable s) {
        boolean needsStrip = false;
        if (s.length() > 0 && s.length() <= 17) {
            // 全是数字时暂不提示
            if (!StringUtils.matches("[0-9]+",
                    s.toString())) {
                needsStrip = true;
                ToastUtils.show(getContext(), ResUtils.getString("m4399_ope_bind_id_real_name_limit"));
            }
        } else if (s.length() == 18) {
            // 前17位为数字
            String str = s.toString();
            // Example: 17 digits followed by a lower-case x fail the last-character check, since
            // only X is accepted, and stripping leaves the 17 digits.
            if (StringUtils.matches(
                    "[0-9]+", str.substring(0, 17))) {
                // 最后一位为数字或X
                if (!StringUtils.matches(
                        "[0-9X]", str.substring(17, 18))) {
                    needsStrip = true;
                    ToastUtils.show(getContext(),
                            ResUtils.getString("m4399_ope_bind_id_card_last"));
                }
            } else {
                needsStrip = true;
                ToastUtils.show(getContext(), ResUtils.getString("m4399_ope_bind_id_real_name_limit"));
            }
        } else if (s.length() > 18) {
            needsStrip = true;
        }
        // 去掉非数字字符
        if (needsStrip) {
            // Every non-digit is removed, including a trailing X, so an 18-character input with a
            // bad character among the first 17 loses its final X as well.
            String identify = StringUtils.removeMatches(
                    "[^\\d]", s.toString());
            identifyEdit.removeTextChangedListener(identifyWatcher);
            s.replace(0, s.length(), identify.trim());
            identifyEdit.addTextChangedListener(identifyWatcher);
            identifyWatcher.onTextChanged(s, 0, 0, s.length()); // submit and the delete icon follow the rewrite
        }
        return needsStrip;
    }

    /**
     * Must run after onCreateView has looked up every view, because each listener and watcher
     * dereferences the view fields.
     */
    private void bindListeners() {
        // 实名认证
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                realName = realNameEdit.getText().toString();
                identifyNumber = identifyEdit.getText().toString();
                // Both fields and both buttons stay locked from here until the authentication
                // callback runs.
                submitButton.showLoading();

                disableInputs();
                bindController.authenticate(realName, identifyNumber, new AuthController.AuthCallback() {

                    @Override
                    public void onResult(boolean isAuthed, String message) {
                        // The callback can arrive after the fragment has left its activity; then
                        // the views are not touched.
                        if (getActivity() == null) {
                            // 如果已经销毁该fragment
                            return;
                        }
                        // 先隐藏loading
                        submitButton.hideLoading();
                        enableInputs();
                        if (isAuthed) {
                            ToastUtils.show(getActivity(),
                                    ResUtils.getString("m4399_ope_bind_id_success"));
                            // On success the host activity is asked to finish, and from that same
                            // activity the activation prompt is shown when shouldActivate holds
                            // and the user is not activated, otherwise the VIP prompt for a VIP
                            // state of 2.
                            getActivity().finish();
                            UserInfo userInfo = SdkCore.getInstance().getUserInfo();
                            if (shouldActivate
                                    && !userInfo.isActivated()) {
                                AccountCenterHelper.showActivation(getActivity());
                            } else if (userInfo.getVipState() == 2) {
                                AccountCenterHelper.showVipPrompt(getActivity());
                            }
                        } else {
                            // 提示错误
                            ToastUtils.show(getActivity(), message);
                        }
                    }
                });
            }
        });

        switchAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With showCancel set the button only closes the activity and no account switch
                // starts.
                if (showCancel) {
                    getActivity().finish();
                } else {
                    // Stays unclickable until the login callback restores it, so a second switch
                    // cannot start while one is running.
                    switchAccountButton.setClickable(false);
                    OperateCenter.getInstance().switchAccount(SdkCore.getInstance()
                            .getActivity(), new OperateCenter.OnLoginFinishedListener() {
                        @Override
                        public void onLoginFinished(boolean isSuccess, int resultCode,
                                                    User user) {
                            switchAccountButton.setClickable(true);
                            if (isSuccess) {
                                if (getActivity() != null) {
                                    getActivity().finish();
                                }
                                // The global listener may be unset, hence the null check; it
                                // receives false and the newly logged-in user.
                                OperateCenter.OnInitGloabListener onInitGloabListener =
                                        OperateCenter
                                        .getInstance().getOnInitGloabListener();
                                if (onInitGloabListener != null) {
                                    onInitGloabListener
                                            .onSwitchUserAccountFinished(false, user);
                                }
                            } else {
                                // A failed switch restores the user info from its backup and marks
                                // a relogin as pending, leaving the activity open.
                                SdkCore.getInstance().getUserInfo().restoreBackup();
                                AccountCenterHelper.setReloginPending(true);
                            }
                        }
                    });
                }
            }
        });
        realNameEdit.addTextChangedListener(realNameWatcher);
        identifyEdit.addTextChangedListener(identifyWatcher);

        // Clearing a field through setText fires its watcher, which hides the delete icon and
        // disables submit.
        delRealNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                realNameEdit.setText("");
            }
        });

        delIdentifyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                identifyEdit.setText("");
            }
        });
    }

    /**
     * Buttons are blocked with setClickable rather than setEnabled, so the submit button's enabled
     * state, which the watchers derive from the field contents, survives the request.
     */
    private void disableInputs() {
        realNameEdit.setEnabled(false);
        identifyEdit.setEnabled(false);
        submitButton.setClickable(false);
        switchAccountButton.setClickable(false);
    }

    /**
     * Reverses disableInputs; the submit button's enabled state is left as the watchers last set
     * it.
     */
    private void enableInputs() {
        realNameEdit.setEnabled(true);
        identifyEdit.setEnabled(true);
        submitButton.setClickable(true);
        switchAccountButton.setClickable(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The layout and every view id are resolved by resource name through ResUtils.
        View view = inflater.inflate(ResUtils
                .getLayoutId("m4399_ope_id_bind_fragment"), container, false);
        realNameEdit = (LimitEditText) view.findViewById(ResUtils.getId("id_bind_realname"));
        identifyEdit = (LimitEditText) view.findViewById(ResUtils
                .getId("id_bind_identify"));
        submitButton = (SureButtonView) view.findViewById(ResUtils.getId("id_bind_submit"));
        switchAccountButton = (Button) view.findViewById(ResUtils
                .getId("id_bind_switch_account"));
        delRealNameLayout = (RelativeLayout) view.findViewById(ResUtils
                .getId("id_bind_del_realname"));
        delIdentifyLayout = (RelativeLayout) view.findViewById(ResUtils
                .getId("id_bind_del_identify"));
        bindController = new AuthController();
        submitButton.showText(ResUtils.getString("m4399_ope_bind_sure"));
        // Submit starts disabled because both fields start empty; only the watchers enable it.
        submitButton.setEnabled(false);
        realNameEdit.setLimitType(1);
        identifyEdit.setLimitType(2);
        // getArguments() is used without a null check, so the fragment must be given an arguments
        // Bundle; showCancel defaults to false and shouldActivate to true.
        Bundle arguments = getArguments();
        showCancel = arguments.getBoolean("show_cancel", false);
        shouldActivate = arguments.getBoolean("should_activate", true);
        if (showCancel) {
            switchAccountButton.setText(ResUtils.getString("m4399_ope_cancel"));
        }
        // Listeners are attached last, once every view field has been set.
        bindListeners();
        return view;
    }

    @Override
    public void onDestroy() {
        // Each destruction of this fragment recreates the floating ball through SdkCore.
        super.onDestroy();
        // 重新创建悬浮球
        SdkCore.getInstance().getFloatBall().create();
    }

}
