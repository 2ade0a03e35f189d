/*
 * Turns raw MotionEvents into BallEvents for one TouchListener. onInterceptTouchEvent records the
 * down point and reports Touch, flags a drag once movement passes 35 px, and on release reports
 * Drop or Click. onTouchEvent reports Drag with screen coordinates on each move, and Drop with
 * coordinates on release, when it also clears the drag flag. The handler argument is not kept.
 */
package cn.m4399.operate.ui.widget.ball;

import android.os.Handler;
import android.view.MotionEvent;

public class TouchHandler implements AssistBehavior {

    private TouchListener listener;
    // 手指按下的点为(downX, downY)
    private float downX, downY;
    // 判定为拖动的移动阈值
    private final int touchSlop = 35;
    // 是否移动了
    private boolean dragging;
    // 是否触发了长按事件
    private boolean longPressed;

    @Override
    public void attachTouchListener(TouchListener listener, Handler ignored) {
        this.listener = listener;
    }

    /**
     * The listener's answer decides whether the following release may still count as a Click.
     */
    protected void checkLongPress() {
        longPressed = listener.onEvent(BallEvent.LongPress);
    }

    // 返回是否拦截触摸事件：已拖动时拦截
    protected boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Touches outside the view are never intercepted.
        if (action == MotionEvent.ACTION_OUTSIDE) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;

                // A true answer here also suppresses the Click on release.
                longPressed = listener.onEvent(BallEvent.Touch);
                break;
            case MotionEvent.ACTION_MOVE:
                // Beyond 35 px on either axis from the down point, the gesture counts as a drag,
                // and dragging stays set until onTouchEvent sees ACTION_UP or ACTION_CANCEL.
                if (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop) {
                    dragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 移动超过阈值视为拖动，否则视为点击
                if (dragging) {
                    // This Drop carries whatever coordinates the Drop constant last held.
                    listener.onEvent(BallEvent.Drop);
                } else if (!longPressed) {
                    listener.onEvent(BallEvent.Click);
                }
                break;
        }
        // Once dragging is set, every following event is intercepted.
        return dragging;
    }

    protected boolean onTouchEvent(MotionEvent event) {
        int x;
        int y;
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Raw coordinates are relative to the screen, unlike the view-relative ones used
                // for the slop test.
                x = (int) event.getRawX();
                y = (int) event.getRawY();
                listener.onEvent(BallEvent.Drag.withPosition(x, y));
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                x = (int) event.getRawX();
                y = (int) event.getRawY();
                listener.onEvent(BallEvent.Drop.withPosition(x, y));
                return false;
        }
        return false;
    }

    // 小圆球触摸事件
    public enum BallEvent {
        // 点击事件
        Click,
        // 触摸事件
        Touch,

        // 拖动事件
        Drag,

        // 放手事件
        Drop,

        // 长按事件
        LongPress,
        // 超时事件
        Timeout;

        /**
         * Each enum constant is a single shared instance, so these coordinates persist until the
         * next withPosition call on that constant.
         */
        int x;
        int y;

        /**
         * Overwrites the shared constant's position and returns that same constant.
         */
        public BallEvent withPosition(int ex, int ey) {
            x = ex;
            y = ey;
            return this;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }
    }

    // 监听小圆球事件
    public interface TouchListener {
        boolean onEvent(BallEvent event);
    }
}
