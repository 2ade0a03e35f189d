/*
 * Models the ball while it is dragged. Each Drag makes a fresh DragState with the configured logo,
 * Drop returns to ShowState, and every other event keeps this instance.
 */
package cn.m4399.operate.ui.widget.ball.state;

import cn.m4399.operate.ui.widget.ball.AssistView;
import cn.m4399.operate.ui.widget.ball.TouchHandler;

/**
 * 拖拽的状态。
 *
 * {@link TouchHandler.BallEvent}
 */
public class DragState extends AssistState {
    public DragState() {
        setStateName(logoNames[logoStyle]);
    }

    @Override
    public void onTransition(AssistView view, final AssistState next, DoneCallback done) {
        // Dropping back to Show only fades the ball. The icon is already the configured logo.
        if (next instanceof ShowState) {
            view.animate(createFadeAnimation());
        } else if (next instanceof DragState) {
            // A Drag while dragging only resets the icon to the configured logo.
            view.setIcon(getStateName());
        }
    }

    @Override
    public AssistState nextState(TouchHandler.BallEvent action) {
        switch (action) {
            case Drag:
                return new DragState();
            case LongPress:
            case Touch:
            case Click:
            case Timeout:
                break;
            case Drop:
                return new ShowState();
            default:
                break;
        }
        // Returning this tells the caller that nothing changed.
        return this;
    }

    @Override
    public void applyVisual(AssistView floatBall) {
    }
}
