/*
 * Shows the user's coupons and lets them claim the ones still marked as claimable. onCreateView
 * stops early when SdkStateChecker reports no config; otherwise it binds views, then initData
 * registers with the coupon delay manager, creates the model and adapter and loads or reuses the
 * list, and bindEvents wires the clicks. requestCoupons fetches through CouponModel, places the
 * manager's held coupons ahead of the fetched ones, asks the manager to delay them, then calls
 * refreshView. update applies the delays from manager notifications to the matching coupons, and
 * onDestroy removes the observer that initData added.
 */
package cn.m4399.operate.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.m4399.common.ActionResult;
import cn.m4399.common.ResultCallback;
import cn.m4399.operate.common.SdkStateChecker;
import cn.m4399.operate.common.ToastUtils;
import cn.m4399.operate.control.coupon.CouponDelayManager;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.ui.widget.CouponAdapter;
import cn.m4399.recharge.model.Coupon;
import cn.m4399.recharge.model.CouponModel;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResUtils;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the user's coupons and observes the coupon manager, whose notifications carry the delays left
 * keyed by user and serial.
 */
public class CouponListFragment extends CouponBaseFragment implements Observer {
    /**
     * Created in initData over the initial list; fillList hands it the current list through
     * updateData because requestCoupons may replace the coupons reference.
     */
    private CouponAdapter couponAdapter;

    /**
     * The coupon is taken from the list at the tap, so the callback marks it even if a refresh
     * replaced the list meanwhile.
     */
    private void receiveCoupon(final View mask, final int couponListIndex) {
        // The mask's enabled flag guards against a request already in flight. It is disabled here
        // and re-enabled only after a failure other than 10709, so a double tap sends one request.
        if (!mask.isEnabled()) {
            return;
        }
        mask.setEnabled(false);
        final Coupon coupon = coupons.get(couponListIndex);

        getCouponDelayManager().drawCoupon(coupon.getSerial(),
                new ResultCallback() {
                    @Override
                    public void onResult(ActionResult result) {
                        ToastUtils.show(getActivity(), result.getMessage());
                        // Success removes the serial from the manager and flags the coupon as
                        // newly received. Code 10709 is also marked received, but without that
                        // flag. Any other failure shows the message and lets the coupon be tapped
                        // again.
                        if (result.isSuccess()) {
                            getCouponDelayManager().removeCoupon(coupon.getSerial());
                            coupon.setNewlyReceived(true);
                        } else if (result.getCode() != 10709) {
                            mask.setEnabled(true);
                            return;
                        }
                        coupon.setReceived(true);
                        couponAdapter.notifyDataSetChanged();
                    }
                });
    }

    private SdkCore getOperateManager() {
        return SdkCore.getInstance();
    }

    private CouponDelayManager getCouponDelayManager() {
        return SdkCore.getInstance().getCouponDelayManager();
    }

    /**
     * The uid forms the prefix of the keys that update looks up.
     */
    private String getUid() {
        return getOperateManager().getUserInfo().getUid();
    }

    @Override
    protected void back() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getFragments().size() == 1) { // 仅一个(卡券列表)fragment
            getActivity().finish();
        } else {
            fm.popBackStack();
        }
    }

    @Override
    protected void bindEvents() {
        updateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the refresh as user-started so that a successful fetch shows the update
                // toast.
                manualRefresh = true;
                requestCoupons();
            }
        });

        leftNavLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        // Both the more link and the no-more panel open the same how-to-get page.
        couponMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHowToGet();
            }
        });

        noMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHowToGet();
            }
        });

        bindItemClick();
    }

    @Override
    protected void fillList() {
        couponAdapter.updateData(coupons);
    }

    @Override
    protected void bindItemClick() {
        couponListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes coupons directly; the adapter is given the same list
                // through fillList.
                Coupon coupon = coupons.get(position);
                View mask = view.findViewById(ResUtils.getId("coupon_get_mask"));

                // A visible mask means the coupon can still be claimed. Otherwise the checks run
                // in order (normal coupon, different game key, overdue), and only the first match
                // shows a toast.
                if (mask != null && mask.getVisibility() == View.VISIBLE) {
                    receiveCoupon(mask, position);
                } else {
                    if (coupon.isNormal()) {
                        ToastUtils.show(getActivity(), ResUtils.getString("m4399_ope_coupon_normal"));
                    } else if (!coupon.getGameKey().equals(SdkCore.getInstance().getGameInfo().getGameKey())) {
                        ToastUtils.show(getActivity(), ResUtils.getString("m4399_ope_coupon_game_diff"));
                    } else if (coupon.isOverdue()) {
                        ToastUtils.show(getActivity(), ResUtils.getString("m4399_ope_coupon_overdue"));
                    } else {
                        coupon.isLocked();
                    }
                }
            }
        });
    }

    @Override
    protected void requestCoupons() {
        // setFillAfter keeps the spinner on its last frame; the animation is cleared when the
        // fetch returns, whether it succeeded or not.
        loadingAnimation.setFillAfter(true);
        updateImage.startAnimation(loadingAnimation);
        couponModel.fetch(new ResultCallback() {
            @Override
            public void onResult(ActionResult rs) {
                updateImage.clearAnimation();

                if (rs.isSuccess()) {
                    // When the manager holds coupons, a new list is built with those first and the
                    // fetched ones after; for example, 2 held and 5 fetched give 7 items, with the
                    // held ones at positions 0 and 1. delayCoupon is then requested and its result
                    // is only logged. Otherwise the model's list is used as is.
                    if (getCouponDelayManager().getCoupons().size() > 0) {
                        coupons = new ArrayList<>();
                        coupons.addAll(getCouponDelayManager().getCoupons());
                        coupons.addAll(couponModel.getCoupons());

                        SdkCore.getInstance().getCouponDelayManager().delayCoupon(new ResultCallback() {
                            @Override
                            public void onResult(ActionResult rs) {
                                Logger.debug("CouponListFragment request delay coupon finished");
                            }
                        });
                    } else {
                        coupons = couponModel.getCoupons();
                    }
                    refreshView();
                    // The success toast appears only when manualRefresh has been set by the update
                    // button.
                    if (manualRefresh) {
                        ToastUtils.show(getActivity(), ResUtils.getString("m4399_ope_coupon_upd_suc"));
                    }
                } else {
                    ToastUtils.show(getActivity(), rs.getMessage());
                    // A failed fetch shows the server message and switches to the network-error
                    // view.
                    showNetworkError();
                }
            }
        }, new CouponModel.CouponFilterCallback() {
            @Override
            public boolean accept(int channelId, int couponChannel) {
                // Accepts every channel pair, so the model keeps all fetched coupons.
                return true;
            }
        });
    }

    @Override
    protected void initData() {
        getCouponDelayManager().addObserver(this);
        // An existing model is kept, for example when the view is recreated on the same fragment
        // instance.
        if (couponModel == null) {
            couponModel = new CouponModel();
        }
        couponAdapter = new CouponAdapter(getActivity(), coupons);
        couponListView.setAdapter(couponAdapter);

        // The coupons field outlives the view, so a recreated view shows the held coupons without
        // fetching them again.
        if (coupons.size() > 0) {
            refreshView();
        } else {
            requestCoupons();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // When exitIfNoConfig returns true, the default null view is returned and no views are
        // bound.
        if (SdkStateChecker.exitIfNoConfig(getActivity())) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        View view = inflater.inflate(ResUtils.getLayoutId("m4399_ope_coupon_fragment"),
                container, false);

        // bindViews must come first: initData sets the adapter on couponListView and may call
        // requestCoupons, which uses updateImage and loadingAnimation.
        super.bindViews(view);
        initData();
        bindEvents();

        return view;
    }

    @Override
    public void onDestroy() {
        // Removing the observer here stops the manager from notifying a destroyed fragment.
        getCouponDelayManager().deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void update(Observable observable, Object data) {
        Logger.info(String.valueOf(data));
        boolean toUpdate = false;

        // Notifications carry a JSONObject keyed "uid-serial"; for uid 1001 and serial abc the key
        // is "1001-abc". A null payload is ignored.
        JSONObject serials = (JSONObject) data;
        if (serials == null) {
            return;
        }

        try {
            for (Coupon coupon : coupons) {
                String key = getUid() + "-" + coupon.getSerial();
                Object delay = serials.has(key) ? serials.get(key) : null;
                if (delay != null) {
                    // The stored value must be an Integer, because the cast from Object unboxes
                    // it.
                    coupon.setDelay((int) delay);
                    toUpdate = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The list is redrawn only when at least one coupon received a delay.
        if (toUpdate) {
            couponAdapter.notifyDataSetChanged();
        }
    }
}
