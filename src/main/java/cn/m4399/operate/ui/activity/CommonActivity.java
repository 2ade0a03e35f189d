/*
 * Generic host that shows one fragment, chosen by FragmentFactory from the "fragment_type" extra
 * and given all intent extras. Before the layout is set, it applies window flags for the
 * channel-select type and picks a theme, with full-screen light for type 4. It also applies the
 * orientation from the OperateCenter config. When "is_ban_close" is true, back presses and touches
 * outside the window bounds are swallowed. Otherwise a BackListener registered through
 * setBackListener receives key presses and outside taps in place of the default handling.
 */
package cn.m4399.operate.ui.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.common.SdkStateChecker;
import cn.m4399.operate.support.FragmentFactory;
import cn.m4399.recharge.utils.common.ResUtils;

/**
 * 用于切换显示各种fragment
 */
public class CommonActivity extends FragmentActivity {
    /**
     * Id of "frag_content", the container the chosen fragment replaces.
     */
    private int contentId;
    /**
     * From "is_ban_close", false by default; read by dispatchTouchEvent and onKeyDown.
     */
    private boolean isBanClose;
    /**
     * Null until a caller registers one; while set, it takes over key presses and outside taps.
     */
    private BackListener backListener;
    /**
     * -1 when the extra is missing.
     */
    private int fragmentType;

    public void setBackListener(BackListener backListener) {
        this.backListener = backListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The decor view's hit rectangle stands for the dialog bounds; touch points outside it are
        // consumed before any view sees them while closing is banned.
        Rect dialogBounds = new Rect();
        getWindow().getDecorView().getHitRect(dialogBounds);
        if (isBanClose && !dialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
            //不能关闭时，拦截窗口区域外的触摸事件
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without SDK config the activity exits here, and nothing below runs.
        if (SdkStateChecker.exitIfNoConfig(this)) {
            return;
        }
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        fragmentType = bundle.getInt("fragment_type", -1);

        // NOT_TOUCH_MODAL passes outside touches to windows behind, and WATCH_OUTSIDE_TOUCH
        // delivers ACTION_OUTSIDE so onTouchEvent can route it to the listener.
        if (fragmentType == FragmentFactory.CHANNEL_SELECT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        }
        //设置activity主题风格
        int theme = ResUtils.getStyleId("m4399ActivityTheme");
        if (fragmentType == 4) {
            theme = android.R.style.Theme_Light_NoTitleBar_Fullscreen;
        }
        // The theme is set before setContentView so it applies to the inflated layout.
        setTheme(theme);

        if (SdkStateChecker.exitIfNoConfig(this)) {
            return;
        }
        OperateCenter oc = OperateCenter.getInstance();
        setRequestedOrientation(oc.getConfig().getOrientation());

        contentId = ResUtils.getId("frag_content");
        this.setContentView(ResUtils.getLayoutId("m4399_ope_common_activity"));
        // Read after the fragment type, but before any touch or key can arrive.
        isBanClose = bundle.getBoolean("is_ban_close", false);
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment fragment = FragmentFactory.create(fragmentType, bundle);
        ft.replace(contentId, fragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * The ban is checked first and blocks only the back key. Otherwise a registered listener takes
     * the event and it is consumed; with no listener the default handling runs.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isBanClose && keyCode == KeyEvent.KEYCODE_BACK) {
            //不能关闭并且是返回事件，则不做任何处理
            return true;
        } else if (backListener != null) {
            backListener.onBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // MotionEvent.ACTION_OUTSIDE is delivered under FLAG_WATCH_OUTSIDE_TOUCH. An outside
        // tap is treated like back when a listener is set.
        if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
            if (backListener != null) {
                backListener.onBack();
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Callback for back presses and outside taps, registered through setBackListener.
     */
    public interface BackListener {
        void onBack();
    }
}
