/*
 * Shows the prepaid-card page and, when paying, copies the trimmed card serial and password into
 * the order before the inherited SMS pay flow runs.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import android.widget.EditText;

/** The page of a prepaid-card pay type: the card's serial and password go with the order. */
public class SingleCardMissFragment extends SmsMissFragment {
    @Override
    protected String getLayoutName() {
        return "m4399_rec_page_card";
    }

    @Override
    protected void goToPay() {
        // Both fields are read and trimmed before super.goToPay, so the order already carries them
        // when the inherited pay step uses it.
        payOrder.setSerial(((EditText) findViewByName("card_serial")).getText().toString().trim());
        payOrder.setPassword(((EditText) findViewByName("card_password")).getText().toString().trim());
        super.goToPay();
    }
}
