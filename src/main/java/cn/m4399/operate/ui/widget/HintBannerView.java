package cn.m4399.operate.ui.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResUtils;

/**
 * Banner shown as a sub-window over the current activity, with a close countdown. A static flag
 * keeps at most one on screen per process.
 */
public class HintBannerView extends LinearLayout {

    private Activity mActivity;
    /**
     * Shared by all instances. It is set when a banner is displayed and cleared in destroy() or
     * when the add fails, so create() skips display while one is up.
     */
    private static boolean shown;
    private int count = 6;
    private WindowManager windowManager;

    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message 999 is one countdown tick sent by the worker thread. The handler runs on the
            // main looper, so the views can be touched here. When count drops below 1 the banner
            // removes itself. Ticks after destroy() (the thread runs on after a close) are dropped.
            if (msg.what == 999 && countdownTask != null) {
                closeButton.setText(String
                        .format(ResUtils.getString("m4399_ope_close_count"), count));
                if (count < 1) { destroy(); }
            }
            super.handleMessage(msg);
        }
    };
    private TextView getButton;
    private TextView commonText;
    private TextView closeButton;
    private Runnable countdownTask;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public HintBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Logger.debug("GetWarnView constructor");
    }

    public static void create() {
        Activity a = SdkCore.getInstance().getActivity();
        if (a == null || a.isFinishing()) {
            return;
        }

        // The view is inflated and initialised even when a banner is already up; only the display
        // step is skipped.
        HintBannerView view = (HintBannerView) LayoutInflater.from(a).inflate(
                ResUtils.getLayoutId("m4399_ope_dialog_get_coupon"), null);
        view.initViews(a);
        // Only show one dialog at the same time.
        if (!shown) {
            view.setupDisplay();
            shown = true;
        }
    }

    /***
     * Dismiss this view.
     */
    private void destroy() {
        // Cleared first so that a failure in the removal below still lets a later create() show a
        // banner.
        shown = false;
        // A repeated call finds the view already removed; the exception is logged instead of
        // propagating.
        try {
            windowManager.removeViewImmediate(this);
            mHandler.removeCallbacks(countdownTask);
            mHandler.removeMessages ( 999 );
            mHandler.removeCallbacksAndMessages ( null );
            countdownTask = null;
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    /***
     * Add view to window.
     */
    private void setupDisplay() {

        // The token comes from the activity's decor view, so the activity window must already be
        // attached.
        final WindowManager.LayoutParams params = createLayoutParams(
                this.mActivity.getWindow().getDecorView().getWindowToken());

        // countdownTask is assigned below and read only when this runs 1.5 s later, so the field
        // is set by then. The countdown starts only once the view is on screen. A token that is
        // null or gone (the activity finished meanwhile) fails the add; no banner is up then.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    windowManager.addView(HintBannerView.this, params);
                } catch (WindowManager.BadTokenException e) {
                    Logger.error(e.toString());
                    shown = false;
                    return;
                }
                new Thread(countdownTask).start();
            }
        }, 1500);

        countdownTask = new Runnable() {
            @Override
            public void run() {
                // Decrements before sleeping, so with count 6 the ticks show 5, 4, 3, 2, 1, 0 one
                // second apart. The last tick calls destroy() about 6 s after the banner appears.
                while (count > 0) {
                    try {
                        count--;
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mHandler.sendEmptyMessage(999);
                }

            }
        };
    }

    /***
     * Width of dialog, used in landscape and portrait of screen.
     */
    private int getWindowWidth() {
        // The display metrics describe the size of the base display panel
        // and density information about a logical display.
        DisplayMetrics metrics = new DisplayMetrics();
        // System service.
        WindowManager wm = ((WindowManager) this.getContext()
                .getSystemService(Context.WINDOW_SERVICE));

        wm.getDefaultDisplay().getMetrics(metrics);
        // Landscape uses two thirds of the width and portrait 90%; for example, 1920x1080 gives
        // 1280 px and 1080x1920 gives 972 px.
        float percentage = metrics.widthPixels > metrics.heightPixels ?
                0.667f : 0.9f;
        return ((int) (metrics.widthPixels * percentage));
    }

    /***
     * Attributes for this layout.
     *
     * @see WindowManager.LayoutParams
     * @param flags
     * @return flags
     */
    protected int toWindowFlags(int flags) {
        // Clears the bits in the mask, then adds FLAG_NOT_FOCUSABLE so keys and the soft keyboard
        // stay with the activity underneath.
        flags &= ~0x68418;
        flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        return flags;
    }

    /***
     * Attributes for this layout.
     *
     * @see WindowManager.LayoutParams
     */
    protected WindowManager.LayoutParams createLayoutParams(IBinder token) {

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        params.gravity = Gravity.TOP | Gravity.CENTER;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.flags = toWindowFlags(params.flags);

        params.token = token;
        params.windowAnimations = -1;

        // These override the earlier width, gravity and animation values.
        params.width = getWindowWidth();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.x = 0;
        params.y = 40;
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // A sub-window type ties the banner to the activity window that owns the token.
        params.type = WindowManager.LayoutParams.FIRST_SUB_WINDOW;

        params.windowAnimations = android.R.style.Animation_Toast;

        params.format = PixelFormat.TRANSLUCENT;
        params.setTitle("GameAssistantWindow:" + Integer.toHexString(hashCode()));

        return params;
    }

    public void initViews(Context context) {
        Logger.debug("GetWarnView create");
        mActivity = (Activity) context;
        windowManager = (WindowManager) mActivity.getSystemService(
                Context.WINDOW_SERVICE);
        getButton = (TextView) findViewById(ResUtils.getId("get_tv"));//去领取
        commonText = (TextView) findViewById(ResUtils.getId("common_tv"));//有礼包可领取
        closeButton = (TextView) findViewById(ResUtils.getId("close_tv"));//关闭
        // Starts at count - 1 (5) to match the value the first tick will show.
        closeButton.setText(String
                .format(ResUtils.getString("m4399_ope_close_count"), count - 1));
        commonText.setText(ResUtils.getString("m4399_ope_coupon_to_get"));
        getButton.setText(ResUtils.getString("m4399_ope_coupon_go_get"));
        getButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent theIntent = new Intent(mActivity, UserCenterActivity.class);
                theIntent.putExtra("FRG_TYPE", 1);
                mActivity.startActivity(theIntent);
                destroy();
            }
        });
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                destroy();
            }
        });
    }
}
