/*
 * The one method gives an implementer the listener to call and the Handler to run its callbacks
 * on.
 */
package cn.m4399.operate.ui.widget.ball;

import android.os.Handler;

/** A part of the ball that sends touch events (the touch handler, the timed states) to the listener. */
public interface AssistBehavior {
    void attachTouchListener(TouchHandler.TouchListener listener, Handler handler);
}
