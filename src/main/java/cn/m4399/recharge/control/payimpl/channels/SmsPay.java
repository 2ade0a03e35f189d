package cn.m4399.recharge.control.payimpl.channels;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;

import cn.m4399.recharge.control.payimpl.PayBase;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.Logger;

import org.json.JSONObject;

/**
 * Sends the pay SMS through the system sms interface, and receives the sent result by broadcast.
 */
public class SmsPay extends ChannelPay {
    private BroadcastReceiver sentReceiver;
    private PendingIntent sentIntent;
    private FtnnProgressDialog progressDialog;

    /**
     * retryCount counts the one-second checks. finished stops further checks once a send result
     * arrives.
     */
    private int retryCount = 0;
    private boolean finished = false;

    public SmsPay(FragmentActivity activity, int pid) {
        super(activity, pid);
    }

    public static class SmsFactory implements PayFactory {
        @Override
        public PayBase create(FragmentActivity activity, int pid) {
            return new SmsPay(activity, pid);
        }
    }

    /**
     * what 1 carries the send result in arg1, and what 3 is a check tick. Neither message is
     * marked as consumed.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // send result
                    finishWithCode(msg.arg1);
                    break;

                case 3:
                    // an timer for check result
                    if (retryCount < 10) {
                        if (!finished) {
                            retryCount += 1;
                            mHandler.sendEmptyMessageDelayed(3, 1 * 1000);
                        }
                    } else if (!finished) {
                        finished = true;
                        // send timeout.
                        finishWithCode(5);
                    }
                    break;

                default:
                    break;
            }

            return false;
        }
    });

    /**
     * Drops the receiver, the dialog and any pending ticks before reporting. Code 4 means sent, 5
     * is the timeout text, and any other code is a send error.
     */
    private void finishWithCode(int code) {
        unregisterSentReceiver();
        // progressDialog is set in onOrderReceived before any tick or broadcast can reach this
        // point.
        progressDialog.dismiss();
        mHandler.removeMessages(3);
        if (code == 4) {
            onSmsSent();
        } else {
            String desc = getString(code == 5 ?
                    "m4399_rec_result_send_sms_timeout" :
                    "m4399_rec_sms_send_error");
            // raise error
            onPayResult(new PayResult(payType, code, desc, orderId, null));
        }
    }

    protected void onSmsSent() {
        showSmsTimer();
    }

    protected void registerSentReceiver() {
        Intent sendIntent = new Intent("SENT_SMS_ACTION");
        sentIntent = PendingIntent.getBroadcast(activity, 0, sendIntent, 0);

        sentReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 is Activity.RESULT_OK, reported as code 4. Any system error is reported as send
                // error 6, as its own code may be 4 or 5 (no service, limit exceeded).
                int code = getResultCode() != -1 ? 6 : 4;

                // Stops a queued tick from rescheduling. The result itself is handled later on the
                // handler.
                finished = true;
                Message msg = mHandler.obtainMessage(1, code, 0);
                msg.sendToTarget();
            }
        };

        IntentFilter filter = new IntentFilter("SENT_SMS_ACTION");

        activity.registerReceiver(sentReceiver, filter);
    }

    protected void unregisterSentReceiver() {
        // Skips the call when registerSentReceiver never ran or the receiver is already dropped.
        if (null != sentReceiver) {
            activity.unregisterReceiver(sentReceiver);
            sentReceiver = null;
        }
    }

    @Override
    protected void onOrderReceived(JSONObject data) {
        registerSentReceiver();

        SmsManager sm = SmsManager.getDefault();
        progressDialog = FtnnProgressDialog.showWithMessage(activity,
                getString("m4399_rec_on_recharging"));
        try {
            // The checks start before sending, so a send that never reports still ends in a
            // timeout.
            mHandler.sendEmptyMessageDelayed(3, 1 * 1000);
            sm.sendTextMessage(data.optString("phone_num"), null, data.optString("order_msg"),
                    sentIntent, null);
        } catch (Exception e) {
            // Code 6 reports a send error when the system throws on sending.
            finishWithCode(6);
            Logger.error("An error occured when send sms, maybe system intercept it: " +
                    e.getMessage());
        }
    }
}
