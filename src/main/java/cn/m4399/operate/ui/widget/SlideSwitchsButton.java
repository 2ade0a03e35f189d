/*
 * On/off switch drawn as a background image with a sliding knob as its child. init reads both
 * bitmaps for the size and the knob's travel, places the knob at the on position and registers the
 * view as its own touch listener. onTouch turns a tap, or a swipe toward the other state, into one
 * startSlideAnimation call. That call flips the state at once; when the animation ends it swaps
 * the background and notifies the listener. init runs only from the constructor that takes
 * attributes.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import cn.m4399.recharge.utils.common.ResUtils;

/**
 * 自定义侧滑开关
 */
public class SlideSwitchsButton extends ViewGroup implements View.OnTouchListener {
	/**
	 * This switch's on/off state; init sets it to true.
	 */
	private boolean opened = true;

	// 背景宽度、高度、滑块宽度
	private float bgWidth = 0;
	private float bgHeight = 0;
	private float ballWidth = 0;

	/**
	 * Knob travel is the background width minus the knob width; for example, a 100 px background
	 * and a 40 px knob give 60 px.
	 */
	private float slideDistance;

	// slide滑动的监听
	private OnChangedListener changedListener = null;
	// 滑块
	ImageView slideBall = null;
	// 用以区分点击事件和滑动事件
	private float downX = 0;
	private boolean dragging = false;

	public SlideSwitchsButton(Context context) {
		super(context);
	}

	public SlideSwitchsButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * 判断手势滑动是否有效
	 *
	 * @param downX 按下的x
	 * @param newX  滑动的x
	 * @return 是否有效
	 */
	private boolean isSwipeValid(float downX, float newX) {
		// A positive difference means the finger moved left, which counts only while on; a move
		// right counts only while off; no movement never counts.
		float newXTranslated = downX - newX;
		if (newXTranslated > 0) {
			return opened;
		} else if (newXTranslated < 0) {
			return !opened;
		}
		return false;
	}

	private void startSlideAnimation() {
		Animation animation;
		if (opened) { // 关闭
			// The knob's layout position stays at slideDistance, so the move by -slideDistance
			// shows it at the left end. Fill-after keeps it drawn there after the animation ends.
			animation = new TranslateAnimation(0, -slideDistance, 0, 0);
		} else { // 打开
			animation = new TranslateAnimation(-slideDistance, 0, 0, 0);
		}
		animation.setDuration(220);
		animation.setInterpolator(AnimationUtils.loadInterpolator(getContext(),
				android.R.anim.decelerate_interpolator));
		animation.setFillAfter(true);
		// 更新状态
		opened = !opened;

		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				updateBackground();

				changedListener.onChanged(opened);
			}

		});

		slideBall.setAnimation(animation);
	}

	/* 统一Switch背景 */
	private void updateBackground() {
		setBackgroundResource(ResUtils.getDrawableId(opened ? "m4399_ope_usercenter_popwindow_open"
				: "m4399_ope_usercenter_popwindow_close"));
	}

	public void init() {
		Bitmap bit = BitmapFactory.decodeResource(getResources(),
				ResUtils.getDrawableId("m4399_ope_usercenter_popwindow_open"));
		bgWidth = bit.getWidth();
		bgHeight = bit.getHeight();

		bit = BitmapFactory.decodeResource(getResources(),
				ResUtils.getDrawableId("m4399_ope_usercenter_popwindow_slide_boll"));
		ballWidth = bit.getWidth();
		slideDistance = bgWidth - ballWidth;

		slideBall = new ImageView(getContext());
		slideBall.setBackgroundResource(
				ResUtils.getDrawableId("m4399_ope_usercenter_popwindow_slide_boll"));

		// The knob is placed by hand because onLayout is empty. It is offset 1 px from the top,
		// and its height equals its width.
		slideBall.layout((int) slideDistance, 1,
				(int) (ballWidth + slideDistance), (int) ballWidth + 1);
		opened = true;
		setBackgroundResource(ResUtils.getDrawableId("m4399_ope_usercenter_popwindow_open"));
		addView(slideBall);
		slideBall.setVisibility(View.VISIBLE);

		setOnTouchListener(this);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The size always comes from the background bitmap, whatever the parent's measure spec.
		setMeasuredDimension((int) bgWidth, (int) bgHeight);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			break;
		case MotionEvent.ACTION_UP:
			// A tap is an up event with no drag and less than 5.5 px of horizontal travel. A drag
			// has already toggled during move, so up only clears the flag.
			if (!dragging && (Math.abs(event.getX() - downX) < 5.5)) {
				startSlideAnimation();
			}
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (isSwipeValid(downX, event.getX())) {
				// dragging limits each gesture to one toggle, even though many move events pass
				// the swipe check.
				if (!dragging) {
					startSlideAnimation();
					dragging = true;
				}
			}
			break;
		default:
			break;
		}

		invalidate();
		return true;
	}

	// 供外部侧滑开关调用
	public void setOnChangedListener(OnChangedListener listener) {
		changedListener = listener;
	}

	// 设置监听接口
	public interface OnChangedListener {
		// slide状态改变时被调用
		void onChanged(boolean opened);
	}
}
