package cn.m4399.operate.ui.widget.ball;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.common.Pinger;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.ui.widget.RotateTextView;
import cn.m4399.operate.ui.widget.ball.state.HideState;
import cn.m4399.operate.ui.widget.ball.state.LockState;
import cn.m4399.recharge.utils.common.NetworkUtils;
import cn.m4399.recharge.utils.common.ResUtils;
import cn.m4399.recharge.utils.common.Logger;

/**
 * Description 悬浮球挂件
 */
public class AssistView extends RelativeLayout {
    public interface MeasureListener {
        void onFinish();
    }

    public interface PingReceiver {
        void onPing(int ping);
    }
    /**
     * Static, so every instance shares it. A ping loop runs only while this field holds its own
     * task; release() nulls it, and a later attach() replaces it, to end the loop at its next
     * check.
     */
    private static Runnable pingTask;

    /**
     * Called once by onMeasure(), when the logo first reports a non-zero width.
     */
    private MeasureListener finishListener;

    /**
     * Receives every touch and intercept event and each long press. It is null until attach(), so
     * touch events must not arrive before attach() runs.
     */
    private TouchHandler touchHandler;
    /**
     * The animation last passed to animate(). updatePing() replays it when switching between logo
     * and badge.
     */
    private Animation mAnimation;
    private ImageView logoView;
    private ImageView dotView;
    private RotateTextView pingText;
    private RelativeLayout pingLayout;

    private WindowManager windowManager;
    private ImageView lockView;
    private BallPositioner position;
    /**
     * Logo width in pixels, 0 until measured. updatePosition() halves it for clamping, so before
     * measurement the ball centre is clamped to the bare screen bounds.
     */
    private int size;
    /**
     * True only between moveTo() and the end of the updatePosition() call it makes, so only edge
     * snaps are saved through saveState().
     */
    private boolean positionPending = false;
    private PingReceiver pingReceiver;
    /**
     * Last icon name applied. It starts empty so the first setIcon() is never blocked.
     */
    private String iconName = "";

    /**
     * Forwards long presses on the logo or badge to the touch handler. Returning true consumes the
     * event so no click follows.
     */
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View arg0) {
            touchHandler.checkLongPress();
            return true;
        }
    };

    public AssistView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Written by the ping thread and read on the main thread. It is -1 until the first ping, and
     * any value of 0 or less is treated by updatePing() as having no reading.
     */
    private int pingValue = -1;
    /**
     * Time of the first failed reading in the current run of failures, and 0 after a positive
     * reading.
     */
    private long pingStartTime = 0;
    /**
     * Last positive ping, or -1 if none has ever arrived.
     */
    private int lastPing = -1;
    /**
     * Bound to the main looper so updatePing() changes views on the UI thread, although message
     * 1001 comes from the ping thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1001) {
                updatePing();
            }

            super.handleMessage(msg);
        }
    };

    /**
     * A positive value is remembered, resets the failure timer, swaps the logo for the badge if
     * the logo is showing, recolours the badge and reapplies the current ball state's visuals.
     * After a failure, the last value keeps being shown for up to 3 whole seconds. Elapsed time
     * uses integer division, so 2999 ms still counts as 2. After that the badge gives way to the
     * logo.
     */
    private void updatePing() {
        if (pingValue <= 0) {
            if (pingStartTime == 0) {
                pingStartTime = System.currentTimeMillis();
            }
            long current = System.currentTimeMillis();
            // 没有可用的ping值时显示logo图标
            if (lastPing == -1) {
                pingLayout.clearAnimation();
                pingLayout.setVisibility(GONE);
                logoView.setVisibility(VISIBLE);
            } else if ((current - pingStartTime) / 1000 >= 3 && pingLayout.getVisibility() == VISIBLE) {
                Logger.info("AssistView 超过3s，mPrePingValue=" + lastPing + "===mPingRe.getVisibility()=" + pingLayout.getVisibility());
                pingLayout.clearAnimation();
                pingLayout.setVisibility(GONE);
                animate(mAnimation);
                logoView.setVisibility(VISIBLE);
            } else if ((current - pingStartTime) / 1000 < 3) {
                // 在3s内直接使用上次ping值
                pingValue = lastPing;
                return;
            }
        } else {
            lastPing = pingValue;
            pingStartTime = 0;
            logoView.clearAnimation();
            if (logoView.getVisibility() == VISIBLE) {
                animate(mAnimation);
                logoView.setVisibility(GONE);
                pingLayout.setVisibility(VISIBLE);
            }
            updatePingColor();
            // Reapplies the ball state's visuals so badge styling such as rotation or the lock
            // icon survives the switch.
            if (SdkCore.getInstance().getFloatBall().getState() != null) {
                SdkCore.getInstance().getFloatBall().getState().applyVisual(this);
            }
        }
        if (pingReceiver != null) {
            pingReceiver.onPing(pingValue);
        }
    }

    /**
     * Compares the value against two thresholds from game info. With thresholds of 100 and 200, a
     * value of 80 is green, 150 is orange and 250 is red.
     */
    private void updatePingColor() {
        if (pingValue < SdkCore.getInstance().getGameInfo().getPingNumOne()) {
            pingText.setBackgroundResource(ResUtils.getDrawableId("m4399_ope_ping_green"));
        } else if (pingValue < SdkCore.getInstance().getGameInfo().getPingNumTwo()) {
            pingText.setBackgroundResource(ResUtils.getDrawableId("m4399_ope_ping_orange"));
        } else {
            pingText.setBackgroundResource(ResUtils.getDrawableId("m4399_ope_ping_red"));
        }
    }

    /**
     * Must be called after inflation, since it looks up child views. It also must be called before
     * any touch reaches the view, because touch handling goes through touchHandler. The ball
     * window is placed at the positioner's stored x and y.
     */
    public void attach(Activity activity,
                       TouchHandler touchHandler,
                       BallPositioner position,
                       MeasureListener finishListener) {
        this.touchHandler = touchHandler;
        this.position = position;

        logoView = (ImageView) findViewById(ResUtils.getId("pop_window_logo"));
        dotView = (ImageView) findViewById(ResUtils.getId("pop_dot"));
        pingText = (RotateTextView) findViewById(ResUtils.getId("ping_num_tv"));
        pingLayout = (RelativeLayout) findViewById(ResUtils.getId("ping_re"));

        // 界面添加
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = this.position.createWindowParams(activity.getWindow().getDecorView().getWindowToken());
        params.x = this.position.getX();
        params.y = this.position.getY();
        windowManager.addView(this, params);

        this.finishListener = finishListener;

        logoView.setOnLongClickListener(longClickListener);
        pingLayout.setOnLongClickListener(longClickListener);

        // 如果需要展示ping值 则开启更新线程
        if (SdkCore.getInstance().getGameInfo().hasPingAddress()) {
            // Each new task replaces the static field, so any loop started earlier fails its
            // identity check and stops.
            pingTask = new Runnable() {
                @Override
                public void run() {
                    while (this == pingTask) {
                        // 获取ping值
                        pingValue = Pinger.ping(getContext(), SdkCore.getInstance().getGameInfo().getPingAddress());
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Sent even when the ping fails, so updatePing() runs about once per ping
                        // plus one second.
                        mHandler.sendEmptyMessage(1001);
                    }
                }
            };
            new Thread(pingTask).start();
        }
    }

    /**
     * Plays the animation on the badge when a positive ping exists, otherwise on the logo, and
     * hides the other. The dot also animates unless it is gone or the animation is an
     * AlphaAnimation.
     */
    public void animate(Animation animation) {
        mAnimation = animation;

        // 根据是ping值 还是正常的logo图标来展示动画效果
        if (pingValue > 0) {
            logoView.setVisibility(GONE);
            pingLayout.setVisibility(VISIBLE);
            pingLayout.startAnimation(animation);
        } else {
            pingLayout.setVisibility(GONE);
            logoView.setVisibility(VISIBLE);
            logoView.startAnimation(animation);
        }
        if (!(animation instanceof AlphaAnimation) && dotView.getVisibility() != GONE)
            dotView.startAnimation(animation);
    }

    /**
     * @param icResName 图标资源名
     */
    public void setIcon(String icResName) {
        Logger.debug("icResName=" + icResName);

        // 从LOCK状态图标直接切换到HIDE状态图标时拦截
        if (iconName.equals(new LockState().getStateName()) && icResName.equals(new HideState().getStateName())) {
            Logger.debug("this bug comes:mPreIconName=" + iconName + ",icResName=" + icResName);
            return;
        }

        logoView.setImageResource(ResUtils.getDrawableId(icResName));
        iconName = icResName;
    }

    /**
     * The positioner picks an edge. Left pins x to 0, right pins x to the screen width, bottom
     * pins y to the screen height, and any other result pins y to 0. The other coordinate is kept,
     * and updatePosition() then pulls the ball back inside.
     */
    public void moveTo(int currX, int currY) {
        OperateCenterConfig.PopWinPosition direction = position.calcPosition(currX, currY);
        if (direction == OperateCenterConfig.PopWinPosition.POS_LEFT) {
            currX = 0;
        } else if (direction == OperateCenterConfig.PopWinPosition.POS_RIGHT) {
            currX = position.getScreenWidth();
        } else if (direction == OperateCenterConfig.PopWinPosition.POS_BOTTOM) {
            currY = position.getScreenHeight();
        } else {
            currY = 0;
        }
        positionPending = true;
        updatePosition(currX, currY);
    }

    /**
     * The coordinates are the ball centre. They are clamped to the range halfSize to dimension
     * minus halfSize, then turned into the window's top-left by subtracting halfSize. For example,
     * with width 1080 and size 100, x = 1080 clamps to 1030 and becomes 980.
     */
    public void updatePosition(int currentX, int currentY) {
        int screenWidth = this.position.getScreenWidth();
        int screenHeight = this.position.getScreenHeight();
        Logger.debug("updatePos：screenWidth=" + screenWidth + ",screeHeight=" + screenHeight);
        int halfSize = this.size >> 1;
        int bottomLimit = screenHeight - halfSize;
        if (currentY > bottomLimit) {
            currentY = bottomLimit;
        } else if (currentY < halfSize) {
            currentY = halfSize;
        }

        Logger.debug("updatePos：currX=" + currentX + ",currY=" + currentY);
        int rightLimit = screenWidth - halfSize;
        if (currentX > rightLimit) {
            currentX = rightLimit;
        } else if (currentX < halfSize) {
            currentX = halfSize;
        }
        int x = Math.max(0, currentX - halfSize);
        int y = currentY - halfSize;
        // 横屏且有导航栏时，x不超过屏幕宽度减去导航栏高度
        if ((OperateCenter.getInstance().getConfig().getOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
                OperateCenter.getInstance().getConfig().getOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                && NetworkUtils.hasNavigationBar(getContext())) {
            // In landscape with a navigation bar, x is also capped at the screen width minus the
            // bar height. For example, with width 1920 and a 120 px bar, the cap is 1800.
            x = Math.max(0, Math.min((currentX - halfSize), (screenWidth - NetworkUtils.getNavigationBarHeight(getContext()))));
            Logger.debug("special device updatePos：x=" + x + ",y=" + y);
        }

        boolean layoutChanged = false;

        WindowManager.LayoutParams currentLayout = (WindowManager.LayoutParams) getLayoutParams();
        if (currentLayout.x != x) {
            currentLayout.x = x;
            layoutChanged = true;
        }

        if (currentLayout.y != y) {
            currentLayout.y = y;
            layoutChanged = true;
        }

        // Forces windowAnimations to -1 and counts that as a change.
        if (-1 != currentLayout.windowAnimations) {
            currentLayout.windowAnimations = -1;
            layoutChanged = true;
        }

        // The positioner decides the window flags for the current placement. Only a differing
        // result triggers a layout update.
        int newFlags = position.applyWindowFlags(currentLayout.flags);
        if (newFlags != currentLayout.flags) {
            currentLayout.flags = newFlags;
            layoutChanged = true;
        }

        // Skips the window manager call when position, animations and flags are all unchanged.
        if (layoutChanged) windowManager.updateViewLayout(this, currentLayout);

        // The positioner is updated even when the window did not move, so it always holds the last
        // clamped top-left.
        this.position.setX(x);
        this.position.setY(y);
        if (positionPending) {
            this.position.saveState();
            positionPending = false;
        }
    }

    public boolean isPingShown() {
        // A reading of 0 still counts as shown here, although updatePing() treats 0 as a failure.
        return SdkCore.getInstance().getGameInfo().hasPingAddress() && pingValue > -1;
    }

    /**
     * Upright badge showing the value with "ms" on a second line and a fully opaque background.
     * Any lock icon is removed.
     */
    public void showPingMs() {
        if (!isPingShown()) return;

        if (lockView != null) {
            pingLayout.removeView(lockView);
            lockView = null;
        }
        pingText.setDegrees(0);
        pingText.setPadding(0, 0, 0, 0);
        pingText.setText(pingValue + "\nms");
        if (null != pingText.getBackground())
            pingText.getBackground().setAlpha(255);
    }

    /**
     * Turns the number toward the edge the ball sits on: 90 degrees on the left and 270 on the
     * right, each with bottom padding. Top and bottom edges get padding only. The background is
     * dimmed to alpha 180 of 255.
     */
    public void rotatePingText() {
        if (!isPingShown()) return;

        if (lockView != null) {
            pingLayout.removeView(lockView);
            lockView = null;
        }

        pingText.setText("" + pingValue);
        pingText.setDegrees(0);
        if (position.getDirection() == OperateCenterConfig.PopWinPosition.POS_LEFT) {
            pingText.setDegrees(90);
            pingText.setPadding(0, 0, 0, ResUtils.dipToPx(18));
        } else if (position.getDirection() == OperateCenterConfig.PopWinPosition.POS_RIGHT) {
            pingText.setDegrees(270);
            pingText.setPadding(0, 0, 0, ResUtils.dipToPx(18));
        } else if (position.getDirection() == OperateCenterConfig.PopWinPosition.POS_TOP) {
            pingText.setPadding(0, ResUtils.dipToPx(12), 0, 0);
        } else if (position.getDirection() == OperateCenterConfig.PopWinPosition.POS_BOTTOM) {
            pingText.setPadding(0, 0, 0, ResUtils.dipToPx(18));
        }
        if (null != pingText.getBackground())
            pingText.getBackground().setAlpha(180);
    }

    /**
     * Adds or re-lays an 8 dp lock icon centred 20 dp from the top, with the number pushed down 8
     * dp below it.
     */
    public void showLockedPing() {
        if (!isPingShown()) return;

        LayoutParams params = new LayoutParams(ResUtils.dipToPx(8), ResUtils.dipToPx(8));
        params.addRule(CENTER_HORIZONTAL, TRUE);
        params.setMargins(0, ResUtils.dipToPx(20), 0, 0);
        if (lockView != null) {
            lockView.setLayoutParams(params);
        } else {
            lockView = new ImageView(getContext());
            lockView.setLayoutParams(params);
            lockView.setImageResource(ResUtils.getDrawableId("m4399_ope_ping_lock"));
            pingLayout.addView(lockView);
        }
        pingText.setText("" + pingValue);
        pingText.setDegrees(0);
        pingText.setPadding(0, ResUtils.dipToPx(8), 0, 0);
        if (null != pingText.getBackground())
            pingText.getBackground().setAlpha(180);
    }

    /**
     * Shows only the lock icon, with the number cleared. The icon's offset depends on the edge: 33
     * dp down at the top, 33 dp in from the left on the left edge, 20 dp in on the right edge, and
     * 20 dp down otherwise.
     */
    public void showLockIcon() {
        if (!isPingShown()) return;

        pingText.setText("");

        LayoutParams params = new LayoutParams(ResUtils.dipToPx(8), ResUtils.dipToPx(8));
        if (lockView == null) {
            lockView = new ImageView(getContext());
            lockView.setLayoutParams(params);
            lockView.setImageResource(ResUtils.getDrawableId("m4399_ope_ping_lock"));
            pingLayout.addView(lockView);
        }

        if (position.getDirection() == OperateCenterConfig.PopWinPosition.POS_TOP) {
            params.addRule(CENTER_HORIZONTAL, TRUE);
            params.setMargins(0, ResUtils.dipToPx(33), 0, 0);
        } else if (position.getDirection() == OperateCenterConfig.PopWinPosition.POS_LEFT) {
            params.addRule(CENTER_VERTICAL, TRUE);
            params.setMargins(ResUtils.dipToPx(33), 0, 0, 0);
        } else if (position.getDirection() == OperateCenterConfig.PopWinPosition.POS_RIGHT) {
            params.addRule(CENTER_VERTICAL, TRUE);
            params.setMargins(ResUtils.dipToPx(20), 0, 0, 0);
        } else {
            params.addRule(CENTER_HORIZONTAL, TRUE);
            params.setMargins(0, ResUtils.dipToPx(20), 0, 0);
        }

        lockView.setLayoutParams(params);

        if (null != pingText.getBackground())
            pingText.getBackground().setAlpha(180);
    }

    /**
     * Acts only when visibility actually changes, clearing any running animation on the dot first.
     */
    public void showDot() {
        if (dotView.getVisibility() != VISIBLE) {
            dotView.clearAnimation();
            dotView.setVisibility(VISIBLE);
        }
    }

    public void hideDot() {
        if (dotView.getVisibility() != GONE) {
            dotView.clearAnimation();
            dotView.setVisibility(GONE);
        }
    }

    public void clearAnimations() {
        logoView.clearAnimation();
        dotView.clearAnimation();
        pingLayout.clearAnimation();
    }

    public BallPositioner getPosition() {
        return position;
    }

    public int getSize() {
        return size;
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

    /**
     * Removes pending 1001 messages and nulls the shared task. The worker loop ends at its next
     * identity check, after finishing its current ping and sleep.
     */
    public void release() {
        mHandler.removeCallbacks(pingTask);
        mHandler.removeMessages(1001);
        mHandler.removeCallbacksAndMessages(null);
        pingTask = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return touchHandler.onInterceptTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Retried on every measure pass until the logo reports a width. The listener therefore
        // fires only once, and never if the width stays 0.
        if (0 == size) {
            size = logoView.getWidth();
            if (size > 0)
                finishListener.onFinish();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchHandler.onTouchEvent(event);
    }

    public void setPingReceiver(PingReceiver pingReceiver) {
        this.pingReceiver = pingReceiver;
    }

    /**
     * Replaces the positioner used by updatePosition(), moveTo() and the badge layout methods.
     */
    public void setPosition(BallPositioner position) {
        this.position = position;
    }
}
