/*
 * Models the fully shown ball with the configured logo and its ping in ms. Its 3 second timeout
 * posts Timeout, which moves it to HideState and slides the ball half past its edge. Drag goes to
 * DragState, and LongPress shows the lock-touch prompt and goes to LongPressState. Click and any
 * other event keep this instance.
 */
package cn.m4399.operate.ui.widget.ball.state;

import android.os.Handler;
import android.view.animation.Animation;

import cn.m4399.operate.common.ToastUtils;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.ui.widget.ball.AssistBehavior;
import cn.m4399.operate.ui.widget.ball.AssistView;
import cn.m4399.operate.ui.widget.ball.TouchHandler;
import cn.m4399.recharge.utils.common.ResUtils;
import cn.m4399.recharge.utils.common.Logger;

/**
 * 关于显示和隐藏浮点的状态封装处理类
 */
public class ShowState extends AssistState implements AssistBehavior {

    /**
     * 初始化状态，按配置的PopLogoStyle选取浮点的图标
     */
    public ShowState() {
        setStateName(logoNames[logoStyle]);
    }

    @Override
    public void onTransition(final AssistView view, final AssistState next, DoneCallback done) {
        if (next instanceof HideState) {
            // The 75 ms slide runs toward the edge. When it ends, the icon becomes the hide logo
            // and Hide's rotating ping text starts.
            Animation animation = createEnterAnimation(view.getPosition().getDirection(), view.getSize(), new EndCallback() {
                @Override
                public void onEnd() {
                    view.setIcon(next.getStateName());
                    next.applyVisual(view);
                }
            });
            Logger.debug("enter the thread is:" + Thread.currentThread().getName());
            view.animate(animation);
            // done is signalled before the slide ends.
            done.onDone();
        }else if (next instanceof LongPressState){
            // Clearing animations first stops a running fade or slide from acting on the ball once
            // it shows the lock icon.
            view.clearAnimations();
            view.setIcon(next.getStateName());
            next.applyVisual(view);
        }else{
            Logger.debug("assist not change");
        }
    }

    @Override
    public void attachTouchListener(final TouchHandler.TouchListener listener, final Handler handle) {
        // Kept in timeoutTask so the pending post can be found and removed.
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                Logger.debug("setEventReceiver the thread is:" + Thread.currentThread().getName());
                if (listener != null) {
                    listener.onEvent(TouchHandler.BallEvent.Timeout);
                    // After Timeout is delivered, any still-queued copy of this same runnable is
                    // removed from the handler.
                    handle.removeCallbacks(this);
                }
            }
        };
        handle.postDelayed(timeoutTask, shortTimeout);
    }



    /**
        超时进入隐藏状态，拖拽进入拖拽状态，长按提示后进入长按状态
     */
    @Override
    public AssistState nextState(TouchHandler.BallEvent action) {

        switch (action) {
            case Drag:
                return new DragState();
            case LongPress:
                // The prompt shown here is the lock-touch string, the same one Touch shows while
                // locked.
                ToastUtils.show(SdkCore.getInstance().getFloatBall().getActivity(), ResUtils.getString("m4399_ope_pop_lock_touch_prompt"));
                return new LongPressState();
            case Timeout:
                return new HideState();
            case Click:
            default:
                break;
        }
        // Click and unlisted events return this, so the caller sees no change.
        return this;
    }

    @Override
    public void applyVisual(AssistView floatBall) {
        // Called when the ball returns here from Hide or Lock, after the exit slide or right after
        // the icon swap.
        floatBall.showPingMs();
    }

}
