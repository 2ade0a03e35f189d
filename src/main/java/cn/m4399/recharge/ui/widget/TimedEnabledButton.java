/*
 * A button that turns itself back on about three seconds after setEnabled(false). It does this by
 * posting a delayed message whose handler calls setEnabled(true). disable and setEnabledDirectly
 * go straight to the base class and skip this timer, so the button stays in the state they set.
 */
package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * 有间隔时间的 Button，调用 setEnabled(false) 之后，大约 3s 才会恢复 Enable
 */
public class TimedEnabledButton extends Button {
    /**
     * Created with the button, so it runs on the creating thread's Looper; message 0 is the only
     * one acted on.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(
                Message msg) {
            if (msg.what == 0) {
                setEnabled(true);
            }
            return false;
        }
    });

    public TimedEnabledButton(
            Context context) {
        super(context);
    }

    public TimedEnabledButton(
            Context context,
            AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnabledDirectly(
            boolean enabled) {
        super.setEnabled(enabled);
    }

    public void disable() {
        super.setEnabled(false);
    }

    @Override
    public void setEnabled(
            boolean enabled) {
        super.setEnabled(enabled);
        if (enabled == false) {
            mHandler.sendEmptyMessageDelayed(0, 3000);
        }
    }

}
