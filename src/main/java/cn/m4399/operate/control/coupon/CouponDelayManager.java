/*
 * Tracks server-delayed coupons and a per-coupon countdown in seconds, keyed "uid-serial" in a
 * JSONObject and persisted in SdkCore under "uid-DELAY-COUPON". delayCoupon fetches the coupons,
 * replaces the list and calls restartCountDown. That call rebuilds the map from the coupons,
 * overlays the saved values, and starts a chain of 1106 messages on the main looper, one per
 * second. Each tick decrements positive delays, saves them, and notifies observers with the map.
 * It then turns delays that reached 0 into -1 and shows a hint banner, rescheduling itself until
 * the largest delay is 0. drawCoupon posts a single draw request and reports through
 * ResultCallback without touching the list or the countdown.
 */
package cn.m4399.operate.control.coupon;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.m4399.common.ActionResult;
import cn.m4399.common.ResultCallback;
import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.support.ApiUrls;
import cn.m4399.operate.support.RequestSigner;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.ui.widget.HintBannerView;
import cn.m4399.recharge.model.Coupon;
import com.loopj.android.http.JsonHttpResponseHandler;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 代金券延期管理中心
 * 
 *
 */
public class CouponDelayManager extends Observable {

    /**
     * Holds the coupons from the last successful delayCoupon response. Every onSuccess clears it,
     * even when the response is rejected.
     */
    private ArrayList<Coupon> coupons = new ArrayList<Coupon>();
    /**
     * Values are seconds left. 0 marks a coupon that expired on this tick, and -1 marks one whose
     * expiry was already announced.
     */
    private JSONObject remainingDelays = new JSONObject();
    /**
     * 代金券延时倒计时定时器
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 倒计时消息
                case 1106:
                    // Decrement first, so the persisted and broadcast values are the post-tick
                    // ones. For a single delay of 2, observers see 1 and then 0. On the second
                    // tick hasExpired sets it to -1 and shows the banner, and the max becomes 0,
                    // so the chain stops. The stored value stays 0 because the save ran before the
                    // -1 was set.
                    countDown();
                    // 存储
                    persistDelays();

                    setChanged();
                    notifyObservers(remainingDelays);
                    Logger.verbose("current remain delays:" + remainingDelays.toString());

                    // 倒计时有终结者, 展示提示横幅
                    if (hasExpired()) {
                        HintBannerView.create();
                    }

                    // Each tick schedules the next, so the chain ends only here or through
                    // stopCountDown.
                    if (maxRemainingDelay() > 0) {
                        // 延时消息
                        Message delayMsg = handler.obtainMessage(1106);
                        handler.sendMessageDelayed(delayMsg, 1 * 1000);
                    } else {
                        stopCountDown();
                    }
                    break;

                default:
                    break;
            }

            // Runs for every message, including ones with other what values.
            super.handleMessage(msg);
        }
    };

    /**
     * 更新延时时间MAP
     */
    private void resetDelayMap() {
        // Discards previous values and seeds each key with the coupon's own delay. Two coupons
        // with the same serial share one key, and the last one wins.
        remainingDelays = new JSONObject();
        for (Coupon coupon : coupons) {
            try {
                remainingDelays.put(getUid() + "-" + coupon.getSerial(), coupon.getDelay());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 恢复代金券倒计时, 包括恢复延时时间和开启倒计时
     */
    private void restartCountDown() {
        // Clears any queued tick first, so calling this again does not leave two chains running at
        // once.
        stopCountDown();
        restoreDelays();
        if (maxRemainingDelay() > 0) {
            postCountDownTick();
        } else {
            Logger.info("you do not need to count down");
        }
    }

    private void postCountDownTick() {
        Message msg = handler.obtainMessage(1106);
        handler.sendMessage(msg);
    }

    /**
     * 存储当前倒计时
     */
    private void persistDelays() {
        String key = getUid() + "-DELAY-COUPON";
        // An empty map removes the stored key instead of saving "{}".
        if (remainingDelays.length() == 0) {
            getStore().removeProperty(key);
        } else {
            getStore().setProperty(key, remainingDelays.toString());
        }
    }

    /**
     * 读取已保存的倒计时
     * 
     * @return JSONObject 实例
     */
    private JSONObject loadSavedDelays() {
        String key = getUid() + "-DELAY-COUPON";
        String delays = getStore().get(key, "");
        // A missing or unparseable entry yields an empty object, so restoreDelays keeps the
        // coupons' own delays.
        if (TextUtils.isEmpty(delays)) {
            return new JSONObject();
        }

        try {
            return new JSONObject(delays);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private boolean hasExpired() {
        boolean hasExpired = false;
        Iterator<String> it = remainingDelays.keys();
        try {
            while (it.hasNext()) {
                String key = it.next();
                int delay = (Integer) remainingDelays.get(key);
                // 已到期的延时置为-1, 以免重复提示
                if (delay == 0) {
                    remainingDelays.put(key, -1);
                    hasExpired = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return hasExpired;
    }

    /**
     * 获取所有延期兑换券中的最大延期
     * 
     * @return int
     */
    private int maxRemainingDelay() {
        // Starts at 0, so an empty map, or one holding only 0 and -1 values, returns 0 and the
        // countdown stops.
        int maxDelay = 0;
        try {
            Iterator<String> iterator = remainingDelays.keys();
            while (iterator.hasNext()) {
                int delay = (Integer) remainingDelays.get(iterator.next());
                if (delay > maxDelay) {
                    maxDelay = delay;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return maxDelay;
    }

    private SdkCore getStore() {
        return SdkCore.getInstance();
    }

    /**
     * 递减所有延时时间(秒)
     */
    private void countDown() {
        try {
            Iterator<String> keys = remainingDelays.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                int delay = (Integer) remainingDelays.get(key);
                // The guard keeps 0 and -1 from going further negative.
                if (delay > 0) {
                    remainingDelays.put(key, delay - 1);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String getUid() {
        // Keys are scoped by the current uid, so a different user reads and writes a separate set
        // of delays.
        return getStore().getUserInfo().getUid();
    }

    public void removeCoupon(String serial) {
        // Drops the delay and rewrites storage before removing from the list. Every coupon with
        // that serial is removed.
        remainingDelays.remove(getUid() + "-" + serial);
        persistDelays();

        Iterator<Coupon> iterator = coupons.iterator();
        while (iterator.hasNext()) {
            Coupon coupon = iterator.next();
            if (coupon.getSerial().equals(serial)) {
                iterator.remove();
            }
        }
    }

    /**
     * 是否有满足条件的代金券
     * 
     * @return boolean
     */
    public boolean hasCoupons() {
        // Based on the coupon list, not on whether any delay is still running.
        return getCoupons().size() > 0;
    }

    /**
     * 延期已领取的代金券.
     * 
     */
    public void delayCoupon(final ResultCallback callback) {
        HttpClient client = new HttpClient();
        Map<String, String> params = new HashMap<String, String>();
        params.put("state", SdkCore.getInstance().getUserInfo().getState());
        params.put("device", SdkCore.getInstance().buildInfoJsonWithUser());

        Logger.debug("Try to delay coupon: [%s, %s]", ApiUrls.DELAY_COUPON,
                params.toString());
        // The params are signed with RequestSigner.sign for this URL before posting. Every failure
        // is reported with status 2.
        client.post(ApiUrls.DELAY_COUPON, RequestSigner.sign(params, ApiUrls.DELAY_COUPON),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                            Throwable throwable) {
                        Logger.debug("delay coupon, onFailure: [ statusCode=" + statusCode
                                + ", responseString=" + responseString + "]");
                        callback.onResult(new ActionResult(2, false, ""));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                            JSONObject errorResponse) {
                        Logger.debug("delay coupon, onFailure: [ statusCode=" + statusCode
                                + ", errorResponse=" + errorResponse + "]");
                        callback.onResult(new ActionResult(2, false, ""));
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        // The list is cleared before the response is checked, so a null, rejected
                        // or empty result leaves no coupons. The countdown map is not touched on
                        // those paths.
                        coupons.clear();
                        if (response == null) {
                            Logger.info("request error,response is null,statusCode is" +
                                    statusCode);
                            callback.onResult(new ActionResult(2, false, ""));
                            return;
                        }
                        JSONArray results = response.optJSONArray("result");
                        String message = response.optString("message", "");

                        // Success requires code 200 and a non-empty "result" array.
                        if (response.optInt("code") != 200 || results == null
                                || results.length() <= 0) {
                            Logger.info("you do not have any delay coupon:" + message);
                            callback.onResult(new ActionResult(2, false, message));
                            return;
                        }

                        for (int i = 0; i < results.length(); i++) {
                            JSONObject delayCoupon = results.optJSONObject(i);
                            Coupon coupon = Coupon.fromJson(delayCoupon);
                            coupons.add(coupon);
                        }
                        // 重启延时倒计时
                        restartCountDown();

                        callback.onResult(new ActionResult(0, true, message));
                    }
                });
    }

    /**
     * 再领取代金券.
     * 
     * @param callback
     */
    public void drawCoupon(String cid, final ResultCallback callback) {
        HttpClient client = new HttpClient();
        Map<String, String> params = new HashMap<String, String>();
        params.put("cid", cid);
        params.put("uid", SdkCore.getInstance().getUserInfo().getUid());

        Logger.debug("Try to delay coupon: [%s, %s]", ApiUrls.DRAW_COUPON, params.toString());
        client.post(ApiUrls.DRAW_COUPON, RequestSigner.sign(params, ApiUrls.DRAW_COUPON),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                            Throwable throwable) {
                        Logger.debug("delay coupon, onFailure: [ statusCode=" + statusCode
                                + ", responseString=" + responseString + "]");
                        callback.onResult(new ActionResult(2, false, ResUtils
                                .getString("m4399_rec_coupon_draw_exception")));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                            JSONObject errorResponse) {
                        Logger.debug("delay coupon, onFailure: [ statusCode=" + statusCode
                                + ", errorResponse=" + errorResponse + "]");
                        callback.onResult(new ActionResult(2, false, ResUtils
                                .getString("m4399_rec_coupon_draw_exception")));
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.debug("delay coupon, onSuccess: [ statusCode=" + statusCode
                                + ", response=" + response + "]");
                        if (response == null) {
                            callback.onResult(new ActionResult(2, false, ResUtils
                                    .getString("m4399_rec_coupon_draw_exception")));
                            return;
                        }

                        int code = response.optInt("code");
                        String message = response.optString("message", "");
                        if (code != 200) {
                            // The server's own code is passed through as the result status, unlike
                            // the fixed status 2 used for other failures.
                            callback.onResult(new ActionResult(code, false, message));
                            return;
                        }

                        // On success the message comes from a resource string, not from the
                        // server's "message".
                        callback.onResult(new ActionResult(0, true, ResUtils
                                .getString("m4399_ope_draw_coupon_success")));
                    }
                });
    }

    public void stopCountDown() {
        // Removes the queued tick, which ends the chain since no further tick gets scheduled.
        handler.removeMessages(1106);
    }

    @Override
    public void addObserver(Observer observer) {
        super.addObserver(observer);
    }

    /**
     * 恢复已经缓存的延时.
     */
    public void restoreDelays() {
        // 清空
        resetDelayMap();

        // 读取
        JSONObject savedDelayMap = loadSavedDelays();

        // 从已保存的延时映射中更新已经解析的代金券
        try {
            // Only keys of the current coupons are taken from the saved map. Saved entries for
            // other serials are dropped and are overwritten at the next persist.
            Iterator<String> iterator = remainingDelays.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // isNull is also true for absent keys, so those coupons keep their own delay.
                if (!savedDelayMap.isNull(key)) {
                    remainingDelays.put(key, savedDelayMap.get(key));
                }
            }

            // 更新代金券的延时
            for (Coupon coupon : coupons) {
                // Writes the merged value back to each coupon. For example, a coupon with delay
                // 300 and a saved value of 120 ends with 120 in both the map and the coupon.
                Object delay = remainingDelays.get(getUid() + "-" + coupon.getSerial());
                if (delay != null) {
                    coupon.setDelay((Integer) delay);
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取所有延期兑换券中的最小延期
     * 
     * @return int
     */
    public int minRemainingDelay() {
        // An empty map returns this 86400 start value. Expired entries at -1 are included, so any
        // announced coupon makes the result -1.
        int minDelay = 86400;
        String key;
        try {
            Iterator<String> iterator = remainingDelays.keys();
            while (iterator.hasNext()) {
                key = iterator.next();
                int delay = (Integer) remainingDelays.get(key);
                if (delay < minDelay) {
                    minDelay = delay;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return minDelay;
    }

    public ArrayList<Coupon> getCoupons() {
        return coupons;
    }

    @Override
    public synchronized void deleteObserver(Observer observer) {
        super.deleteObserver(observer);
    }
}
