/*
 * Counts down on the main looper with a runnable that reposts itself each second, and polls the
 * server for the order every third second. The first terminal answer, or the time running out,
 * reports one PayResult to the listener. The done flag is shared by the tick, the poll answers and
 * onDestroy. Each reporting path checks it first, so a result is reported once and nothing reports
 * after the page is destroyed.
 */
package cn.m4399.recharge.ui.fragment.other;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.common.http.HttpClient;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.RechargeModel;
import cn.m4399.recharge.model.callback.ResultListener;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * The status page of an order paid outside the SDK (SMS, Alipay, the browser...): it asks the pay
 * server for the order's state every few seconds while it counts down. Paid gives 9000, failed
 * 6002; when the time is up the order is still being confirmed (9001).
 */
public class SmsTimerFragment extends BaseFragment {
    /**
     * With one tick a second, the page shows 60 down to 1 and finishes on the tick that sees 0,
     * about 61 seconds after the start.
     */
    private static final int SECONDS = 60;
    /**
     * A poll happens when secondsLeft is a multiple of this, at 60, 57 ... 3, which is 20 requests
     * in all.
     */
    private static final int POLL_EVERY = 3;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ResultListener resultListener;
    private String orderId;
    private int secondsLeft = SECONDS;
    /**
     * Set before the listener is called and on destroy; the tick and the poll answers both check
     * it before doing anything.
     */
    private boolean done;
    private TextView timerView;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (done) {
                return;
            }
            // Reached one second after 1 was shown; the order is then reported as still being
            // confirmed.
            if (secondsLeft <= 0) {
                finish(9001);
                return;
            }
            if (secondsLeft % POLL_EVERY == 0) {
                poll();
            }
            timerView.setText(String.valueOf(secondsLeft));
            secondsLeft--;
            // Reposts itself; removeCallbacks in finish and onDestroy breaks this chain.
            handler.postDelayed(this, 1000);
        }
    };

    public void setResultListener(ResultListener listener) {
        resultListener = listener;
    }

    private void finish(int code) {
        done = true;
        handler.removeCallbacks(tick);
        // resultListener must be set before any result arrives, or this call throws
        // NullPointerException; the result's message and hint are null.
        resultListener.onResult(new PayResult(getPayType(), code, null, orderId, null));
    }

    /**
     * Sends the order id with uid, token and game union. Answers with a state other than 1 or 2,
     * and failed requests, leave the countdown running.
     */
    private void poll() {
        RequestParams params = new RequestParams();
        params.put("porder", orderId);
        params.put("uid", RechargeModel.getInstance().getUid());
        params.put("token", RechargeModel.getInstance().getToken());
        params.put("game_union", RechargeSettings.getInstance().getGameUnion());
        new HttpClient().post("https://pay.sdk.example/sdk_pay_notify.php?ac=status", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        String state = response.optString("order_stat");
                        // done is checked again because an answer can arrive after the timer or an
                        // earlier answer has already finished the page.
                        if (!done && "1".equals(state)) {
                            finish(9000);
                        } else if (!done && "2".equals(state)) {
                            finish(6002);
                        }
                    }
                });
    }

    @Override
    protected void initData() {
        orderId = getArguments().getString("porder");
    }

    @Override
    protected void initViews() {
        timerView = (TextView) findViewByName("timer_seconds");
        ((TextView) findViewByName("timer_order")).setText(orderId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (checkPageValid()) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        rootView = inflater.inflate(getLayoutRes("m4399_rec_page_sms_timer"), container, false);
        initViews();
        // Starts the countdown only on the own-layout path; the first tick runs at once, showing
        // 60 without waiting a second.
        handler.post(tick);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops further ticks and turns late poll answers into no-ops once the page is destroyed.
        done = true;
        handler.removeCallbacks(tick);
    }
}
