/*
 * Carries a payment's outcome between components as a Parcelable: pay type, code, message, order
 * id and hint. Codes map to string resource names in TEXTS, and getMessage falls back to that text
 * when no message was given.
 */
package cn.m4399.recharge.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import cn.m4399.recharge.utils.common.ResUtils;

/**
 * The outcome of one payment. 9000 is paid; 9001 (and 8000) are being confirmed; 9002 waits for
 * the status page; every other code is a failure, 6001 a cancel.
 */
public class PayResult implements Parcelable {
    /**
     * The shared constants carry no pay type (-1) and an empty order id, so their messages come
     * from their codes.
     */
    public static final PayResult CANCELLED = new PayResult(-1, 6001, null, "", null);
    public static final PayResult FAILED = new PayResult(-1, 4002, null, "", null);

    private static final SparseArray<String> TEXTS = new SparseArray<String>();

    static {
        TEXTS.put(9000, "m4399_rec_result_success");
        TEXTS.put(9001, "m4399_rec_result_inquriying_result");
        TEXTS.put(8000, "m4399_rec_result_inquriying_result");
        TEXTS.put(9002, "m4399_rec_result_inquriying_result");
        TEXTS.put(6001, "m4399_rec_result_user_canclled");
        TEXTS.put(4002, "m4399_rec_result_order_error");
        TEXTS.put(3002, "m4399_rec_result_no_network");
        TEXTS.put(3008, "m4399_rec_result_access_rec_config_error");
        TEXTS.put(7002, "m4399_rec_youbi_not_sufficient");
    }

    private final int payType;
    private final int code;
    private final String message;
    private final String orderId;
    private final String hint;

    public PayResult(int payType, int code, String message, String orderId, String hint) {
        this.payType = payType;
        this.code = code;
        this.message = message;
        this.orderId = orderId;
        this.hint = hint;
    }

    public static String describe(int code) {
        // A code not in the table, such as 4003, falls back to the generic online-pay failure
        // text.
        return ResUtils.getString(TEXTS.get(code, "m4399_rec_result_failed_pay_online"));
    }

    public int getCode() {
        return code;
    }

    /** The message given, or the standard text of the code. */
    public String getMessage() {
        return message != null ? message : describe(code);
    }

    public String getHint() {
        return hint;
    }

    public String getOrderId() {
        return orderId;
    }

    /** The pay type that paid. */
    public int getId() {
        return payType;
    }

    public boolean isPaid() {
        return code == 9000;
    }

    public boolean isProcessing() {
        // 9002 is not counted here but under isPending, although all three codes show the same
        // text.
        return code == 9001 || code == 8000;
    }

    public boolean isPending() {
        return code == 9002;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(payType);
        out.writeInt(code);
        // The resolved text is written rather than the raw field, so a result read back carries
        // the code's text as its message instead of null.
        out.writeString(getMessage());
        out.writeString(orderId);
        out.writeString(hint);
    }

    public static final Creator<PayResult> CREATOR = new Creator<PayResult>() {
        @Override
        public PayResult createFromParcel(Parcel in) {
            // Reads the fields back in the order writeToParcel wrote them, so the two methods must
            // change together.
            return new PayResult(in.readInt(), in.readInt(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public PayResult[] newArray(int size) {
            return new PayResult[size];
        }
    };
}
