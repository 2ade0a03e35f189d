/*
 * Draws one horizontal dashed line across the view's full width at its vertical middle, stroking a
 * reused Path with a 1dp anti-aliased paint whose colour comes from a resource.
 */
package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import cn.m4399.recharge.utils.common.ResUtils;

/**
 * 虚线
 */
public class DashLineView extends View {
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path path;

    public DashLineView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The colour is read once here, so it stays fixed for the life of the view.
        mPaint.setColor(getResources().getColor(ResUtils.getColorId("m4399_rec_color_dash_line")));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(ResUtils.dipToPx(1.0F));
        // 设置虚线的间隔和点的长度
        mPaint.setPathEffect(new DashPathEffect(new float[]{6, 4}, 0));
        path = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Integer division, so a height of 5 puts the line at y=2; the path is reset each draw so
        // segments from earlier frames do not pile up.
        int centerY = getHeight() / 2;
        path.reset();
        path.moveTo(0, centerY);
        path.lineTo(getWidth(), centerY);
        canvas.drawPath(path, mPaint);
    }
}
