/*
 * Button that requests an SMS verification code and then counts down before it allows another
 * request. sendCode disables the button and asks the loader to send the SMS. On success, a Timer
 * posts a message every second to a main-thread Handler, which shows the remaining seconds; at
 * zero it cancels the timer, re-enables the button and calls the listener. On failure the button
 * is re-enabled at once, the error is shown and the listener is called.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.Button;

import java.util.Timer;
import java.util.TimerTask;

import cn.m4399.operate.common.ToastUtils;
import cn.m4399.operate.control.accountcenter.PicCodeLoader;
import cn.m4399.recharge.utils.common.ResUtils;

/**
 * 发送短信验证码的按钮,自动显示倒计时
 */
public class SendSmsButton extends Button {
    private Context mContext;
    private Timer mTimer;
    private TimerTask mTask;

    private final int totalSeconds = 60;
    private int remainingSeconds = 60;
    private TimerFinishListener listener;

    public SendSmsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * 发送短信验证码
     */
    public void sendCode(PicCodeLoader loader, String phone, String picCode, TimerFinishListener listener) {
        // 禁用点击
        setEnabled(false);
        this.listener = listener;
        loader.requestSms(phone, picCode, new PicCodeLoader.SmsCallback() {
            @Override
            public void onResult(boolean successOrFail, String msgIfFail) {
                // The callback returns without touching the UI when no context is held.
                if (mContext == null) {
                    return;
                }
                if (successOrFail) {
                    // A new Timer and task are made for each successful request, and the reset to
                    // totalSeconds lets a later request restart the count from 60.
                    mTimer = new Timer();
                    mTask = new TimerTask() {
                        @Override
                        public void run() {
                            Message message = new Message();
                            message.what = 1;
                            handler.sendMessage(message);
                        }
                    };
                    // 设置倒计时 1 分钟
                    remainingSeconds = totalSeconds;
                    // The first tick fires at once. Ticks at 0 to 59 s show 60 down to 1 and leave
                    // remainingSeconds at 0, so the tick at 60 s unlocks the button.
                    mTimer.schedule(mTask, 0, 1 * 1000);
                } else {
                    cancelTimer();
                    setEnabled(true);
                    ToastUtils.show(mContext, msgIfFail);
                    SendSmsButton.this.listener.onFinish();
                }
            }
        });
    }

    /**
     * The TimerTask runs on the timer's background thread and only posts messages, so this handler
     * on the main looper makes every view change.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (remainingSeconds > 0) {
                    SendSmsButton.this.setEnabled(false);
                    SendSmsButton.this.setText(String.format("重新获取(%s)", remainingSeconds));
                    SendSmsButton.this.setTextColor(mContext.getResources().getColor(ResUtils.getColorId("m4399_ope_bind_hint")));
                    remainingSeconds--;
                } else {
                    cancelTimer();
                    SendSmsButton.this.listener.onFinish();
                    SendSmsButton.this.setEnabled(true);
                    SendSmsButton.this.setText("发送短信");
                    SendSmsButton.this.setTextColor(mContext.getResources().getColor(ResUtils.getColorId("m4399_ope_bind_label_gray")));
                }
            }
        }
    };

    /**
     * 取消定时器
     */
    public void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTask != null) {
            mTask.cancel();
            mTimer = null;
        }
    }

    public interface TimerFinishListener {
        void onFinish();
    }
}
