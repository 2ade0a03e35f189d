/*
 * Talks to the coupon server and keeps this order's coupon state. Every request goes through post,
 * which appends the action name to the base address, sends the user's uid, token and game union,
 * and turns the reply into an ActionResult for the caller. load replaces the list of coupons
 * offered. consume locks the chosen coupon before the order is placed, and report sends how the
 * payment ended; both find the coupon through Order.getCoupon. The chosen serial starts at "-3"
 * and is set by the coupon chooser.
 */
package cn.m4399.recharge.model;

import cn.m4399.common.ActionResult;
import cn.m4399.common.ResultCallback;
import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.info.UserInfo;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.recharge.utils.common.ResUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's coupons for this game: the list the coupon server gives, the one chosen ("-2" none,
 * "-3" not chosen yet), and its use by an order (consume before ordering, report the result).
 */
public class CouponModel {
    private static final String URL = "https://pay.sdk.example/sdk_pay_notify.php?ac=";

    public interface CouponFilterCallback {
        /** Whether a coupon usable from rawPrice on, worth couponPrice, is offered. */
        boolean accept(int rawPrice, int couponPrice);
    }

    private List<Coupon> coupons = new ArrayList<Coupon>();
    private String selectedSerial = "-3";
    private boolean couponSupported;
    private String howToGetUrl = "";

    /**
     * Reads the user and game info from SdkCore at call time, so each request carries the current
     * login.
     */
    private static RequestParams userParams() {
        UserInfo user = SdkCore.getInstance().getUserInfo();
        RequestParams params = new RequestParams();
        params.put("uid", user.getUid());
        params.put("token", user.getAccessToken());
        params.put("game_union", SdkCore.getInstance().getGameInfo().getGameUnion());
        return params;
    }

    private static void post(String ac, RequestParams params, final ResultCallback callback) {
        new HttpClient().post(URL + ac, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A reply succeeds only when "stat" is exactly "success", giving code 0; any other
                // reply gets code 1. Both carry "msg" and the whole JSON as data.
                boolean ok = "success".equals(response.optString("stat"));
                callback.onResult(new ActionResult(ok ? 0 : 1, ok, response.optString("msg"), response));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                // Both failure forms, with a JSON body or a text body, report the same code 3002
                // with the no-network text.
                callback.onResult(new ActionResult(3002, false, ResUtils.getString("m4399_rec_result_no_network")));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String text, Throwable throwable) {
                callback.onResult(new ActionResult(3002, false, ResUtils.getString("m4399_rec_result_no_network")));
            }
        });
    }

    public void load(final ResultCallback callback, final CouponFilterCallback filter) {
        post("coupon", userParams(), new ResultCallback() {
            @Override
            public void onResult(ActionResult result) {
                // Only a successful reply changes the list, the support flag and the guide
                // address. After a failure the caller still gets the result, and the old values
                // stay.
                if (result.isSuccess()) {
                    JSONObject data = result.getData();
                    couponSupported = data.optBoolean("coupon_supported");
                    howToGetUrl = data.optString("how_to_get_url");
                    List<Coupon> list = new ArrayList<Coupon>();
                    JSONArray items = data.optJSONArray("coupons");
                    for (int i = 0; items != null && i < items.length(); i++) {
                        Coupon c = Coupon.fromJson(items.optJSONObject(i));
                        // Keeps only usable coupons the filter accepts, passing the spending limit
                        // as rawPrice and the coupon's value as couponPrice; the filter must be
                        // non-null whenever coupons come back.
                        if (c.isUsable() && filter.accept(c.getConsumptionLimit(), c.getAmount())) {
                            list.add(c);
                        }
                    }
                    // The new list replaces the old one in a single assignment, so getCoupons
                    // never shows a half-filled list.
                    coupons = list;
                }
                callback.onResult(result);
            }
        });
    }

    public void fetch(ResultCallback callback, CouponFilterCallback filter) {
        load(callback, filter);
    }

    /** Locks the order's coupon on the server; the order is placed only when this succeeds. */
    public void consume(Order order, ResultCallback callback) {
        RequestParams params = userParams();
        // Needs a chosen coupon, because getCoupon returns null when the selected serial matches
        // no coupon in the list.
        params.put("serial", order.getCoupon().getSerial());
        params.put("mark", order.getMark());
        params.put("pay_money", order.getMoney());
        post("coupon_consume", params, callback);
    }

    /** Tells the server how the pay with the coupon ended: 0 ok, 1 processing, 2 cancel, 3 fail. */
    public void report(Order order, int state) {
        RequestParams params = userParams();
        params.put("serial", order.getCoupon().getSerial());
        params.put("mark", order.getMark());
        params.put("state", state);
        // The reply is not read, so report gives the caller no outcome.
        post("coupon_report", params, new ResultCallback() {
            @Override
            public void onResult(ActionResult result) {
            }
        });
    }

    public List<Coupon> getCoupons() {
        return coupons;
    }

    public void setSelectedSerial(String serial) {
        selectedSerial = serial;
    }

    public String getSelectedSerial() {
        return selectedSerial;
    }

    public boolean isCouponSupported() {
        return couponSupported;
    }

    public String getHowToGetUrl() {
        return howToGetUrl;
    }
}
