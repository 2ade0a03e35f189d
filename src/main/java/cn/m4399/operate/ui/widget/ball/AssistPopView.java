/*
 * Shows a message popup beside the floating ball as a separate window. show() takes the ball's
 * BallPositioner and asks it to lay out the popup, which returns the background drawable; one
 * overload also adjusts the layout for a ball state. initViews() then binds the child views, adds
 * the window and routes clicks to a ViewClickListener. While open, updatePosition() moves the
 * window with the ball, and close() removes it. The title, content and next setters dereference
 * views found in initViews(), so they only work after show().
 */
package cn.m4399.operate.ui.widget.ball;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.info.CustomPopContent;
import cn.m4399.operate.ui.widget.ball.state.AssistState;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResUtils;

/**
 * Description 悬浮球的信息弹窗
 */
public class AssistPopView extends RelativeLayout {
    /**
     * Looked up in initViews(). They stay null until show() runs, so calling a setter earlier
     * throws a NullPointerException.
     */
    private TextView titleText;
    private TextView contentText;
    private TextView nextText;
    private RelativeLayout closeLayout;

    private Activity mActivity;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private AssistView assistView; // 悬浮球根视图
    /**
     * Starts true. initViews() sets it false, and it returns to true when the window add fails or
     * close() runs. updatePosition() and close() only touch the window while it is false.
     */
    private boolean closed = true; // pop window closed

    private ViewClickListener viewClickListener;
    /**
     * The same positioner object the ball uses, taken from assistView.getPosition(), so popup
     * coordinates are worked out against the ball's current placement.
     */
    private BallPositioner position;
    /**
     * Drawable id returned by position.layoutPopup(), applied in initViews().
     */
    private int backgroundRes;
    /**
     * Copied from the positioner in showWindow() and read by onAttachedToWindow() to size the
     * popup.
     */
    private int popWidth, popHeight;

    public AssistPopView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void initViews() {
        // Cleared before showWindow() so that a failed add inside it can set the flag back to
        // closed.
        closed = false;
        contentText = (TextView) findViewById(ResUtils.getId("pop_content"));
        titleText = (TextView) findViewById(ResUtils.getId("pop_title"));
        nextText = (TextView) findViewById(ResUtils.getId("pop_next"));
        closeLayout = (RelativeLayout) findViewById(ResUtils.getId("pop_del"));

        // Applied before the window is added, so the popup is never drawn without its background.
        setBackgroundResource(backgroundRes);
        showWindow();

        // Every click handler checks the listener at click time, so setViewClickListener() may be
        // called before or after show().
        closeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewClickListener != null) viewClickListener.onDelete();
            }
        });
        nextText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewClickListener != null) viewClickListener.onNext();
            }
        });
        contentText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewClickListener != null) viewClickListener.onContentClick();
            }
        });
    }

    /**
     * popWidth and popHeight must be stored before addView, because onAttachedToWindow() reads
     * them. A failed or skipped add is logged and leaves the popup closed.
     */
    private void showWindow() {
        popWidth = position.getPopWidth();
        popHeight = position.getTopMargin();

        windowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        // Built with the activity decor view's window token, so the popup window belongs to that
        // activity's window.
        layoutParams = position.createWindowParams(mActivity.getWindow().getDecorView().getWindowToken());
        layoutParams.x = position.getPopX();
        layoutParams.y = position.getPopY();
        if (null != mActivity && !mActivity.isFinishing()) {
            try {
                windowManager.addView(this, layoutParams);
            } catch (Exception e) {
                closed = true;
                Logger.error("WARNING: update AssistPopView error for: %s", e.getMessage());
            }
        } else {
            closed = true;
            Logger.error("WARNING: update AssistPopView error for activity invalid");
        }
    }

    /**
     * Places the popup using only the layout from layoutPopup(), with no state-based adjustment.
     */
    public void show(Activity activity, AssistView assistView) {
        this.mActivity = activity;
        this.assistView = assistView;
        position = this.assistView.getPosition();
        backgroundRes = position.layoutPopup(assistView);
        initViews();
    }

    public void show(Activity activity, AssistView assistView, AssistState state) {
        this.mActivity = activity;
        this.assistView = assistView;
        position = this.assistView.getPosition();
        backgroundRes = position.layoutPopup(assistView);
        // Runs after layoutPopup() and before initViews(), so getPopX() and getPopY() already
        // reflect the state when showWindow() reads them.
        position.adjustPopup(state);
        initViews();
    }

    /**
     * Does nothing while closed. Otherwise it reruns adjustPopup(), copies the new pop coordinates
     * into the stored layoutParams and pushes them with updateViewLayout().
     */
    public void updatePosition(AssistState state) {
        if (!closed) {
            position.adjustPopup(state);
            layoutParams.x = position.getPopX();
            layoutParams.y = position.getPopY();
            windowManager.updateViewLayout(AssistPopView.this, layoutParams);
        }
    }

    /**
     * The window is removed at most once, because the flag is set first. onClose() is still
     * reported on every call, even when the popup was already closed.
     */
    public void close() {
        if (!closed) {
            closed = true;
            if (null != mActivity && null != windowManager) {
                windowManager.removeViewImmediate(AssistPopView.this);
            }
        }
        if (null != viewClickListener) {
            viewClickListener.onClose();
        }
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    protected void onAttachedToWindow() {
        // Replaces the view's layout params with the popWidth by popHeight size saved in
        // showWindow(), before the superclass attach logic runs.
        RelativeLayout.LayoutParams params = new LayoutParams(popWidth, popHeight);
        setLayoutParams(params);

        super.onAttachedToWindow();
    }

    @Override
    public void onWindowSystemUiVisibilityChanged(int visible) {
        super.onWindowSystemUiVisibilityChanged(visible);
    }

    /**
     * 设置 content
     *
     * @param content char sequence
     */
    public void setContent(Spanned content) {
        // Null or empty content hides the text view instead of leaving an empty line.
        if (TextUtils.isEmpty(content)) {
            contentText.setVisibility(View.GONE);
        } else {
            contentText.setVisibility(View.VISIBLE);
            contentText.setText(content);
        }
    }

    /**
     * 设置 content
     *
     * @param content string
     */
    public void setContent(String content) {
        if (TextUtils.isEmpty(content)) {
            contentText.setVisibility(View.GONE);
        } else {
            contentText.setVisibility(View.VISIBLE);
            contentText.setText(content);
        }
    }

    /**
     * 设置 自定义message 内容
     *
     * @param message 自定义消息
     */
    public void setCustomContent(CustomPopContent message) {

        // An empty title leaves the title view's visibility unchanged; it is not hidden here.
        if (!TextUtils.isEmpty(message.getTitle())) {
            titleText.setVisibility(View.VISIBLE);

            setTitle(message.getTitle());
        }

        if (!TextUtils.isEmpty(message.getContent())) {
            // Content longer than 20 characters is cut to its first 20 plus "...". For example, 25
            // characters become 20 plus "...", while exactly 20 are kept whole.
            String content = (message.getContent().length() > 20)
                    ? message.getContent().substring(0, 20) + "..."
                    : message.getContent();
            // The result is parsed as HTML, so markup inside the message content is interpreted
            // along with the orange "click to look" suffix.
            String showContent = content + "<font color='#ff9515'>" + ResUtils.getString("m4399_ope_pop_click_look") + "</font>";
            setContent(Html.fromHtml(showContent));
        }

        //目前自定义消息没有显示下一条
        nextText.setVisibility(View.GONE);
    }

    /**
     * 设置 下条未读消息数
     *
     * @param next integer
     */
    public void setNext(int next) {
        // A positive count shows the formatted unread number. Zero or negative hides the view.
        if (next > 0) {
            nextText.setVisibility(View.VISIBLE);
            nextText.setText(String.format(ResUtils.getString("m4399_ope_pop_next"), next));
        } else {
            nextText.setVisibility(View.GONE);
        }
    }

    /**
     * 设置 标题
     *
     * @param title String
     */
    public void setTitle(String title) {
        if (TextUtils.isEmpty(title)) {
            titleText.setVisibility(View.GONE);
        } else {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(title);
        }
    }

    /**
     * Callbacks for the close area, the "next" text and the content text, plus onClose() from
     * close().
     */
    public interface ViewClickListener {
        void onDelete();

        void onNext();

        void onContentClick();

        void onClose();
    }

    public void setViewClickListener(ViewClickListener viewClickListener) {
        this.viewClickListener = viewClickListener;
    }
}
