/*
 * Collects a real name and an 18-character ID number, filters both as the user types, and submits
 * them for real-name authentication. onCreate binds the views through initView. When the game info
 * has no tip text, it loads the SDK config first. The two text watchers turn the submit button on
 * only while both fields hold text. On submit, an age check based on the ID's birth date either
 * hands off to UnderAgeDialog or sends the pair to AuthController, and a success goes to the
 * caller's listener. Cancelling, by the cancel button or Back, closes this dialog and shows
 * UnPerfectTipDialog, whose own cancel reopens a new copy filled with the typed values.
 */
package cn.m4399.operate.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.common.ToastUtils;
import cn.m4399.operate.control.accountcenter.AuthController;
import cn.m4399.operate.support.SdkConfigLoader;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.info.GameInfo;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.NetworkUtils;
import cn.m4399.recharge.utils.common.ResUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * This is a widget dialog used for real-name authentication.
 */
public class NameAuthenticationDialog extends Dialog implements DialogInterface.OnCancelListener {
    /**
     * Enabled only by the watchers, while both inputs hold text; disabled again by a failed submit
     * check and at the start of each submit attempt.
     */
    private TextView submitButton;

    private LimitEditText nameInput;
    private LimitEditText idCardInput;

    /**
     * Set only when the constructor gets a non-null listener; while it is null, submit clicks and
     * onCancel return without doing anything.
     */
    private Activity mActivity;

    private OperateCenter.NameAuthSuccessListener successListener;

    /**
     * Values to prefill, passed only through the package-private constructor when a cancelled
     * dialog is reopened; fillInitialValues applies them.
     */
    private String mName, idCard;

    /**
     * Created in onCreate before initView, so it exists before the submit listener can be clicked.
     */
    private AuthController authenticator;

    /**
     * Filters the name field on every edit, first to the allowed characters and then to the length
     * cap, and keeps the submit button in step with both fields.
     */
    private TextWatcher nameWatcher = new TextWatcher() {

        // Cursor range captured at the start of afterTextChanged; a character rewrite moves it to
        // the end, so the length trim below then cuts from the tail.
        private int selectionStart;
        private int selectionEnd;

        @Override
        public void afterTextChanged(Editable editable) {
            selectionStart = nameInput.getSelectionStart();
            selectionEnd = nameInput.getSelectionEnd();

            String input = editable.toString();

            // Empty input skips the filter, so clearing the field raises no toast.
            if (!StringUtils.matches("^[A-Za-z\\u4e00-\\u9fa5|']+$", input)
                    && !TextUtils.isEmpty(input)) {
                ToastUtils.show(getContext(),
                        ResUtils.getString("m4399_ope_bind_id_real_name_limit"));
                // Keeps only characters in the CJK range; the listener is detached around replace
                // so the rewrite does not re-enter this method.
                String result = StringUtils.removeMatches("[^\\u4E00-\\u9FA5]", input);
                nameInput.removeTextChangedListener(this);
                editable.replace(0, editable.length(), result.trim());//设置新的内容
                selectionStart = editable.length();
                selectionEnd = editable.length();
                nameInput.addTextChangedListener(this);
            }

            int start = editable.length();
            int max = 30;
            // Caps the name at 30 by StringUtils.getByteLength. The overflow is halved and rounded
            // up: 5 over gives 3 characters, and 4 over gives 2, removed just before the cursor.
            int overLen = StringUtils.getByteLength(editable.toString()) - max;
            if (overLen > 0) {
                int deleteLen = 0;

                if (overLen % 2 == 0) {
                    deleteLen = overLen / 2;
                } else {
                    deleteLen = overLen / 2 + 1;
                }

                // Example: text of length 18 with the cursor at 18 and overLen 5 gives deleteLen 3
                // and deleteStart 15, so characters 15 to 17 are deleted.
                int deleteStart = selectionStart - deleteLen; //输入中英混合
                if (deleteStart <= start) {
                    start = deleteStart;
                }
                editable.delete(start, selectionEnd);
                // Setting the text again notifies the watchers once more; the cursor is then put
                // at the end of the trimmed text.
                nameInput.setText(editable);
                String s = editable.toString().trim();
                int len = s.length();
                nameInput.setSelection(len);
                ToastUtils.show(getContext(),
                        ResUtils.getString("m4399_ope_bind_id_real_name_max"));
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // An empty field disables submit; a non-empty one enables it only if the other field
            // also has text, and otherwise leaves the button as it was.
            if (s == null || TextUtils.isEmpty(s.toString())) {
                submitButton.setEnabled(false);
                return;
            }
            if (TextUtils.isEmpty(idCardInput.getText().toString()))
                return;
            submitButton.setEnabled(true);
        }
    };

    /**
     * Same shape as nameWatcher for the ID field: checkIdCardInput strips bad characters, then
     * anything past 18 characters is cut.
     */
    private TextWatcher idCardWatcher = new TextWatcher() {
        private int selectionStart;
        private int selectionEnd;

        @Override
        public void afterTextChanged(Editable editable) {
            selectionStart = idCardInput.getSelectionStart();
            selectionEnd = idCardInput.getSelectionEnd();

            if (!TextUtils.isEmpty(editable.toString())) {
                if (checkIdCardInput(editable)) {
                    //Move cursor to last letter
                    selectionStart = selectionEnd = editable.length();
                }

            }

            // Example: 19 digits with the cursor at 19 give selEndIndex 18, so the last digit is
            // removed. After a rewrite the cursor is already at the end, so extra pasted digits
            // are cut from the tail.
            if (editable.length() - 18 > 0) {
                int selEndIndex = selectionStart - (editable.length() - 18);
                if (selEndIndex <= editable.length()) {
                    editable.delete(selEndIndex, selectionEnd);
                } else {
                    editable.delete(editable.length(), selectionEnd);
                }
                idCardInput.setText(editable);
                idCardInput.setSelection(editable.length());
                ToastUtils.show(getContext(),
                        ResUtils.getString("m4399_ope_bind_id_card_max"));
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s == null || TextUtils.isEmpty(s.toString())) {
                submitButton.setEnabled(false);
                return;
            }
            if (TextUtils.isEmpty(nameInput.getText().toString()))
                return;
            submitButton.setEnabled(true);
        }
    };
    /**
     * Checks the input again when clicked, because the watchers only filter characters and length.
     */
    private View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String idCard = idCardInput.getText().toString();
            String name = nameInput.getText().toString();
            if (mActivity == null) {
                return;
            }
            // A name that fails the CJK pattern, or an ID shorter than 18 characters, stops here
            // with a toast; the button stays disabled until either field changes.
            if (!StringUtils.matches("[\u4e00-\u9fa5]+", name)) {
                ToastUtils.show(mActivity, ResUtils.getString("m4399_ope_bind_id_real_name_limit_chinese"));
                submitButton.setEnabled(false);
                return;
            }

            if (idCard.length() < 18) {
                ToastUtils.show(mActivity, ResUtils.getString("m4399_ope_bind_id_series_error"));
                submitButton.setEnabled(false);
                return;
            }
            //check whether the user is adult
            try {
                // Disabled before the network call so a second tap cannot send a duplicate
                // request; after a failed authentication it stays disabled until the next edit.
                submitButton.setEnabled(false);
                //Using local id card check
                if (!isAdult(idCard) && SdkCore.getInstance().isSdkEnabled()) {
                    UnderAgeDialog dialog = new UnderAgeDialog(mActivity, authenticator, successListener, name, idCard);
                    dialog.show();
                    dismiss();
                    SdkCore.getInstance().setSdkEnabled(false);
                    return;
                }

                //If user input is legal,server check the id card info
                FtnnProgressDialog progressDialog = new FtnnProgressDialog(mActivity);
                progressDialog.updateMessage(ResUtils.getString("m4399_rec_on_processing"));

                // On success the listener gets the ID card state from SdkCore's user info and this
                // dialog closes; on failure the server's message is toasted and the dialog stays
                // open.
                authenticator.authenticate(name, idCard, new AuthController.AuthCallback() {
                    @Override
                    public void onResult(boolean success, String message) {
                        progressDialog.dismiss();
                        if (mActivity == null) {
                            return;
                        }
                        if (success) {
                            successListener.onAuthSuccess(SdkCore.getInstance().getUserInfo().getIdCardState());
                            dismiss();
                        } else {
                            ToastUtils.show(mActivity, message);
                        }
                    }
                });
            } catch (ParseException e) {
                // Only isAdult throws ParseException here; it is printed and the submit button
                // stays disabled.
                e.printStackTrace();
            }
        }
    };

    /**
     * Public entry point without prefilled values. With a null listener the constructor returns
     * before storing the activity, so submit and cancel handling then do nothing.
     */
    public NameAuthenticationDialog(Activity activity,
                                    OperateCenter.NameAuthSuccessListener listener) {
        super(activity, ResUtils.getStyleId("m4399ActivityTheme"));
        if (listener == null) {
            return;
        }
        successListener = listener;
        mActivity = activity;
    }

    /**
     * Used by onCancel to reopen the dialog with the text the user had typed.
     */
    NameAuthenticationDialog(Activity activity,
                             OperateCenter.NameAuthSuccessListener listener,
                             String name, String idCard) {
        super(activity, ResUtils.getStyleId("m4399ActivityTheme"));
        if (listener == null) {
            return;
        }
        successListener = listener;
        mActivity = activity;
        mName = name;
        this.idCard = idCard;
    }

    /**
     * Paints a background span over start to end and restores the plain content after 1000 ms as
     * copy feedback; end must not exceed the content's length.
     */
    private void highlightText(final TextView textView, final String content, int start, int end) {
        SpannableStringBuilder builder = new SpannableStringBuilder(content);
        builder.setSpan(new BackgroundColorSpan(SdkCore
                        .getInstance().getAppContext().getResources()
                        .getColor(ResUtils.getColorId("m4399_rec_color_blue_c4e4fd"))), start,
                end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(builder);
        textView.postDelayed(new Runnable() {
            @Override
            public void run() {
                textView.setText(content);
            }
        }, 1000);
    }

    /**
     * Returns true when the text was rewritten to digits only. With 1-17 characters, the text is
     * checked against [0-9]+. With exactly 18, the first 17 must pass that check and the last must
     * match [0-9X], so a lowercase x is rejected. More than 18 always triggers a rewrite.
     */
    private boolean checkIdCardInput(Editable editable) {
        boolean rewrite = false;
        if (editable.length() > 0 && editable.length() <= 17) {
            if (StringUtils.matches("[0-9]+", editable.toString())) {
                rewrite = false;
            } else {
                rewrite = true;
                ToastUtils.show(getContext(),
                        ResUtils.getString("m4399_ope_bind_id_real_name_limit"));
            }
        } else if (editable.length() == 18) {
            if (StringUtils.matches("[0-9]+", editable.toString().substring(0, 17))) {
                if (!StringUtils.matches("[0-9X]", editable.toString().substring(17, 18))) {
                    rewrite = true;
                    ToastUtils.show(getContext(),
                            ResUtils.getString("m4399_ope_bind_id_card_last"));
                }
            } else {
                rewrite = true;
                ToastUtils.show(getContext(),
                        ResUtils.getString("m4399_ope_bind_id_real_name_limit"));
            }
        } else if (editable.length() > 18) {
            rewrite = true;
        }

        if (rewrite) {
            String idNumber = StringUtils.removeMatches("[^\\d]", editable.toString());
            idCardInput.removeTextChangedListener(idCardWatcher);
            editable.replace(0, editable.length(), idNumber.trim());
            idCardInput.addTextChangedListener(idCardWatcher);
        }

        return rewrite;
    }

    /**
     * Reads the birth year from characters 6 to 9 and the month and day from 10 to 13, adds 18 to
     * the year, and checks whether now is after midnight of that date. Example: year 2006 and 0315
     * give 20240315, so the ID counts as adult from that midnight on. The input needs at least 14
     * characters, with digits in the year part.
     */
    private boolean isAdult(String idCard) throws ParseException {
        int birthYear = Integer.parseInt(idCard.substring(6, 10));
        String adultDay = (birthYear + 18) + idCard.substring(10, 14);
        Date adultDate = (new SimpleDateFormat("yyyyMMdd")).parse(adultDay);
        Date now = new Date();
        return now.after(adultDate);
    }

    /**
     * Runs after the watchers are attached, so prefilled values pass through the same filters. The
     * name is filled first and the ID second, so the ID watcher enables submit when both are
     * present.
     */
    private void fillInitialValues() {
        //auto fill name and idcard
        if (!TextUtils.isEmpty(mName)) {
            nameInput.setText(mName);
            nameInput.setSelection(nameInput.getText() != null ?
                    nameInput.getText().toString().length() : 0
            );
        }
        if (!TextUtils.isEmpty(idCard)) {
            idCardInput.setText(idCard);
            idCardInput.setSelection(idCardInput.getText() != null ?
                    idCardInput.getText().toString().length() : 0
            );
        }
    }


    /**
     * Scrolls from a posted runnable, so it runs after the tip has been laid out and its scroll
     * range is known.
     */
    private void scrollTipToEnd() {
        final ScrollView scrollView = (ScrollView) findViewById(ResUtils.getId("m4399_ope_id_scroll_tip_text"));
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * cancel() reaches onCancel through the listener that initView registers.
     */
    private void setupCancelButton() {
        findViewById(ResUtils.getId("id_bind_cancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });
    }

    /**
     * Fills the two contact views from GameInfo and makes each one copy its value to the
     * clipboard. In portrait, contactOnline must contain contactWeibo and, after it,
     * contactHotline; if either is missing, indexOf gives -1 and substring throws.
     */
    private void setupCopyButtons() {
        GameInfo gameInfo = SdkCore.getInstance().getGameInfo();
        final String contentOnline = gameInfo.getContactOnline();
        final String contentHotline = gameInfo.getContactHotline();
        final String contentWeibo = gameInfo.getContactWeibo();
        final TextView qqView = (TextView) findViewById(ResUtils.getId("m4399_ope_id_tv_name"));
        final TextView identityView = (TextView) findViewById(ResUtils.getId("m4399_ope_id_tv_identity"));

        // In portrait the leading part of the contact text goes to its own tip view
        int orientation = OperateCenter.getInstance().getConfig().getOrientation();
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {

            TextView tipTextView = (TextView) findViewById(ResUtils.getId("m4399_ope_id_tv_identity_tip"));

            // Example: contactOnline "Tip: W1 H2", contactWeibo "W1" and contactHotline "H2" give
            // the tip "Tip: " and the QQ text "W1 ".
            if (!TextUtils.isEmpty(contentOnline) && !TextUtils.isEmpty(contentWeibo)) {
                String tipText = contentOnline.substring(0, contentOnline.indexOf(contentWeibo));
                tipTextView.setText(tipText);
                if (!TextUtils.isEmpty(contentHotline)) {
                    String qq = contentOnline.substring(contentOnline.indexOf(contentWeibo)
                            , contentOnline.indexOf(contentHotline));
                    qqView.setText(qq);
                }
            }
        } else {
            // Landscape shows contactOnline with every occurrence of contactHotline removed.
            if (!TextUtils.isEmpty(gameInfo.getContactOnline())
                    && !TextUtils.isEmpty(gameInfo.getContactHotline())) {
                String qq = gameInfo.getContactOnline().replace(gameInfo.getContactHotline(), "");
                qqView.setText(qq);
            }
        }

        qqView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copying needs all three contact strings non-empty. The text is rebuilt the same
                // way as the displayed one, so start and end find contactWeibo inside it: with the
                // example above, portrait gives 0 to 2 and landscape gives 5 to 7.
                if (mActivity != null && !TextUtils.isEmpty(contentOnline) && !TextUtils.isEmpty(contentWeibo)
                        && !TextUtils.isEmpty(contentHotline)) {
                    int currentOrientation = OperateCenter.getInstance().getConfig().getOrientation();
                    String text;
                    if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                            || currentOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                        text = contentOnline.substring(contentOnline.indexOf(contentWeibo),
                                contentOnline.indexOf(contentHotline));
                    } else {
                        text = contentOnline.replace(contentHotline, "");
                    }
                    int start = text.indexOf(contentWeibo);
                    int end = contentWeibo.length() + start;
                    highlightText(qqView, text, start, end);
                    NetworkUtils.copyToClipboard(mActivity, contentWeibo);
                    ToastUtils.show(mActivity,
                            ResUtils.getString("m4399_ope_copy_success"));
                }
            }
        });
        // Shows the hotline; a tap copies it and highlights the whole text.
        identityView.setText(gameInfo.getContactHotline());
        identityView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mActivity != null && !TextUtils.isEmpty(contentOnline) && !TextUtils.isEmpty(contentWeibo)
                        && !TextUtils.isEmpty(contentHotline)) {
                    highlightText(identityView, contentHotline, 0, contentHotline.length());
                    NetworkUtils.copyToClipboard(mActivity, contentHotline);
                    ToastUtils.show(mActivity,
                            ResUtils.getString("m4399_ope_copy_success"));
                }
            }
        });
    }

    /**
     * Setup some views
     */
    private void initView() {
        // Called from onCreate, either directly or after the config load succeeds; all view fields
        // stay null until then.
        GameInfo gameInfo = SdkCore.getInstance().getGameInfo();

        TextView title = (TextView) findViewById(ResUtils.getId("id_bind_tip_title"));
        TextView tipText = (TextView) findViewById(ResUtils.getId("id_bind_tip_text"));

        title.setText(gameInfo.getTitle());
        // contactEmail holds HTML that is rendered as the tip text.
        if (!TextUtils.isEmpty(gameInfo.getContactEmail()))
            tipText.setText(Html.fromHtml(gameInfo.getContactEmail()));

        nameInput = (LimitEditText) findViewById(ResUtils.getId("id_bind_realname"));
        idCardInput = (LimitEditText) findViewById(ResUtils.getId("id_bind_identify"));
        nameInput.setLimitType(1);
        idCardInput.setLimitType(2);
        nameInput.addTextChangedListener(nameWatcher);
        idCardInput.addTextChangedListener(idCardWatcher);

        submitButton = (TextView) findViewById(ResUtils.getId("id_bind_submit"));
        // Starts disabled; only the watchers turn it on.
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(submitListener);

        setupCopyButtons();
        setupCancelButton();

        //Scroll to tip bottom
        scrollTipToEnd();
        fillInitialValues();

        // Sends cancel(), from the cancel button or Back, to onCancel.
        setOnCancelListener(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Consumes both the down and the up event of Back and cancels only on up, so one press
        // cancels once.
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                cancel();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCancel(final DialogInterface dialogInterface) {
        // The inputs are still null when initView never ran, for example after a failed config
        // load; the cancel then shows no tip dialog.
        if (mActivity == null || nameInput == null
                || nameInput.getText() == null || idCardInput == null
                || idCardInput.getText() == null) {
            return;
        }
        dismiss();
        // The typed text is read before the tip dialog opens so that it can be passed to a new
        // dialog.
        final String inputName = nameInput.getText().toString(), inputIdCard = idCardInput.getText().toString();
        UnPerfectTipDialog dialog = new UnPerfectTipDialog(mActivity);
        // Cancelling the tip dialog builds a new authentication dialog, because this instance has
        // already been dismissed.
        dialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (mActivity != null) {
                    new NameAuthenticationDialog(mActivity, successListener, inputName, inputIdCard).show();
                }
            }
        });
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Touches outside do not cancel, so only the cancel button and Back reach onCancel.
        setCanceledOnTouchOutside(false);
        setContentView(ResUtils.getLayoutId("m4399_ope_name_authentication"));

        authenticator = new AuthController();

        //Load the sdk config first when the tip text is missing
        if (TextUtils.isEmpty(SdkCore.getInstance().getGameInfo().getContactEmail())) {
            // On failure only a log line is written and initView never runs, so the layout stays
            // unbound.
            new SdkConfigLoader(SdkCore.getInstance().getAppContext()).load(true, new SdkConfigLoader.ConfigLoadCallback() {
                @Override
                public void onLoadFailed() {
                    Logger.info("Failed to pre-init sdk config...");
                }

                @Override
                public void onLoadSuccess(JSONObject jsonObject) {
                    initView();
                }
            });

        } else {
            initView();
        }
    }
}
