/*
 * TextView that draws its content rotated by degrees around the view's centre, while measurement
 * and layout stay unrotated.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class RotateTextView extends TextView {
	private int degrees;

	public RotateTextView(Context context) {
		super(context, null);
	}

	public RotateTextView(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.textViewStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// save and restore keep the rotation from affecting later drawing on the same canvas.
		canvas.save();
		canvas.rotate(degrees, getWidth() / 2.0F, getHeight() / 2.0F);
		super.onDraw(canvas);
		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * 设置旋转的角度
	 */
	public void setDegrees(int degrees) {
		this.degrees = degrees;
	}

}
