/*
 * Checks card-style orders: the order must exist and carry a serial and a password, and for pay
 * types listed in rules their lengths must match exactly. A mismatch shows a toast naming the pay
 * type and both expected lengths.
 */
package cn.m4399.recharge.control.validate;

import android.content.Context;

import cn.m4399.recharge.core.PayTypeLoader;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayType;
import cn.m4399.recharge.ui.widget.ToastHelper;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.ResUtils;

public class SerialChecker implements OrderChecker {

    // {pay type id, serial length, password length}
    public static final int[][] rules = {
            {160, 16, 16},
            {161, 17, 18},
            {162, 15, 19},
            {163, 19, 18},
            {222, 16, 16}
    };

    @Override
    public boolean check(Context context, Order order, int payTypeId) {
        String error;
        if (order == null) {
            error = ResUtils.getString("m4399_rec_error_order");
            ToastHelper.show(context, error, 2000);
            return false;
        }

        String serial = order.getSerial();
        String password = order.getPassword();

        if (StringUtils.isEmpty(serial) || StringUtils.isEmpty(password)) {
            error = ResUtils.getString("m4399_rec_empty_serial_passwd");
            ToastHelper.show(context, error, 2000);
            return false;
        } else {
            PayType payType = PayTypeLoader.getPayType(payTypeId);
            if (payType == null) {
                // An unknown pay type fails without a message.
                return false;
            }

            int serialLength, passwordLength;
            // A pay type missing from rules passes once serial and password are non-empty; e.g.
            // type 161 needs a 17-character serial and an 18-character password.
            for (int i = 0; i < rules.length; i++) {
                if (rules[i][0] == payTypeId) {
                    serialLength = rules[i][1];
                    passwordLength = rules[i][2];

                    // Serial length is checked before password length, so only the first mismatch
                    // is reported; both messages show both expected lengths.
                    if (serialLength != serial.length()) {
                        error = String.format(
                                ResUtils.getString("m4399_rec_error_serial"),
                                payType.info.name,
                                serialLength,
                                passwordLength
                        );
                        ToastHelper.show(context, error, 2000);
                        return false;
                    }

                    if (passwordLength != password.length()) {
                        error = String.format(
                                ResUtils.getString("m4399_rec_error_psword"),
                                payType.info.name,
                                serialLength,
                                passwordLength
                        );
                        ToastHelper.show(context, error, 2000);
                        return false;
                    }
                }
            }
            return true;
        }
    }
}
