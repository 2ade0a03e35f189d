package cn.m4399.operate.ui.widget.ball.state;

import cn.m4399.operate.common.ToastUtils;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.ui.widget.ball.AssistView;
import cn.m4399.operate.ui.widget.ball.TouchHandler;
import cn.m4399.recharge.utils.common.ResUtils;

/** {@link TouchHandler.BallEvent} */
public class LockState extends AssistState {
    public LockState() {
        setStateName("m4399_ope_pop_logo_lock");
    }

    @Override
    public void onTransition(final AssistView view, final AssistState next,
                             DoneCallback done) {
        // Only the move to Show is handled. Lock has no attachTouchListener timeout, so it leaves
        // only on an event.
        if (next instanceof ShowState) {
            view.setIcon(next.getStateName());
            next.applyVisual(view);
            // The icon and visual change first. Then the ball slides out of the edge, and after
            // that it fades.
            view.animate(createExitAnimation(view.getPosition().getDirection(),view.getSize(), new EndCallback() {
                        @Override
                        public void onEnd() {
                            view.animate(next.createFadeAnimation());
                        }
                    }
            ));
            done.onDone();
        }
    }

    @Override
    public AssistState nextState(TouchHandler.BallEvent action) {
        switch (action) {
            // A long press is the only way out of Lock.
            case LongPress:
                ToastUtils.show(SdkCore.getInstance().getFloatBall().getActivity(), ResUtils.getString("m4399_ope_pop_unlock_prompt"));
                return new ShowState();
            case Touch:
                // The prompt shows only while the click store exists and canClickToday() is true.
                // recordClickToday() then records that it was shown. A touch always keeps the ball
                // locked.
                if (SdkCore.getInstance().getFloatBall().getBallRecord()!=null && SdkCore.getInstance().getFloatBall().getBallRecord().canClickToday()) {
                    ToastUtils.show(SdkCore.getInstance().getFloatBall().getActivity(), ResUtils.getString("m4399_ope_pop_lock_touch_prompt"));
                    SdkCore.getInstance().getFloatBall().getBallRecord().recordClickToday();
                }
                break;
            default:
                break;
        }
        return this;
    }

    @Override
    public void applyVisual(AssistView floatBall) {
        floatBall.showLockIcon();
    }
}
