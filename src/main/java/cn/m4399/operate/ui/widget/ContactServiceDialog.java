/*
 * A contact dialog that shows a QQ number and customer service phone numbers taken from SdkCore.
 * onCreate picks the QQ number, using the user's VIP number if set and a string resource
 * otherwise, and fills both labels. onClick then either copies that number to the clipboard or
 * opens the dialer with the first phone number.
 */
package cn.m4399.operate.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import cn.m4399.operate.common.ToastUtils;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.recharge.utils.common.NetworkUtils;
import cn.m4399.recharge.utils.common.ResUtils;

public class ContactServiceDialog extends Dialog implements View.OnClickListener {

  private Context mContext;

  private TextView qqLabel;
  private TextView phoneLabel;
  /**
   * Set in onCreate and read by onClick, so it holds whichever number the QQ label shows.
   */
  private String qqNumber;

  private TextView phoneText;
  private TextView qqText;

  public ContactServiceDialog(Context context) {
    super(context, ResUtils.getStyleId("m4399ActivityTheme"));
    // Only Activity contexts are accepted; the check runs after the super call.
    if (!(context instanceof Activity)) {
      throw new IllegalArgumentException(
          "Only Activity context can be used to create ContactServiceDialog");
    }
    mContext = context;
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == ResUtils.getId("contact_qq")) {
      NetworkUtils.copyToClipboard(mContext, qqNumber);
      ToastUtils.show(mContext, ResUtils.getString("m4399_ope_copy_qq_success"));
    } else if (v.getId() == ResUtils.getId("contact_phone")) {
      // ACTION_DIAL only fills in the dialer without placing a call, and with a value like "a,b"
      // only a is used.
      Intent intent = new Intent(Intent.ACTION_DIAL,
          Uri.parse("tel:" + SdkCore.getInstance().getGameInfo().getClientPhone().split(",")[0]));
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      mContext.startActivity(intent);
      // The dialog closes after starting the dialer but stays open after a QQ copy.
      ContactServiceDialog.this.dismiss();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    View v = LayoutInflater.from(getContext())
        .inflate(ResUtils.getLayoutId("m4399_ope_contact_service_dialog"), null, false);
    setContentView(v);
    // Unlike CommonAlertDialog's default, touching outside closes this dialog.
    setCanceledOnTouchOutside(true);
    phoneText = (TextView) findViewById(ResUtils.getId("contact_phone"));
    qqText = (TextView) findViewById(ResUtils.getId("contact_qq"));

    qqLabel = (TextView) findViewById(ResUtils.getId("contact_qq_label"));
    phoneLabel = (TextView) findViewById(ResUtils.getId("contact_phone_label"));

    phoneText.setOnClickListener(this);
    qqText.setOnClickListener(this);

    // A VIP QQ gets the 专属 prefix in the label, and the fallback number gets an empty prefix.
    if (TextUtils.isEmpty(SdkCore.getInstance().getUserInfo().getVipQq())) {
      qqNumber = ResUtils.getString("m4399_ope_game_client_qq");
      qqLabel.setText(String.format(ResUtils.getString("m4399_ope_contact_qq"), "",
          qqNumber));
    } else {
      qqNumber = SdkCore.getInstance().getUserInfo().getVipQq();
      qqLabel.setText(String.format(ResUtils.getString("m4399_ope_contact_qq"),
          "专属", qqNumber));
    }

    if (!TextUtils.isEmpty(SdkCore.getInstance().getGameInfo().getClientPhone())) {
      // The service phone holds one number or two comma-separated ones; the label shows the first
      // two. If it is empty, the label keeps its layout text.
      String[] phones = SdkCore.getInstance().getGameInfo().getClientPhone().split(",");
      String phone1 = phones[0];
      if (phones.length < 2) {
        phoneLabel.setText(
            String.format(ResUtils.getString("m4399_ope_game_contact_one_phone"), phone1));
      } else {
        phoneLabel.setText(
            String.format(ResUtils.getString("m4399_ope_game_contact_phone"), phone1,
                phones[1]));
      }
    }
  }
}
