/*
 * Models the ball after the show timeout has moved it half past its edge, showing the hide logo.
 * If no event arrives within 60 seconds, its posted Timeout moves it to LockState. Touch brings it
 * back to ShowState, Drag to DragState and LongPress to LongPressState.
 */
package cn.m4399.operate.ui.widget.ball.state;

import android.os.Handler;
import android.view.animation.Animation;

import cn.m4399.operate.ui.widget.ball.AssistBehavior;
import cn.m4399.operate.ui.widget.ball.AssistView;
import cn.m4399.operate.ui.widget.ball.TouchHandler;

/** {@link TouchHandler.BallEvent} */
public class HideState extends AssistState implements AssistBehavior {
    public HideState() {
        setStateName("m4399_ope_pop_logo_hide");
    }

    @Override
    public void onTransition(final AssistView view, final AssistState next, DoneCallback done) {
        // Going to Lock swaps the icon and the lock look at once, with no animation.
        if (next instanceof LockState) {
            view.setIcon(next.getStateName());
            next.applyVisual(view);
        } else if (next instanceof ShowState) {
            view.setIcon(next.getStateName());
            // Going to Show slides the ball back from its half offset. Only when that slide ends
            // do the fade begin and Show's ping display get applied.
            Animation hideAnimation = createExitAnimation(view.getPosition().getDirection(), view.getSize(), new EndCallback() {
                @Override
                public void onEnd() {
                    view.animate(createFadeAnimation());
                    next.applyVisual(view);
                }
            });
            view.animate(hideAnimation);
            // done is signalled right away, before the 150 ms exit slide finishes.
            done.onDone();
        }
    }

    @Override
    public void attachTouchListener(final TouchHandler.TouchListener listener, Handler handle) {
        // Kept in timeoutTask so the pending post can be identified and removed later.
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onEvent(TouchHandler.BallEvent.Timeout);
                }
            }
        };
        handle.postDelayed(timeoutTask, longTimeout);
    }

    @Override
    public AssistState nextState(TouchHandler.BallEvent action) {
        switch (action) {
            case Drag:
                return new DragState();
            case Touch:
                return new ShowState();
            case LongPress:
                return new LongPressState();
            case Timeout:
                return new LockState();
            default:
                break;
        }
        return this;
    }

    @Override
    public void applyVisual(AssistView floatBall) {
        // Runs as the last step of ShowState's move into this state, after the enter slide ends.
        floatBall.rotatePingText();
    }
}
