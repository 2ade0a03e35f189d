/*
 * A labelled form row that switches between three content views: an editable field, a second
 * length-limited field used for real names, and a read-only text used for birthday and nickname.
 * The show*Input methods set the label and hint and choose which view is visible. getContent and
 * setTextContent then act on the first visible view, in the order editable field, text view,
 * second field. All three views report their trimmed text to one TextChangedListener, and the two
 * editable fields also toggle a clear button that empties both.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import cn.m4399.operate.common.ToastUtils;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.ResUtils;

public class CommonEditView extends LinearLayout {

  private TextView labelView;// 显示在输入框左边的文字
  private EditText contentEdit;// hint 的显示EditText
  private TextView contentText;
  private LimitEditText contentEditSecond;
  private RelativeLayout deleteLayout;// 清除按钮

  private TextChangedListener textChangedListener;// 输入事件
  /**
   * Watcher for the real-name field: it rejects disallowed characters, caps the length, and keeps
   * the clear button and the listener in step.
   */
  private TextWatcher textWatcher = new TextWatcher() {

    // Cursor range recorded at the start of afterTextChanged and moved to the end after filtering;
    // the truncation step deletes back from it.
    private int selectionStart;
    private int selectionEnd;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      // The clear button shows only while the field has text and is editable, that is, while its
      // key listener has not been removed.
      if ((s != null && !TextUtils.isEmpty(s.toString()))
          && contentEditSecond.getKeyListener() != null) {
        deleteLayout.setVisibility(View.VISIBLE);
      } else {
        deleteLayout.setVisibility(View.GONE);
      }
      if (textChangedListener != null) {
        textChangedListener.onContentChanged(s == null ? "" : s.toString().trim());
      }
    }

    @Override
    public void afterTextChanged(Editable s) {
      selectionStart = contentEditSecond.getSelectionStart();
      selectionEnd = contentEditSecond.getSelectionEnd();

      String content = s.toString();
      if (!StringUtils.matches("^[A-Za-z\\u4e00-\\u9fa5|']+$", content) && !TextUtils.isEmpty(content)) {
        ToastUtils.show(getContext(),
            ResUtils.getString("m4399_ope_bind_id_real_name_limit"));
        String filtered = StringUtils.removeMatches("[^\\u4E00-\\u9FA5]", content);
        // The watcher is detached during the replace so that the replace does not re-enter
        // afterTextChanged for this same edit.
        contentEditSecond.removeTextChangedListener(this);
        s.replace(0, s.length(), filtered.trim());
        selectionStart = s.length();
        selectionEnd = s.length();
        contentEditSecond.addTextChangedListener(this);
      }
      int maxLen = 30;
      int actualLen = StringUtils.getByteLength(s.toString());
      // 超出长度时删除光标前多出的字符
      if (actualLen - maxLen > 0) {
        int excessLen = actualLen - maxLen;
        // Half the excess, rounded up, is removed: a measured length of 33 gives an excess of 3
        // and removes 2 characters, and 34 gives an excess of 4 and also removes 2.
        int toDeleteLen = excessLen % 2 == 0 ? excessLen / 2 : excessLen / 2 + 1;
        int selectionStart = this.selectionStart - toDeleteLen;
        int length = s.length();
        if (selectionStart > length) {
          selectionStart = length;
        }
        // Deletes from toDeleteLen characters before the recorded start up to the recorded end;
        // for example, with the cursor at the end of 16 characters and 2 to delete, characters 14
        // and 15 are removed.
        s.delete(selectionStart, selectionEnd);

        content = s.toString();
        contentEditSecond.setText(s);
        contentEditSecond.setSelection(content.trim().length());
        ToastUtils.show(getContext(),
            ResUtils.getString("m4399_ope_bind_id_real_name_max"));
      }
    }
  };

  public CommonEditView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  private void init(Context context) {
    View rootView = LayoutInflater.from(context)
        .inflate(ResUtils.getLayoutId("m4399_ope_perfect_common_edit"), this);
    labelView = (TextView) rootView.findViewById(ResUtils.getId("label"));
    contentEdit = (EditText) rootView.findViewById(ResUtils.getId("content_edit"));
    contentEditSecond =
        (LimitEditText) rootView.findViewById(ResUtils.getId("content_edit_second"));
    contentText = (TextView) rootView.findViewById(ResUtils.getId("content_tv"));
    deleteLayout = (RelativeLayout) rootView.findViewById(ResUtils.getId("delete"));

    bindListeners();
  }

  private void bindListeners() {
    // 清除按钮点击事件
    deleteLayout.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clears both editable fields whichever is visible; their watchers then hide the button
        // and report an empty string.
        contentEdit.setText("");
        contentEditSecond.setText("");
      }
    });

    contentEditSecond.addTextChangedListener(textWatcher);

    contentEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if ((s != null && !TextUtils.isEmpty(s.toString()))
            && contentEdit.getKeyListener() != null) {
          deleteLayout.setVisibility(View.VISIBLE);
        } else {
          deleteLayout.setVisibility(View.GONE);
        }
        if (textChangedListener != null) {
          textChangedListener.onContentChanged(s == null ? "" : s.toString().trim());
        }
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });

    contentText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (textChangedListener != null) {
          textChangedListener.onContentChanged(s == null ? "" : s.toString().trim());
        }
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });
  }

  /**
   * 禁用 整个控件
   */
  public void disableInput() {
    // Affects only the first editable field and the clear button; the second field and the text
    // view stay as they are.
    contentEdit.setEnabled(false);
    deleteLayout.setClickable(false);
  }

  /**
   * 启用 整个控件
   */
  public void enableInput() {
    contentEdit.setEnabled(true);
    deleteLayout.setClickable(true);
  }

  /**
   * 设置输入提示
   */
  private void setHint(String hint) {
    contentEdit.setHint(hint);
    contentEditSecond.setHint(hint);
  }

  /**
   * 输入框左边文字的显示
   */
  private void setLabel(String label) {
    labelView.setText(label);
  }

  /**
   * 输入的文字是姓名
   */
  public void showRealNameInput() {
    setLabel(ResUtils.getString("m4399_ope_perfect_info_realname"));
    setHint(ResUtils.getString("m4399_ope_perfect_info_realname_hint"));
    // Swaps the first field for the second one, so the character and length rules in textWatcher
    // apply to real names and getContent reads the second field.
    contentEdit.setVisibility(View.GONE);
    contentEditSecond.setVisibility(View.VISIBLE);
  }

  /**
   * 输入的文字是QQ
   */
  public void showQqInput() {
    setLabel(ResUtils.getString("m4399_ope_perfect_info_qq"));
    setHint(ResUtils.getString("m4399_ope_perfect_info_qq_hint"));
  }

  /**
   * 输入的文字是手机号
   */
  public void showPhoneInput() {
    setLabel(ResUtils.getString("m4399_ope_perfect_info_phone"));
    setHint(ResUtils.getString("m4399_ope_perfect_info_phone_hint"));
    // Digits only and at most 11 characters, enforced by the input type and a length filter.
    contentEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
    InputFilter[] filters = {
        new InputFilter.LengthFilter(11)
    };
    contentEdit.setFilters(filters);
  }

  /**
   * 输入的文字是生日
   */
  public void showBirthdayInput() {
    setLabel(ResUtils.getString("m4399_ope_perfect_info_birthday"));
    // Birthday and nickname use the read-only text view, so the clear button is hidden and, for
    // birthday, the hint goes on that view.
    deleteLayout.setVisibility(View.GONE);

    contentEdit.setVisibility(View.GONE);
    contentText.setVisibility(View.VISIBLE);

    contentText.setHint(ResUtils.getString("m4399_ope_perfect_info_birthday_hint"));
  }

  /**
   * 输入的文字是昵称
   */
  public void showNicknameInput() {
    setLabel(ResUtils.getString("m4399_ope_perfect_info_nickname"));
    deleteLayout.setVisibility(View.GONE);
    contentText.setTextColor(getResources().getColor(ResUtils.getColorId("m4399_ope_perfect_nickname_text")));
    contentEdit.setVisibility(View.GONE);
    contentText.setVisibility(View.VISIBLE);
  }

  /**
   * 获取 用户输入的信息
   */
  public String getContent() {
    // Checks visibility in a fixed order and returns the first match, or an empty string when none
    // of the three views is visible. The text is not trimmed here, unlike the text the listener
    // receives.
    if (contentEdit.getVisibility() == View.VISIBLE) {
      return contentEdit.getText().toString();
    } else if (contentText.getVisibility() == View.VISIBLE) {
      return contentText.getText().toString();
    } else if (contentEditSecond.getVisibility() == View.VISIBLE) {
      return contentEditSecond.getText().toString();
    }

    return "";
  }

  /**
   * 设置文本输入监听事件
   */
  public void setOnTextChangedListener(TextChangedListener listener) {
    textChangedListener = listener;
  }

  /**
   * 设置 EditText 内容
   */
  public void setTextContent(String content) {
    if (contentEdit.getVisibility() == View.VISIBLE) {
      contentEdit.setText(content);
    } else if (contentText.getVisibility() == View.VISIBLE) {
      contentText.setText(content);
    } else if (contentEditSecond.getVisibility() == View.VISIBLE) {
      contentEditSecond.setText(content);
    }
  }

  /**
   * 文本输入监听
   */
  public interface TextChangedListener {

    void onContentChanged(String data);
  }
}
