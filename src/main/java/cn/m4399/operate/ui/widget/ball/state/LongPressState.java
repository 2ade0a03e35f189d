/*
 * Models the state entered from a long press on a shown or hidden ball: it shows the lock logo and
 * the locked ping. Unless an event moves it first, its 3 second timeout posts Timeout and it
 * becomes LockState. A further LongPress shows the unlock prompt and returns to ShowState. Touch
 * may show a prompt, and every other listed event keeps this state.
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
 * 拿到长按事件后进入的状态，3秒后进入lock状态
 */
public class LongPressState extends AssistState implements AssistBehavior {
    /**
     * 初始化，他默认拿的是lock图标
     */
    public LongPressState() {
        setStateName("m4399_ope_pop_logo_lock");
    }


    /**
     * 根据下一个状态切换浮点的图标和动画
     */
    @Override
    public void onTransition(final AssistView view, final AssistState next, DoneCallback done) {
        if (next instanceof LockState) {
            // The ball slides half past its edge and takes the lock icon only when that slide
            // ends.
            view.animate(createEnterAnimation(view.getPosition().getDirection(), view.getSize(), new EndCallback() {
                @Override
                public void onEnd() {
                    view.setIcon(next.getStateName());
                }
            }));
            // Lock's look and done are applied at once, before the slide finishes.
            next.applyVisual(view);
            done.onDone();

        } else if (next instanceof ShowState) {
            // Going back to Show needs no slide, because long press was entered without one. The
            // icon, fade and ping are set straight away.
            view.setIcon(next.getStateName());
            Animation alphaAnimation = createFadeAnimation();
            view.animate(alphaAnimation);
            next.applyVisual(view);

        }else {
            Logger.debug("assist not change");
        }
    }

    @Override
    public void attachTouchListener(final TouchHandler.TouchListener listener, final Handler handle) {
        // This runnable is not stored in timeoutTask, so nothing here keeps a handle to cancel it.
        handle.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onEvent(TouchHandler.BallEvent.Timeout);
                }
            }
        }, shortTimeout);

    }


    /**
     * 1.若没有事件，timeOut后进入LockState
     * 2.长按解锁后进入ShowState，其他事件保持当前状态
     *
     * @param action 发过来的事件
     * @return 状态对象
     */
    @Override
    public AssistState nextState(TouchHandler.BallEvent action) {
        switch (action) {
            case Timeout:
                return new LockState();
            case Touch:
                // The prompt shows only while the click store exists and canClickToday() is true,
                // and recordClickToday() then records it. When it shows, break leads to return
                // this. Otherwise the case falls through to Click and returns this, so Touch never
                // leaves the state.
                if (SdkCore.getInstance().getFloatBall().getBallRecord()!=null && SdkCore.getInstance().getFloatBall().getBallRecord().canClickToday()) {
                    ToastUtils.show(SdkCore.getInstance().getFloatBall().getActivity(), ResUtils.getString("m4399_ope_pop_lock_touch_prompt"));
                    SdkCore.getInstance().getFloatBall().getBallRecord().recordClickToday();
                    break;
                }
            case Click:
            case Drag:
            case Drop:
                return this;
            case LongPress:
                // Only a second long press unlocks, returning to Show after the unlock prompt.
                ToastUtils.show(SdkCore.getInstance().getFloatBall().getActivity(), ResUtils.getString("m4399_ope_pop_unlock_prompt"));
                return new ShowState();
        }

        // Reached after the Touch prompt's break, or for any event not listed in the switch.
        return this;
    }


    @Override
    public void applyVisual(final AssistView view) {
        // Runs right after the move into this state, in place of the shown ping.
        view.showLockedPing();
    }






}
