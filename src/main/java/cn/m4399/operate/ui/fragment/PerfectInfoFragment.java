/*
 * Shows the user's profile (real name, birthday, QQ, phone) for editing, with the nickname and uid
 * shown read-only, and sends edits through AccountCenterController. onCreateView looks up the
 * views, disables the submit area, sets each field's input mode, wires listeners and starts the
 * profile load, whose callback replaces perfectInfo and fills the fields. A submit, from the
 * top-right area or from the exit dialog, runs readInputs, then validateInput, then submitInfo,
 * which locks the inputs until the server callback unlocks them. Leaving from the top-left
 * compares the fields with perfectInfo and asks whether to submit first if anything differs. The
 * realName, birthday, qq and phone strings hold the last trimmed snapshot of the views, shared by
 * validation, change checks and the request.
 */
package cn.m4399.operate.ui.fragment;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import cn.m4399.operate.info.PersonalInfo;
import cn.m4399.operate.control.accountcenter.AccountCenterController;
import cn.m4399.operate.common.ToastUtils;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.ui.widget.CommonAlertDialog;
import cn.m4399.operate.ui.widget.CommonEditView;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.thirdparty.smoothprogressbar.SmoothProgressBar;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.ResUtils;

import org.json.JSONObject;

import java.util.Calendar;

/**
 * 修改个人资料界面
 */
public class PerfectInfoFragment extends Fragment implements View.OnClickListener {

    /**
     * Load indicator: it starts at a random value in onCreateView and is hidden when the load
     * callback returns, on success or failure.
     */
    private SmoothProgressBar smoothProgress;
    private LinearLayout leftNavigation;
    private CommonEditView nicknameView;
    private CommonEditView birthdayView;
    private CommonEditView realnameView;
    private CommonEditView qqView;
    private CommonEditView phoneView;
    private CommonAlertDialog confirmDialog;
    private LinearLayout submitLayout;
    private AccountCenterController accountCenter;
    /**
     * Today's date from initData; month is 1-based here.
     */
    private int year, month, day;
    private ProgressBar mProgressBar;
    /**
     * Baseline for every change check (isInfoChanged and the text listeners); it is replaced only
     * by a successful load.
     */
    private PersonalInfo perfectInfo = new PersonalInfo(new JSONObject()); // empty until the load succeeds
    /**
     * Snapshot fields written by readInputs; they stay null until the first read, so validation
     * and change checks must come after it.
     */
    private String realName;
    private String qq;
    private String phone;
    private String birthday;
    /**
     * Seed for the date picker as {year, 1-based month, day}: today from initData, or the birthday
     * field's date parsed in showDatePicker.
     */
    private int[] birthDate = new int[3];

    // return to the previous page, or close the activity if this is the only fragment
    private void back() {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        if (manager.getFragments().size() == 1) {
            getActivity().finish();
        } else {
            manager.popBackStack();
        }
    }

    /**
     * Puts each CommonEditView into its field-specific input mode; called once, before listeners
     * are bound and data is loaded.
     */
    private void resetViews() {
        nicknameView.showNicknameInput();
        realnameView.showRealNameInput();
        qqView.showQqInput();
        birthdayView.showBirthdayInput();
        phoneView.showPhoneInput();
    }

    /**
     * The nickname is not taken from the profile; initData sets it from SdkCore's user info.
     */
    private void fillFromInfo() {
        realnameView.setTextContent(perfectInfo.getRealName());
        qqView.setTextContent(perfectInfo.getQq());
        birthdayView.setTextContent(perfectInfo.getBirthday());
        phoneView.setTextContent(perfectInfo.getPhone());
    }

    /**
     * Sends the snapshot fields, not the live view text, so the caller must run readInputs first,
     * as both callers do. Inputs and both navigation areas stay locked until the callback runs.
     */
    private void submitInfo() {
        lockInputs();
        RequestParams params = new RequestParams();
        params.put("personal_realname", realName);
        params.put("personal_birthday", birthday);
        params.put("personal_qq", qq);
        params.put("personal_phone", phone);
        accountCenter.submitPersonalInfo(params, new AccountCenterController.SubmitCallback() {
            @Override
            public void onResult(boolean result, String statusMsg) {
                // View cleanup runs before the getActivity check, so only the toast and navigation
                // are skipped once the fragment is detached.
                unlockInputs();
                mProgressBar.setVisibility(View.GONE);
                // confirmDialog is set only by confirmExit, so it is null when the submit came
                // from the top-right area.
                if (confirmDialog != null) {
                    confirmDialog.hideLoading();
                    confirmDialog.dismiss();
                }
                if (getActivity() == null) {return;}
                if (result) {
                    ToastUtils.show(getActivity(), ResUtils
                            .getString("m4399_ope_perfect_info_submit_success"));
                    back();
                } else {
                    ToastUtils.show(getActivity(), statusMsg);
                }
            }
        });
    }

    private boolean validateInput() {
        if (!StringUtils.matches("[\u4e00-\u9fa5]+", realName)) {
            ToastUtils.show(getActivity(),
                    ResUtils.getString("m4399_ope_bind_id_real_name_limit_chinese"));
            return false;
        }
        if (birthday.length() == 0) {
            ToastUtils.show(getActivity(),
                    ResUtils.getString("m4399_ope_perfect_info_birthday_length_wrong"));
            return false;
        }
        if (!StringUtils.matches("^[a-zA-Z\\d.@]+$", qq)) {
            ToastUtils.show(getActivity(),
                    ResUtils.getString("m4399_ope_perfect_qq_wrong"));
            return false;
        }

        if (phone.length() != 11) {
            ToastUtils.show(getActivity(),
                    ResUtils.getString("m4399_ope_perfect_info_phone_length_wrong"));
            return false;
        }
        return true;
    }

    /**
     * Trimming here means the trimmed values are what gets validated, compared and sent.
     */
    private void readInputs() {
        realName = realnameView.getContent().trim();
        birthday = birthdayView.getContent().trim();
        qq = qqView.getContent().trim();
        phone = phoneView.getContent().trim();
    }

    /**
     * True if any of the four editable values differs from the loaded baseline; the nickname is
     * never compared.
     */
    private boolean isInfoChanged() {
        return !realName.equals(perfectInfo.getRealName()) || !birthday.equals(perfectInfo.getBirthday()) ||
                !qq.equals(perfectInfo.getQq()) || !phone.equals(perfectInfo.getPhone());
    }

    /**
     * As a side effect this refreshes the snapshot, so every text-change listener also updates
     * realName, birthday, qq and phone.
     */
    private boolean isAnyFieldEmpty() {
        readInputs();
        return TextUtils.isEmpty(realName) || TextUtils.isEmpty(birthday) ||
                TextUtils.isEmpty(qq) || TextUtils.isEmpty(phone);
    }

    private void onSubmitClicked() {
        readInputs();
        // Valid but unchanged input does nothing: no toast, no request, no spinner.
        if (validateInput() && isInfoChanged()) {
            mProgressBar.setVisibility(View.VISIBLE);
            submitInfo();
        }
    }

    private void confirmExit() {
        readInputs();
        // With no edits the user leaves at once; otherwise the dialog offers to drop the edits or
        // to submit them.
        if (isInfoChanged()) {
            CommonAlertDialog.Builder builder = new CommonAlertDialog.Builder(getActivity());
            builder.setTitle(
                    ResUtils.getString("m4399_ope_perfect_info_dialog"))
                    .setCancelButton(
                            ResUtils.getString("m4399_ope_no_submit"),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // discard the entire modify
                                    dialog.dismiss();
                                    back();
                                }
                            })
                    .setSureButton(
                            ResUtils.getString("m4399_ope_perfect_info_submit"),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // On failure validateInput has already toasted the reason;
                                    // closing the dialog leaves the user on the page with the
                                    // edits kept.
                                    if (!validateInput()) {
                                        if (confirmDialog.isShowing()) {
                                            confirmDialog.dismiss();
                                        }
                                    } else {
                                        // The dialog stays open with its loading state until
                                        // submitInfo's callback hides and dismisses it.
                                        confirmDialog.showLoading();
                                        submitInfo();
                                    }
                                }
                            });
            confirmDialog = builder.create();
            confirmDialog.show();
        } else {
            back();
        }
    }

    private void showDatePicker() {
        // The field holds "yyyy-MM-dd", so "1990-05-07" becomes {1990, 5, 7}. If the field is
        // empty, the previous birthDate is used, which is today from initData or the last parsed
        // date.
        if (!TextUtils.isEmpty(birthdayView.getContent())) {
            birthDate = StringUtils.splitToInts(birthdayView.getContent(),
                    "-");
        }
        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Zero-pads to match the field format: monthOfYear 4 and dayOfMonth 7 give
                // "1990-05-07". Setting the text fires the birthday text-change listener.
                String monthStr = (monthOfYear + 1) + "";
                String dayStr = dayOfMonth + "";
                if ((monthOfYear + 1) < 10) {
                    monthStr = "0" + monthStr;
                }
                if (dayOfMonth < 10) {
                    dayStr = "0" + dayOfMonth;
                }
                birthdayView.setTextContent(year + "-" + monthStr
                        + "-" + dayStr);
            }
        }, birthDate[0], birthDate[1] - 1, birthDate[2]).show();
    }

    /**
     * Blocks edits and both navigation areas while a submit is in flight; unlockInputs undoes each
     * step.
     */
    private void lockInputs() {
        nicknameView.disableInput();
        birthdayView.disableInput();
        realnameView.disableInput();
        qqView.disableInput();
        phoneView.disableInput();
        submitLayout.setClickable(false);
        leftNavigation.setClickable(false);
    }

    private void bindListeners() {
        leftNavigation.setOnClickListener(this);
        submitLayout.setOnClickListener(this);

        // pick the birthday from a date dialog
        birthdayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        // 监听文本框内容变化，以控制提交控件的可用状态
        realnameView.setOnTextChangedListener(new CommonEditView.TextChangedListener() {
            @Override
            public void onContentChanged(String content) {
                // Submit becomes clickable only if all four fields are non-empty and the field
                // just edited differs from the baseline. Only the edited field is compared, so
                // restoring it to its loaded value disables submit even if another field still
                // differs.
                submitLayout.setClickable(!isAnyFieldEmpty() &&
                        !content.equals(perfectInfo.getRealName()));
            }
        });
        birthdayView.setOnTextChangedListener(new CommonEditView.TextChangedListener() {
            @Override
            public void onContentChanged(String content) {
                submitLayout.setClickable(!isAnyFieldEmpty() &&
                        !content.equals(perfectInfo.getBirthday()));
            }
        });
        qqView.setOnTextChangedListener(new CommonEditView.TextChangedListener() {
            @Override
            public void onContentChanged(String content) {
                submitLayout.setClickable(!isAnyFieldEmpty() &&
                        !content.equals(perfectInfo.getQq()));
            }
        });
        phoneView.setOnTextChangedListener(new CommonEditView.TextChangedListener() {
            @Override
            public void onContentChanged(String content) {
                submitLayout.setClickable(!isAnyFieldEmpty() &&
                        !content.equals(perfectInfo.getPhone()));
            }
        });
    }

    /**
     * Re-enables everything, including the submit area, whatever state the text listeners had left
     * it in.
     */
    private void unlockInputs() {
        nicknameView.enableInput();
        birthdayView.enableInput();
        realnameView.enableInput();
        qqView.enableInput();
        phoneView.enableInput();
        submitLayout.setClickable(true);
        leftNavigation.setClickable(true);
    }

    private void initData() {
        Calendar calendar = Calendar.getInstance();
        // Today becomes the picker's default until a birthday is parsed.
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);
        birthDate = new int[]{year, month, day};

        String nick = SdkCore.getInstance().getUserInfo().getNick();
        // The display name falls back to the account name when there is no nickname; either way
        // the uid is appended, for example "name(ID:123)".
        if (TextUtils.isEmpty(nick)) {
            nicknameView.setTextContent(SdkCore.getInstance().getUserInfo().getName() +
                    "(ID:" + SdkCore.getInstance().getUserInfo().getUid() + ")");
        } else {
            nicknameView.setTextContent(nick + "(ID:" +
                    SdkCore.getInstance().getUserInfo().getUid() + ")");
        }

        // Fields stay empty until this returns. On failure perfectInfo keeps its empty baseline
        // and the server message is toasted if the fragment is still attached.
        accountCenter.loadPersonalInfo(getActivity(), new AccountCenterController.LoadCallback() {
            @Override
            public void onLoaded(boolean result, String statusMsg, PersonalInfo info) {
                if (result) {
                    perfectInfo = info;
                    fillFromInfo();
                } else {
                    if (getActivity() != null) {
                        ToastUtils.show(getActivity(), statusMsg);
                    }
                }
                // The bar is completed and hidden on both outcomes.
                smoothProgress.setProgress(100);
                smoothProgress.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // View ids are looked up by resource name through ResUtils; the two ids match the two
        // navigation areas bound in bindListeners.
        if (v.getId() == ResUtils.getId("navigation_left")) {
            confirmExit();
        } else if (v.getId() ==
                ResUtils.getId("navigation_right_view_group")) {
            onSubmitClicked();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        accountCenter = new AccountCenterController();
        View rootView = inflater
                .inflate(
                        ResUtils
                                .getLayoutId("m4399_ope_perfect_info_fragment"),
                        container, false);
        smoothProgress = (SmoothProgressBar) rootView
                .findViewById(ResUtils.getId("smooth_progressbar"));
        // Starts the bar at a random point so loading shows visible progress; initData later
        // completes and hides it.
        smoothProgress.setProgress((int) (Math.random() * 100));

        // top left navigation
        leftNavigation = (LinearLayout) rootView
                .findViewById(ResUtils.getId("navigation_left"));

        // top right submit area
        submitLayout = (LinearLayout) rootView
                .findViewById(ResUtils.getId("navigation_right_view_group"));

        // 提交的等待控件
        mProgressBar = (ProgressBar) rootView.findViewById(ResUtils.getId("navigation_submit_loading"));

        // 昵称，不可修改
        nicknameView = (CommonEditView) rootView.findViewById(ResUtils.getId("perfect_nickname"));

        // 真实姓名，可以修改
        realnameView = (CommonEditView) rootView.findViewById(ResUtils.getId("perfect_realname"));

        // qq 可以修改
        qqView = (CommonEditView) rootView.findViewById(ResUtils.getId("perfect_qq"));

        // 生日 可以修改
        birthdayView = (CommonEditView) rootView.findViewById(ResUtils.getId("perfect_birthday"));

        // 电话 可以修改
        phoneView = (CommonEditView) rootView.findViewById(ResUtils.getId("perfect_phone"));

        // Submit stays disabled until a text-change listener finds a complete, changed form.
        submitLayout.setClickable(false);
        resetViews();
        bindListeners();
        // initData runs last because it needs the views and accountCenter that were set above.
        initData();
        return rootView;
    }
}
