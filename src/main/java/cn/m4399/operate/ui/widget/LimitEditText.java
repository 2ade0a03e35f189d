/*
 * Filters what an input method types into this edit box: every commit and composing update passes
 * through a wrapped input connection, is checked against the rule picked by limitType, and is
 * dropped with a toast when it fails. Type 1 checks each new piece of text as a name; type 2
 * checks the whole resulting value as an 18-character ID number.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import cn.m4399.operate.common.ToastUtils;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.ResUtils;

public class LimitEditText extends EditText {

    /**
     * Starts at 1, so the name rule applies until setLimitType is called; any value other than 1
     * or 2 matches no case in validateInput, so all input is accepted.
     */
    private int limitType = 1;

    public LimitEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LimitEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LimitEditText(Context context) {
        super(context);
    }

    /**
     * The result is inverted: true means the string failed the digit check and must be rejected.
     * The toast is shown here, so callers leave msg null to avoid a second toast.
     */
    private boolean checkDigitsOnly(String s) {
        if (!StringUtils.matches("[0-9]+", s)) {
            ToastUtils.show(getContext(),ResUtils.getString("m4399_ope_bind_id_card_limit"));
            return true;
        }
        return false;
    }

    /**
     * Returns true to reject. For type 1 only the incoming text is checked, not the whole field,
     * and empty text passes; the class also admits the literal '|' and apostrophe.
     */
    private boolean validateInput(CharSequence text) {
        String msg = null;
        boolean rejected = false;
        switch (limitType) {
            case 1: // 限制真实姓名
                if (!TextUtils.isEmpty(text.toString())) {
                    if (!StringUtils.matches("^[A-Za-z\\u4e00-\\u9fa5|']+$",
                            text.toString())) {
                        msg = ResUtils
                                .getString("m4399_ope_bind_id_real_name_limit");
                        rejected = true;
                    }
                }
                break;

            case 2:// 限制身份证

                // Checks the current content with the new text appended at the end, regardless of
                // cursor position. The new text replaces the composing region, which is left out.
                Editable content = this.getText();
                StringBuilder current = new StringBuilder(content);
                int composingStart = BaseInputConnection.getComposingSpanStart(content);
                if (composingStart >= 0) {
                    current.delete(composingStart, BaseInputConnection.getComposingSpanEnd(content));
                }
                String input = current + text.toString();

                // Up to 17 characters must be all digits. Example: 14 digits plus "5" gives 15
                // digits and is accepted; adding "a" instead is rejected.
                if (input.length() > 0 && input.length() <= 17) {
                    if (checkDigitsOnly(input)) {
                        rejected = true;
                    }
                } else if (input.length() == 18) {
                    String firstDigits = input.substring(0, 17);
                    if (checkDigitsOnly(firstDigits)) {
                        rejected = true;
                    } else if (!StringUtils.matches("[0-9X]", input.substring(17, 18))) {
                        rejected = true;
                        msg = ResUtils
                                .getString("m4399_ope_bind_id_card_last");
                    }

                } else if (input.length() > 18) {
                    String firstDigits = input.substring(0, 17);
                    if (checkDigitsOnly(firstDigits)) {
                        rejected = true;
                    } else if (StringUtils.matches("[0-9X]", input.substring(17, 18))) {
                        rejected = true;
                        msg = ResUtils
                                .getString("m4399_ope_bind_id_card_max");
                    } else {
                        rejected = true;
                        msg = ResUtils
                                .getString("m4399_ope_bind_id_card_last");
                    }
                }

                break;
        }

        if (msg != null) {
            ToastUtils.show(getContext(), msg);
        }
        return rejected;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection conn = super.onCreateInputConnection(outAttrs);
        // With no connection from the superclass there is nothing to wrap, so null is passed back.
        if (conn == null) {
            return null;
        }
        return new LimitInputConnection(conn, true);
    }

    public void setLimitType(int limitType) {
        this.limitType = limitType;
    }

    private class LimitInputConnection extends InputConnectionWrapper {

        public LimitInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            // Returning false without calling the target leaves the field unchanged, so the
            // rejected text is never inserted.
            if (validateInput(text)) {
                return false;
            }
            return super.commitText(text, newCursorPosition);
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            // Composing text is checked too, so a rejected character is not shown even while still
            // being composed.
            if (validateInput(text)) {
                return false;
            }
            return super.setComposingText(text, newCursorPosition);
        }
    }
}
