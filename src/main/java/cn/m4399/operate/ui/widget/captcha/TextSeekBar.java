/*
 * Draws a horizontal captcha slider: a rounded track filled in the active color up to the thumb, a
 * centered hint text, and a bitmap thumb over a blurred shadow. Dragging moves the thumb in
 * pixels, and each in-range move reports the pixel offset times scale to the SeekListener, so
 * setMax should run before dragging starts. animateTo plays a 300 ms slide in the fail look that
 * ends back in the normal look, while setProgress and reset jump straight to a position given in
 * progress units. Sizes come from the layout width and height attributes rather than from
 * measurement.
 */
package cn.m4399.operate.ui.widget.captcha;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.recharge.utils.common.ResUtils;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TextSeekBar extends View {

    /**
     * Inset of 3 dp. It is the canvas x offset in onDraw, the amount taken off each end of the
     * track and off the thumb's half size, and the shadow blur radius.
     */
    private final int padding;

    private Bitmap thumbNormal;
    private Bitmap thumbStart;
    private Bitmap thumbFail;
    private Bitmap thumbShadow;
    private int thumbSize;
    /**
     * Holds the layout width until the constructor takes twice the padding off it.
     */
    private int trackLength;
    /**
     * Left edge of the thumb in pixels, measured from the padding inset. Dragging keeps it between
     * 0 and trackLength - 2 * halfThumb.
     */
    private int progressX = 0;
    /**
     * 9 dp. It is the radius of both end caps and half the track's stroke width.
     */
    private int radius;
    /**
     * Half the side of the square thumb bitmaps.
     */
    private int halfThumb;
    private int colorFail;
    private int colorTrack;
    private int colorText;
    private int colorActive;
    private String tipText;
    private boolean touchable = true;

    private Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

    private static final int STATE_NORMAL = 0;
    private static final int STATE_PRESSING = 1;
    private static final int STATE_FAIL = 2;
    /**
     * Selects the thumb bitmap and the fill color. Touch handling and the animator both set it.
     */
    private int state = STATE_NORMAL;
    /**
     * Created with no values; animateTo supplies the start and end each time.
     */
    private ValueAnimator animator = ValueAnimator.ofInt();
    private SeekListener listener;
    /**
     * Progress units per pixel. It stays 1 until setMax runs.
     */
    private float scale = 1;
    /**
     * True only between a DOWN that hit the thumb and the next UP or CANCEL.
     */
    private boolean dragging = false;

    public TextSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        float oneDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        padding = (int) (oneDp * 3);

        // Reads the view's own layout_width and layout_height as track length and thumb size. The
        // index passed to getDimensionPixelSize is the position in this array, and -1 comes back
        // when an attribute is absent.
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.layout_width, android.R.attr.layout_height});
        trackLength = typedArray.getDimensionPixelSize(0, -1);
        thumbSize = typedArray.getDimensionPixelSize(1, -1);
        typedArray.recycle();

        colorActive = Color.parseColor("#54ba3d");
        colorFail = Color.parseColor("#ff6868");
        colorTrack = Color.parseColor("#dddddd");
        colorText = Color.parseColor("#999999");

        radius = (int) (oneDp * 9);
        tipText = ResUtils.getString("m4399_ope_validate_tip");

        Drawable thumbStop = ContextCompat.getDrawable(context, ResUtils.getDrawableId("m4399_ope_block_captcha_bar_stop"));
        Drawable thumbStart = ContextCompat.getDrawable(context, ResUtils.getDrawableId("m4399_ope_block_captcha_bar_start"));
        Drawable thumbFail = ContextCompat.getDrawable(context, ResUtils.getDrawableId("m4399_ope_block_captcha_bar_fail"));

        // Example: a layout height of 40 px with padding 3 gives halfThumb 17, so the bitmaps are
        // 34 px square.
        halfThumb = thumbSize / 2 - padding;

        this.thumbNormal = createBitmap(thumbStop, halfThumb * 2, halfThumb * 2);
        // If the start or fail drawable is missing, the normal bitmap is used in its place.
        this.thumbStart = thumbStart == null ? this.thumbNormal : createBitmap(thumbStart, halfThumb * 2, halfThumb * 2);
        this.thumbFail = thumbFail == null ? this.thumbNormal : createBitmap(thumbFail, halfThumb * 2, halfThumb * 2);
        // Alpha mask of the normal thumb. It is drawn under the thumb in every state, using the
        // blurred black paint.
        this.thumbShadow = this.thumbNormal.extractAlpha();

        // The track is measured inside the padding at both ends, so a width of 300 px gives 294.
        trackLength -= padding * 2;

        // The stroke width equals the cap diameter, so the line ends merge with the end circles
        // into one pill shape.
        mPaint.setStrokeWidth(2 * radius);
        mPaint.setTextSize((float) (radius * 1.5));
        mPaint.setTextAlign(Paint.Align.CENTER);
        shadowPaint.setMaskFilter(new BlurMaskFilter(padding, BlurMaskFilter.Blur.SOLID));
        shadowPaint.setColor(Color.BLACK);
        // BlurMaskFilter is not applied under hardware acceleration, so the view is drawn in
        // software.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Each frame forces the fail look and moves the thumb to the animated pixel offset.
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                state = STATE_FAIL;
                progressX = (int) animation.getAnimatedValue();
                invalidate();
            }
        });

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // cancel() also delivers onAnimationEnd, so animateTo and reset both return the
                // view to the normal look.
                state = STATE_NORMAL;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                state = STATE_FAIL;
            }
        });
        animator.setDuration(300);
    }

    private static Bitmap createBitmap(Drawable drawable, int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The argument is a pixel offset and is used directly as progressX, not divided by scale as in
     * setProgress. The slide starts from the current offset; for example, animating from 130 to 0
     * brings the thumb back to the start over 300 ms.
     */
    public void animateTo(int progress) {
        animator.cancel();
        animator.setIntValues(progressX, progress);
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the frames, so the animator no longer invalidates a detached view.
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int midY = getHeight() / 2;

        canvas.save();
        // Every x coordinate below is relative to the padding inset.
        canvas.translate(padding, 0);

        mPaint.setColor(state == STATE_FAIL ? colorFail : colorActive);
        // Active part: the left cap and the line up to progressX, drawn in the fail color while in
        // the fail state.
        canvas.drawCircle(halfThumb, midY, radius, mPaint);
        canvas.drawLine(halfThumb, midY, halfThumb + progressX, midY, mPaint);

        //draw inactive
        mPaint.setColor(colorTrack);
        canvas.drawLine(halfThumb + progressX, midY, trackLength - halfThumb, midY, mPaint);
        canvas.drawCircle(trackLength - halfThumb, midY, radius, mPaint);

        mPaint.setColor(colorText);
        Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
        float fontTop = fontMetrics.top;
        float fontBottom = fontMetrics.bottom;
        // Puts the middle of the text's top-to-bottom extent on the view center: half of (top +
        // bottom) is subtracted from the center, and top is negative.
        int mid = (int) ((getHeight() / 2) - fontTop / 2 - fontBottom / 2);
        // The paint is center-aligned, so x is the midpoint of the text.
        canvas.drawText(tipText, trackLength / 2, mid, mPaint);

        Bitmap thumb = thumbNormal;

        if (state == STATE_PRESSING) {
            thumb = thumbStart;
        } else if (state == STATE_FAIL) {
            thumb = this.thumbFail;
        }

        // The shadow is drawn first and the thumb over it; both are drawn after the text and
        // track, so the thumb covers them.
        canvas.drawBitmap(thumbShadow, progressX, midY - halfThumb, shadowPaint);
        canvas.drawBitmap(thumb, progressX, midY - halfThumb, null);

        canvas.restore();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returning false declines the gesture, so this view gets no further events for it.
        if (!touchable) {
            return false;
        }

        int x = (int) event.getX();
        int y = (int) event.getY();
        int w = getWidth();
        int h = getHeight() / 2;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Hit test in view coordinates, so the padding is added back. Example: with
                // progressX 0 and halfThumb 17, a DOWN starts a drag only for x strictly between 3
                // and 37.
                if (x > padding + progressX
                        && x < padding + progressX + halfThumb * 2
                        && y > h - halfThumb
                        && y < h + halfThumb) {
                    dragging = true;
                    state = STATE_PRESSING;

                    if (listener != null)
                        listener.onStartTracking();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // The thumb center follows the finger. With width 300, halfThumb 17 and
                    // padding 3, x from 20 to 280 gives progressX from 0 to 260. Moves outside
                    // that range are ignored, so the thumb stays at its last in-range spot instead
                    // of clamping.
                    if (x >= halfThumb + padding && x <= w - halfThumb - padding) {
                        progressX = x - halfThumb - padding;
                        if (listener != null)
                            listener.onProgress((int) (progressX * scale));
                        invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // onStopTracking fires only after a drag that began on the thumb. progressX stays
                // where the finger left it.
                if (dragging && listener != null)
                    listener.onStopTracking();
                dragging = false;
                state = STATE_NORMAL;
                break;
        }

        // Every event is consumed while touchable, so MOVE and UP still arrive even when the DOWN
        // missed the thumb.
        return true;
    }

    public void reset(int endProgress) {
        // Cancelling first stops animation frames from overwriting the position set next.
        animator.cancel();
        setProgress(endProgress);
    }

    public void setListener(SeekListener listener) {
        this.listener = listener;
    }

    public void setMax(int maxProgress) {
        // Maps pixels to progress units. The divisor is the thumb's travel: with track 294 and
        // thumb bitmap 34 it is 260, and setMax(520) gives a scale of 2.
        scale = 1f * maxProgress / (trackLength - halfThumb * 2);
    }

    public void setProgress(int progress) {
        // Divides by scale and truncates: progress 261 at scale 2 gives 130 px.
        progressX = (int) (progress / scale);
        invalidate();
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    /**
     * Called from touch handling: onStartTracking on a DOWN that hits the thumb, onProgress on
     * each in-range move, and onStopTracking on UP or CANCEL after a drag.
     */
    public interface SeekListener {
        void onStartTracking();

        void onStopTracking();

        void onProgress(int pixel);
    }
}
