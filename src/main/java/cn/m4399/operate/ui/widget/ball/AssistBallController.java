/*
 * Runs a draggable floating assist ball over an Activity, together with a close area and three pop
 * views: a close prompt, a message pop and a coupon delay pop. Touch input arrives from
 * TouchHandler through onEvent, which asks the current AssistState for the next state, handles
 * clicks and drag/drop, and then animates the transition. StartupChecker results arrive through
 * onResult and feed hasMsg and popContent into the message pop. Each pop closes itself after 5
 * seconds through runnables on delayHandler, and closing one pop chains to the next one. create
 * must build the views before show, hide, restoreBall or setPingReceiver do anything, and destroy
 * tears all of them down.
 */
package cn.m4399.operate.ui.widget.ball;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import cn.m4399.common.ActionResult;
import cn.m4399.common.ResultCallback;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.common.SdkStateChecker;
import cn.m4399.operate.common.ToastUtils;
import cn.m4399.operate.control.accountcenter.AccountNavigator;
import cn.m4399.operate.info.CustomPopContent;
import cn.m4399.operate.info.GameInfo;
import cn.m4399.operate.support.ApiUrls;
import cn.m4399.operate.support.EventReporter;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.StartupChecker;
import cn.m4399.operate.support.StatsReporter;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.widget.ball.state.AssistState;
import cn.m4399.operate.ui.widget.ball.state.ShowState;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 小圆球控制器：根据触摸事件切换小圆球的状态，并管理关闭区域和各个弹出框。
 */
public class AssistBallController implements StartupChecker.CheckCallback, TouchHandler.TouchListener {
    private AssistView assistView;
    private CloseAreaView closeArea;
    private AssistPopView closePopView;
    private AssistPopView msgPopView;
    private AssistPopView delayPopView;

    private Activity activity;
    private BallClickStore ballRecord;
    private StartupChecker startupChecker;

    /**
     * Set from the StartupChecker result and read by updateDot; showMsgPop resets it to false as
     * soon as it shows the message prompt, so each message is announced once.
     */
    private boolean hasMsg;

    /**
     * True between showCustomPop and the next hideMsgRunnable run, letting that run skip closing
     * the pop.
     */
    private boolean customShown;

    /**
     * Custom pop from the last StartupChecker result; it is cleared when the user deletes, clicks
     * or closes the custom pop, and by releasePops.
     */
    private CustomPopContent popContent;

    /**
     * Posted by showDelayPop to auto-close the delay pop after 5 seconds.
     */
    Runnable hideDelayRunnable = new Runnable() {
        @Override
        public void run() {
            delayPopView.close();
        }
    };
    /**
     * Posted by showClosePop to auto-close the close prompt after 5 seconds.
     */
    Runnable hideCloseRunnable = new Runnable() {
        @Override
        public void run() {
            closePopView.close();
        }
    };
    /**
     * Handed to the touch state objects and cleared on every touch event, in openNoticeCenter and
     * in destroy.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * onEvent clears mHandler on every touch, so the pop auto-close runnables are posted here
     * instead; on mHandler any touch would cancel them.
     */
    private Handler delayHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when a drop inside the close area destroyed the ball; onEvent then skips the state
     * transition on the released views.
     */
    private boolean dropClosed = false;
    private AssistState state;
    /**
     * Limits the delay pop to one showing until a successful delayCoupon result resets it.
     */
    private boolean delayShown = false;
    Runnable hideMsgRunnable = new Runnable() {
        @Override
        public void run() {
            // Example: showMsgPop posts a hide at t=0 (fires at 5 s) and the user taps next at
            // t=2, so showCustomPop posts another (fires at 7 s). At 5 s this run sees
            // customShown, only clears it, and the 7 s run closes the pop.
            if (!customShown)
                msgPopView.close();
            customShown = false;
        }
    };

    /**
     * Listener for the message pop while it shows custom content; delete, content click and close
     * all clear popContent so showMsgPop will not show it again.
     */
    private AssistPopView.ViewClickListener customListener = new AssistPopView.ViewClickListener() {
        @Override
        public void onDelete() {
            popContent = null;
            msgPopView.close();
        }

        @Override
        public void onNext() {

        }

        @Override
        public void onContentClick() {
            StatsReporter.report(4);
            // openCustomUrl reads popContent, so it must run before the field is cleared.
            openCustomUrl();
            popContent = null;
            msgPopView.close();
        }

        @Override
        public void onClose() {
            popContent = null;
        }
    };
    /**
     * Listener for the message prompt; "next" swaps the same pop to the custom content.
     */
    private AssistPopView.ViewClickListener msgListener = new AssistPopView.ViewClickListener() {
        @Override
        public void onDelete() {
            msgPopView.close();
        }

        @Override
        public void onNext() {
            showCustomPop();
        }

        @Override
        public void onContentClick() {
            StatsReporter.report(3);
            updateDot();
            // 如果没有自定义消息，关闭
            if (popContent != null) {
                // With custom content still waiting, the pop stays open: the ball is reset to the
                // show-state icon and the pop is repositioned for that state.
                assistView.clearAnimations();
                assistView.setIcon(new ShowState().getStateName());
                msgPopView.updatePosition(new ShowState());
            } else {
                msgPopView.close();
            }
            openNoticeCenter();
        }

        @Override
        public void onClose() {
            // hasMsg was already reset when this prompt opened, so this call only reopens the pop
            // if custom content is still set.
            showMsgPop();
        }
    };
    /**
     * Listener for the coupon delay pop; a content click opens UserCenterActivity with FRG_TYPE 1,
     * and closing it chains to the message pop.
     */
    private AssistPopView.ViewClickListener delayListener = new AssistPopView.ViewClickListener() {
        @Override
        public void onDelete() {
            delayPopView.close();
        }

        @Override
        public void onNext() {
        }

        @Override
        public void onContentClick() {

            Intent intent = new Intent(activity, UserCenterActivity.class);
            intent.putExtra("FRG_TYPE", 1);
            activity.startActivity(intent);
            delayPopView.close();
        }

        @Override
        public void onClose() {
            showMsgPop();
        }
    };
    /**
     * Closing the close prompt chains to showDelayPop, whose own close chains to showMsgPop, so
     * queued pops appear one after another.
     */
    private AssistPopView.ViewClickListener closeListener = new AssistPopView.ViewClickListener() {
        @Override
        public void onDelete() {
            closePopView.close();
        }

        @Override
        public void onNext() {
        }

        @Override
        public void onContentClick() {
        }

        @Override
        public void onClose() {
            showDelayPop();
        }
    };

    /**
     * Only stores the activity; the views are built later by create.
     */
    public AssistBallController(Activity context) {
        activity = context;
    }

    /**
     * next is passed to setNext; showMsgPop passes 1 when custom content waits behind the message
     * and 0 otherwise.
     */
    private void fillMsgPop(String title, Spanned content, int next) {
        msgPopView.setTitle(title);
        msgPopView.setContent(content);
        msgPopView.setNext(next);
    }

    // create assistView  and closeArea and first popwindow
    private void createViews() {
        // Resets the per-creation flags, so a ball rebuilt after a drop-close starts with no
        // message and no dropClosed set.
        hasMsg = false;
        dropClosed = false;
        customShown = false;

        // BallClickStore is keyed by the current user's uid, so the first-start, dragged and
        // clicked marks are kept per user.
        startupChecker = new StartupChecker();
        String uid = SdkCore.getInstance().getUserInfo().getUid();
        ballRecord = new BallClickStore(uid);

        // rebuildCloseArea reads closeArea's window manager first, so an instance must exist
        // before it runs.
        if (closeArea == null) {
            closeArea = (CloseAreaView) LayoutInflater.from(activity)
                    .inflate(ResUtils.getLayoutId("m4399_ope_ball_close_area_view"), null);
        }
        assistView = (AssistView) LayoutInflater.from(activity)
                .inflate(ResUtils.getLayoutId("m4399_ope_ball_assist_view"), null);

        // All three pops come from one layout and differ only in the listener and content they are
        // given later.
        closePopView = (AssistPopView) LayoutInflater.from(activity)
                .inflate(ResUtils.getLayoutId("m4399_ope_ball_pop_view"), null);
        msgPopView = (AssistPopView) LayoutInflater.from(activity)
                .inflate(ResUtils.getLayoutId("m4399_ope_ball_pop_view"), null);
        delayPopView = (AssistPopView) LayoutInflater.from(activity)
                .inflate(ResUtils.getLayoutId("m4399_ope_ball_pop_view"), null);

        TouchHandler handler = new TouchHandler();
        // The handler reports its BallEvents to this controller's onEvent.
        handler.attachTouchListener(this, mHandler);

        if (activity != null && !activity.isFinishing()) {
            try {
                rebuildCloseArea();
                // The ball starts at the close area's position; registerCallbacks waits until the
                // ball has been measured, so the prompts it opens anchor to a laid-out ball.
                assistView.attach(activity, handler, closeArea.getPosition(), new AssistView.MeasureListener() {
                    @Override
                    public void onFinish() {
                        registerCallbacks();
                    }
                });
                initState();
                updateDot();
            } catch (Exception e) {
                // A failure while attaching is reported as the "operate.popwindow.create" event,
                // carrying the activity class name and the exception text, and is then logged.
                JSONObject obj = new JSONObject();
                try {
                    obj.put("params", activity.getClass().getSimpleName());
                    RequestParams params = new RequestParams();
                    String error = e.toString();
                    params.put("stacktrack", error);
                    obj.put("response", params.toString());
                    EventReporter.report("operate.popwindow.create", obj);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                Logger.error("WARNING: create AssistFSM error for: %s", e.getMessage());
            }
        } else {
            Logger.error("activity is null or finished,can not create for activity invalid");
        }
    }

    // Get the delay time
    private int getDelaySeconds() {
        // Smallest remaining delay among the pending coupons, in seconds; showDelayPop turns it
        // into minutes.
        return SdkCore.getInstance().getCouponDelayManager().minRemainingDelay();
    }

    /**
     * Drag closes every pop, shows the close area, highlights it while the point is inside the
     * limit rect and moves the ball. Drop either closes the ball inside that rect or settles it
     * and shows a prompt.
     */
    private void handleDragDrop(TouchHandler.BallEvent event) {
        BallPositioner position = assistView.getPosition();
        switch (event) {
            case Drag:
                StatsReporter.report(1);
                closeAllPops();
                showCloseArea();

                // Highlight the close area while the ball is inside it
                if (position.getLimitRect().contains(event.getX(), event.getY())) {
                    closeArea.setHighlighted();
                } else {
                    closeArea.clearHighlight();
                }
                // Move the position of the ball
                assistView.updatePosition(event.getX(), event.getY());
                break;
            case Drop:
                // The fresh close area is hidden again before the hit test.
                rebuildCloseArea();
                if (position.getLimitRect().contains(event.getX(), event.getY())) {
                    StatsReporter.report(2);
                    // destroy nulls the views; dropClosed then tells onEvent to skip the
                    // transition.
                    destroy();
                    dropClosed = true;
                    ToastUtils.show(activity, ResUtils.getString("m4399_ope_pop_close_warning"));
                    return;
                } else {
                    assistView.moveTo(event.getX(), event.getY());
                    // If not dragged, display the reminder pop-up window
                    if (!ballRecord.isBallDragged()) {
                        ballRecord.markBallDragged();
                        // First drag is not clicked, and then show it
                        if (!ballRecord.isBallClicked()) {
                            showClosePop(ResUtils.getString("m4399_ope_pop_clock_prompt"),
                                    ResUtils.getString("m4399_ope_pop_clock_prompt_content"));
                        }
                    } else {
                        showMsgPop();
                    }
                    break;
                }
            // LongPress and Timeout need no drag or drop work, and Click and Touch are not handled
            // here.
            case LongPress:
                break;
            case Timeout:
                break;
        }
    }

    /**
     * onEvent calls this for every event, with the state before the transition, so only a Click
     * made while in ShowState opens the user center.
     */
    private void handleClick(TouchHandler.BallEvent event) {
        if (!(state instanceof ShowState)) {
            return;
        }
        switch (event) {
            case Click:
                StatsReporter.report(5);
                assistView.clearAnimations();
                openUserCenter();
                closePopView.close();
                assistView.hideDot();
                // Set ball became the normal, indicating that users are already aware of
                if (SdkCore.getInstance().getUserInfo().getVipState() != 0) {
                    SdkCore.getInstance().getUserInfo().setVipDotPopShown(true);
                }
                break;
        }
    }

    /**
     * Needs an ID-checked, activated user who is not locked; locked means VIP state 2 while the
     * SDK is not exiting. Example: VIP state 2 and not exiting gives false.
     */
    private boolean isUserReady() {
        boolean locked = SdkCore.getInstance().getUserInfo().getVipState() == 2 &&
                !SdkCore.getInstance().isExiting();
        boolean idChecked = SdkCore.getInstance().getUserInfo().isIdChecked();
        boolean activated = SdkCore.getInstance().getUserInfo().isActivated();

        return idChecked && activated && !locked;
    }

    private void initState() {
        // Always starts over from a new ShowState; the cast below requires that state to implement
        // AssistBehavior.
        state = new ShowState();
        assistView.setIcon(state.getStateName());
        assistView.clearAnimations();
        ((AssistBehavior) state).attachTouchListener(this, mHandler);
        assistView.animate(state.createFadeAnimation());
    }

    /**
     * Runs once the ball is measured. It shows the first-start prompt once per store, asks for the
     * coupon delay and queries the account state.
     */
    private void registerCallbacks() {
        // if first startup, register first prompt
        if (ballRecord.isFirstStart()) {
            ballRecord.markFirstStartDone();
            showClosePop(ResUtils.getString("m4399_ope_pop_close_prompt"),
                    ResUtils.getString("m4399_ope_pop_close_prompt_content"));
        }

        // delay pop
        SdkCore.getInstance().getCouponDelayManager().delayCoupon(new ResultCallback() {
            @Override
            public void onResult(ActionResult result) {
                // The startup check, whose answer arrives in onResult, starts only after the
                // coupon delay answers, whether or not that call succeeded.
                startupChecker.start(AssistBallController.this);
                if (result.isSuccess()) {
                    delayShown = false;
                    showDelayPop();
                }
            }
        });

        startupChecker.queryAccountState(new ResultCallback() {
            @Override
            public void onResult(ActionResult result) {
                // display information point
                if (result.isSuccess() && assistView != null) {
                    // The ball may have been destroyed before this answer arrives, hence the null
                    // check.
                    assistView.showDot();
                }
            }
        });
    }

    private void bindMsgPop() {
        // Moves the message pop to match the current state.
        msgPopView.updatePosition(state);
    }

    private void closeAllPops() {
        closePopView.close();
        msgPopView.close();
        delayPopView.close();
    }

    /**
     * Swaps custom content into the message pop without calling show, and posts a second 5-second
     * hide; customShown makes the earlier pending hide skip its close.
     */
    private void showCustomPop() {
        if (popContent == null) {
            return;
        }
        customShown = true;
        msgPopView.setCustomContent(popContent);
        msgPopView.setViewClickListener(customListener);

        delayHandler.postDelayed(hideMsgRunnable, 5 * 1000);
    }

    private void releasePops() {
        hasMsg = false;
        popContent = null;

        // Pending auto-close runnables are dropped first so none runs against a pop that is about
        // to be nulled.
        delayHandler.removeCallbacksAndMessages(null);
        if (closePopView != null) {
            closePopView.close();
            closePopView = null;
        }
        if (msgPopView != null) {
            msgPopView.close();
            msgPopView = null;
        }
        if (delayPopView != null) {
            delayPopView.close();
            delayPopView = null;
        }
    }

    private void showCloseArea() {
        // Only a GONE area is turned visible, so repeated Drag events change nothing once it is
        // shown.
        if (closeArea != null && closeArea.getVisibility() == View.GONE) {
            closeArea.setVisibility(View.VISIBLE);
        }
    }

    // Removes the old close area from the window and inflates a new, hidden one
    private void rebuildCloseArea() {
        WindowManager windowManager = closeArea.getWindowManager();
        if (closeArea != null && windowManager != null && activity != null && !activity.isFinishing()) {
            // When exitIfNoConfig returns true, the old area stays attached and nothing is
            // rebuilt.
            if (SdkStateChecker.exitIfNoConfig(activity)) {
                return;
            }
            try {
                windowManager.removeViewImmediate(closeArea);
            } catch (Exception e) {
                e.printStackTrace();
            }
            closeArea = null;
        }
        // The new area is attached to the activity and stays hidden until a drag shows it.
        closeArea = (CloseAreaView) LayoutInflater.from(activity)
                .inflate(ResUtils.getLayoutId("m4399_ope_ball_close_area_view"), null);
        if (activity != null) {
            closeArea.attach(activity);
        }
        if (closeArea != null) {
            closeArea.setVisibility(View.GONE);
        }
    }

    private void showDelayPop() {
        // Shows only when every view exists, no pop is open, coupons exist and this pop has not
        // been shown since the last successful delayCoupon.
        if (assistView == null || closePopView == null || msgPopView == null || delayPopView == null
                || !closePopView.isClosed() || !msgPopView.isClosed()
                || !delayPopView.isClosed() || !SdkCore.getInstance().getCouponDelayManager().hasCoupons()
                || delayShown) {
            return;
        }
        delayShown = true;
        delayPopView.show(activity, assistView);
        delayPopView.setViewClickListener(delayListener);

        delayHandler.postDelayed(hideDelayRunnable, 5 * 1000);

        int seconds = getDelaySeconds();
        // A remaining delay of zero or less uses the "right now" text, which has no minute count.
        if (seconds <= 0) {
            String str = ResUtils.getString("m4399_ope_pop_delay_prompt_righnow")
                    + "<font color='#ff9515'>" +
                    ResUtils.getString("m4399_ope_pop_click_look") + "</font>";
            delayPopView.setContent(Html.fromHtml(str));
        } else {
            String str = ResUtils.getString("m4399_ope_pop_delay_prompt") + "<font color='#ff9515'>" +
                    ResUtils.getString("m4399_ope_pop_click_look") + "</font>";
            //set pop's content
            delayPopView.setContent(Html.fromHtml(String.format(str, seconds / 60 == 0 ? 1 : seconds / 60)));
        }
    }

    private void showMsgPop() {
        // Only shown while no other pop is open
        if (closePopView == null || msgPopView == null || delayPopView == null
                || !closePopView.isClosed() || !msgPopView.isClosed()
                || !delayPopView.isClosed()) {
            return;
        }
        // With a new message, the prompt is shown and marks whether custom content waits behind
        // it; without one, the custom content is shown directly if present.
        if (hasMsg) {
            hasMsg = false;
            msgPopView.show(activity, assistView, state);
            msgPopView.setViewClickListener(msgListener);
            // set pop's content
            String str = ResUtils.getString("m4399_ope_pop_msg_prompt") + "<font color='#ff9515'>" +
                    ResUtils.getString("m4399_ope_pop_click_look") + "</font>";
            if (popContent == null) {
                fillMsgPop("", Html.fromHtml(String.format(str)), 0);
            } else {
                fillMsgPop("", Html.fromHtml(String.format(str)), 1);
            }
        } else {
            if (popContent == null) {
                return;
            }
            msgPopView.show(activity, assistView, state);
            msgPopView.setViewClickListener(customListener);
            msgPopView.setCustomContent(popContent);
        }

        // Both branches close after 5 seconds unless customShown intervenes.
        delayHandler.postDelayed(hideMsgRunnable, 5 * 1000);
    }

    private void updateDot() {
        // A pending message always shows the dot; otherwise the dot stays only for a non-zero VIP
        // state whose dot pop has not been seen.
        if (hasMsg) {
            assistView.showDot();
        } else {
            // If VIP prompt did not view show dot
            if (SdkCore.getInstance().getUserInfo().getVipState() != 0 && !SdkCore.getInstance().getUserInfo().isVipDotPopShown()) {
                assistView.showDot();
            } else {
                assistView.hideDot();
            }
        }
    }

    private void openUserCenter() {
        Intent intent = new Intent(activity, UserCenterActivity.class);
        // CLEAR_TOP reuses an existing UserCenterActivity in the task, and request code 0 ties the
        // result to this start.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(intent, 0);
        Logger.info(intent.toString());
    }

    private void openNoticeCenter() {
        // Drops pending touch-handler work before leaving for the notice center.
        mHandler.removeCallbacksAndMessages(null);

        AccountNavigator.fetchUrl(activity, ApiUrls.NOTICE_CENTER, ApiUrls.NOTICE_CENTER_ARGS, new AccountNavigator.Callback() {
            @Override
            public void onNavigate(String name, String pwd) {
                Intent intent = new Intent(activity, UserCenterActivity.class);
                intent.putExtra("MSG_URL", name);
                intent.putExtra("FRG_TYPE", 2);
                activity.startActivity(intent);
            }
        });
    }

    private void openCustomUrl() {
        if (popContent == null) {
            return;
        }
        // Opens popContent's URL with the ACTION_VIEW intent; nothing happens without custom
        // content.
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri uri = Uri.parse(popContent.getUrl());
        intent.setData(uri);
        activity.startActivity(intent);
    }

    private boolean checkPermit(Activity activity) {
        GameInfo info = SdkCore.getInstance().getGameInfo();

        // Missing game info or SDK config denies the ball outright.
        if (info == null || OperateCenter.getInstance().getConfig() == null) {
            return false;
        }

        boolean enabled = SdkCore.getInstance().getGameInfo().isAssistantEnabled();
        boolean validContext = activity != null && activity instanceof Activity && !activity.isFinishing();

        // Needs the assistant enabled, a logged-in user and an activity that is not finishing.
        return enabled && OperateCenter.getInstance().isLogin() && validContext;
    }

    /**
     * Shows the close prompt pop
     *
     * @param title   Title
     * @param content Content
     */
    private void showClosePop(String title, String content) {
        // With no ball there is nothing to anchor the prompt to.
        if (assistView == null) {
            return;
        }

        closePopView.show(activity, assistView);
        closePopView.setViewClickListener(closeListener);
        delayHandler.postDelayed(hideCloseRunnable, 5 * 1000);

        fillClosePop(title, content);
    }

    private void fillClosePop(String title, String content) {
        closePopView.setTitle(title);
        closePopView.setContent(content);
        // 0 is the setNext value showMsgPop uses when nothing waits behind a prompt.
        closePopView.setNext(0);
    }

    public void setPingReceiver(AssistView.PingReceiver receiver) {
        // Does nothing before create has built the ball.
        if (assistView != null) {
            assistView.setPingReceiver(receiver);
        }
    }

    @Override
    public void onResult(boolean isMessage, CustomPopContent content) {
        // Results that arrive after the ball was destroyed, or after permission lapsed, are
        // dropped.
        if (!checkPermit(activity) || assistView == null) {
            return;
        }
        if (isMessage) {
            assistView.showDot();
        }
        hasMsg = isMessage;
        popContent = content;
        // If another pop is open, this returns without showing anything; the message then appears
        // through the onClose chain of that pop.
        showMsgPop();
    }

    /* handle touch events start */
    @Override
    public boolean onEvent(final TouchHandler.BallEvent event) {
        // The next state is computed from the state before this event; handleClick also sees that
        // earlier state.
        AssistState next = state.nextState(event);
        Logger.debug("mCurrentState=" + state.getClass() + ",newState=" + next.getClass());

        handleClick(event);

        // Every event drops whatever is pending on mHandler, before the destroyed-view check.
        mHandler.removeCallbacksAndMessages(null);


        // Also true after a drop-close, because destroy nulls assistView and closeArea.
        if (assistView == null || closeArea == null) {
            Logger.debug("accept mAssistView has been destroy");
            return false;
        }

        // turn into next state
        if (next instanceof AssistBehavior) {
            ((AssistBehavior) next).attachTouchListener(this, mHandler);
        }

        // An event counts only if it moves the machine to a different state by equals; otherwise
        // it is rejected and reported as false.
        final boolean accepted = !next.equals(state);

        if (accepted) {
            // May destroy the ball and set dropClosed.
            handleDragDrop(event);
        }

        if (!dropClosed && accepted) {
            // Animates the ball into the new state and, when done, moves each open pop to match
            // it.
            state.onTransition(assistView, next, new AssistState.DoneCallback() {
                @Override
                public void onDone() {
                    if (!closePopView.isClosed()) {
                        closePopView.updatePosition(next);
                    }
                    if (!msgPopView.isClosed()) {
                        msgPopView.updatePosition(next);
                    }
                    if (!delayPopView.isClosed()) {
                        delayPopView.updatePosition(next);
                    }
                }
            });
            state = next;
        }
        if (accepted) {
            // The stored state follows the machine even after a drop-close, when no animation ran.
            state = next;
        } else {
            System.out.println("--------- State machine reject event ---------- \n");
        }
        // TouchHandler stores the answer for Touch and LongPress as longPressed, and a true answer
        // suppresses the later Click.
        return accepted;

    }

    /**
     * Requires ballRecord to exist, which only createViews sets.
     */
    public BallClickStore recordForUid(String uid) {
        ballRecord.setKeyPrefix(uid);
        return ballRecord;
    }

    public void create() {
        // An existing ball is only re-shown with a new close area; otherwise the permit and user
        // checks gate building a new one.
        if (assistView != null) {
            rebuildCloseArea();
            show();
        } else if (checkPermit(activity)) {

            if (!isUserReady()) {
                Logger.debug("isUserReady is false,can't create");
                return;
            }

            createViews();
        } else {
            Logger.error("isContextAndConfigPermit is false,can't create");
        }
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Removes the ball and close area from their windows at once. If any step throws, the rest of
     * the teardown is skipped and only logged.
     */
    public void destroy() {
        try {
            //释放WindowManager持有的View
            if (assistView != null && assistView.getWindowManager() != null) {
                assistView.release();
                assistView.getWindowManager().removeViewImmediate(assistView);
                assistView = null;
            }
            // The close area is removed too when the activity is finishing, the usual teardown.
            if (closeArea != null && closeArea.getWindowManager() != null) {
                closeArea.getWindowManager().removeViewImmediate(closeArea);
                closeArea = null;
            }
            mHandler.removeCallbacksAndMessages(null);
            releasePops();
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.error("destroy mAssistView and mCloseArea and popView fail");
        }
        Logger.debug("destroy mAssistView and mCloseArea and popView");
    }

    public AssistState getState() {
        return state;
    }

    /**
     * Only pops that are open get hidden, so closed pops are not made visible again by show.
     */
    public void hide() {
        if (assistView != null) {
            assistView.setVisibility(View.GONE);
        }
        if (closePopView != null && !closePopView.isClosed()) {
            closePopView.setVisibility(View.GONE);
        }
        if (msgPopView != null && !msgPopView.isClosed()) {
            msgPopView.setVisibility(View.GONE);
        }
        if (delayPopView != null && !delayPopView.isClosed()) {
            delayPopView.setVisibility(View.GONE);
        }
    }

    public BallClickStore getBallRecord() {
        return ballRecord;
    }

    /**
     * Resets the ball to ShowState. The first click is recorded, and it shows the prompt only if
     * the ball was never dragged; then the message pop is repositioned.
     */
    public void restoreBall() {
        if (assistView == null) {
            return;
        }
        initState();
        if (!ballRecord.isBallClicked()) {
            ballRecord.markBallClicked();
            if (!ballRecord.isBallDragged()) {
                showClosePop(ResUtils.getString("m4399_ope_pop_clock_prompt"),
                        ResUtils.getString("m4399_ope_pop_clock_prompt_content"));
            }
        }
        bindMsgPop();
    }

    /**
     * Resets the ball to ShowState, swaps the custom content into the message pop and repositions
     * it.
     */
    public void restoreCustomBall() {
        if (assistView == null) {
            return;
        }
        initState();
        showCustomPop();
        bindMsgPop();
    }

    public void setActivity(Activity activity) {
        // Later intents, toasts and pop shows go through this activity.
        this.activity = activity;
    }

    public void show() {
        // Mirrors hide: the ball and only the open pops become visible again.
        if (assistView != null) {
            assistView.setVisibility(View.VISIBLE);
        }
        if (closePopView != null && !closePopView.isClosed()) {
            closePopView.setVisibility(View.VISIBLE);
        }
        if (msgPopView != null && !msgPopView.isClosed()) {
            msgPopView.setVisibility(View.VISIBLE);
        }
        if (delayPopView != null && !delayPopView.isClosed()) {
            delayPopView.setVisibility(View.VISIBLE);
        }
    }
}
