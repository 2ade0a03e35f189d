/*
 * Defines the base for the float ball's states. Each state maps a TouchHandler.BallEvent to the
 * state that follows through nextState, and plays the visual change toward that state in
 * onTransition. applyVisual sets the extra look a state adds once it is entered. Shared helpers
 * build three animations: a fade from full to 0.6 alpha, an enter slide of half the ball's size
 * toward its edge, and an exit slide back from that half offset. Subclasses that post a timeout
 * keep the runnable in timeoutTask.
 */
package cn.m4399.operate.ui.widget.ball.state;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.ui.widget.ball.AssistView;
import cn.m4399.operate.ui.widget.ball.TouchHandler;

/**
 * 浮点的状态，负责解析收到的Action，转换状态。
 *
 * {@link TouchHandler.BallEvent}
 */
public abstract class AssistState {
    /**
     * Sixty seconds in ms, used as the hidden ball's wait before it locks.
     */
    protected final long longTimeout = 60 * 1000;
    /**
     * Three seconds in ms, used as the shown and long-pressed timeouts and to size the fade.
     */
    protected final long shortTimeout = 3000;
    protected String stateName;
    protected int logoStyle;
    protected Runnable timeoutTask;
    public static String[] logoNames = {"m4399_ope_pop_logo_one_normal", "m4399_ope_pop_logo_two_normal",
            "m4399_ope_pop_logo_three_normal", "m4399_ope_pop_logo_four_normal"};

    public AssistState() {
        // Read from the config on every construction, so each new state object picks up the
        // current style. Subclasses index logoNames with it, so it must be 0 to 3.
        logoStyle = OperateCenter.getInstance().getConfig().getPopLogoStyle();
    }

    public void setStateName(String name) {
        stateName = name;
    }

    public String getStateName() {
        return stateName;
    }

    public abstract AssistState nextState(TouchHandler.BallEvent action);

    public abstract void onTransition(AssistView floatBall,
                                      final AssistState nextState,
                                      DoneCallback done);

    public abstract void applyVisual(AssistView floatBall);

    public Animation createFadeAnimation() {
        AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.6f);
        // The fade lasts shortTimeout plus 100, which is 3100 ms, ending 100 ms after a 3000 ms
        // timeout posted at the same moment.
        alpha.setDuration(shortTimeout + 100);
        alpha.setRepeatCount(0);
        alpha.reset();
        return alpha;
    }

    /**
     * 对浮点进了动画设置，配置声明周期
     *
     * @param position 浮点的位置
     * @param ballSize 浮点的大小
     * @return 返回动画的对象Animation
     */
    private Animation buildTranslation(OperateCenterConfig.PopWinPosition position, float ballSize) {
        TranslateAnimation tran;
        if (position == OperateCenterConfig.PopWinPosition.POS_BOTTOM) {
            // Bottom edge: the ball moves down by half its size, so a size of 80 gives 40 px.
            tran = new TranslateAnimation(0, 0, 0, ballSize / 2f);
        } else if (position == OperateCenterConfig.PopWinPosition.POS_RIGHT) {
            tran = new TranslateAnimation(0, ballSize / 2f, 0, 0);
        } else if (position == OperateCenterConfig.PopWinPosition.POS_TOP) {
            tran = new TranslateAnimation(0, 0, 0, -ballSize / 2f);
        } else {
            // Any position not matched above, left included, slides left by half the size.
            tran = new TranslateAnimation(0, -ballSize / 2f, 0, 0);
        }
        tran.setStartTime(shortTimeout + 100);
        tran.setDuration(75);
        // Fill after keeps the ball at the offset once the 75 ms slide ends, instead of snapping
        // back.
        tran.setFillAfter(true);
        return tran;
    }


    protected Animation createEnterAnimation(OperateCenterConfig.PopWinPosition position, int size, final EndCallback endCallback) {
        AnimationSet set = new AnimationSet(true);
        Animation in = buildTranslation(position, size);
        set.addAnimation(in);
        // Fill after is set on the set as well, because the set decides whether the end offset is
        // held.
        set.setFillAfter(true);
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // endCallback must be non-null; it runs once, when the set finishes.
                endCallback.onEnd();
            }
        });
        return set;
    }


    /**
     * Exit is the reverse of enter: it starts at the half offset and returns to 0 over 150 ms.
     * size / 2 is integer division, so a size of 81 starts at 40.
     */
    protected Animation createExitAnimation(OperateCenterConfig.PopWinPosition position, int size, final EndCallback endCallback) {
        TranslateAnimation tran;
        if (position == OperateCenterConfig.PopWinPosition.POS_BOTTOM) {
            tran = new TranslateAnimation(0, 0, size / 2, 0);
        } else if (position == OperateCenterConfig.PopWinPosition.POS_RIGHT) {
            tran = new TranslateAnimation(size / 2, 0, 0, 0);
        } else if (position == OperateCenterConfig.PopWinPosition.POS_TOP) {
            tran = new TranslateAnimation(0, 0, -size / 2, 0);
        } else {
            tran = new TranslateAnimation(-size / 2, 0, 0, 0);
        }
        tran.setDuration(150);
        tran.setFillAfter(true);
        tran.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                endCallback.onEnd();
            }
        });
        return tran;
    }


    /**
     * Called by the enter and exit animations when they end, so a state can swap the icon or start
     * the fade only after the slide finishes.
     */
    public interface EndCallback {
        void onEnd();
    }


    /**
     * Signalled by onTransition when a transition has been started and the caller may go on.
     */
    public interface DoneCallback {
        void onDone();
    }
}
