/*
 * Abstract base for coupon screens that holds the shared views, the loading animation, the coupon
 * model and the coupon list. A subclass must call bindViews with its inflated root before anything
 * else, because every other method here dereferences those view fields. Subclasses then supply
 * loading (initData, requestCoupons), wiring (bindEvents, bindItemClick) and fillList. refreshView
 * switches between the empty state and the list depending on coupons and calls fillList only when
 * there is something to show. couponModel is never created here, so a subclass must assign it
 * before showHowToGet runs.
 */
package cn.m4399.operate.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.common.ToastUtils;
import cn.m4399.operate.ui.widget.ListView4ScrollView;
import cn.m4399.recharge.model.Coupon;
import cn.m4399.recharge.model.CouponModel;
import cn.m4399.recharge.utils.common.NetworkUtils;
import cn.m4399.recharge.utils.common.ResUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class CouponBaseFragment extends Fragment {
    protected RelativeLayout updateLayout;
    protected ImageView updateImage;
    protected LinearLayout couponMoreLayout;
    protected LinearLayout noUseLayout;
    protected Animation loadingAnimation;
    protected LinearLayout noCouponLayout;
    protected TextView noCouponText;
    protected LinearLayout noMoreLayout;
    protected NestedScrollView scrollView;
    protected LinearLayout leftNavLayout;
    protected ImageView couponImage;
    protected ListView4ScrollView couponListView;
    /**
     * Set by a subclass when the user explicitly asks for a refresh; bindViews resets it to false.
     */
    protected boolean manualRefresh;
    protected CouponModel couponModel;

    /**
     * Starts empty so that refreshView and size checks work before any fetch; subclasses may
     * replace the reference with a new list.
     */
    protected List<Coupon> coupons = new ArrayList<Coupon>();

    protected abstract void back();

    protected void bindViews(View root) {
        noUseLayout = (LinearLayout) root.findViewById(ResUtils.getId("coupon_no_use_la"));
        leftNavLayout = (LinearLayout) root.findViewById(ResUtils.getId("navigation_left"));
        couponListView = (ListView4ScrollView) root.findViewById(ResUtils.getId("coupon_lv"));
        noCouponLayout = (LinearLayout) root.findViewById(ResUtils.getId("coupon_no"));
        couponMoreLayout = (LinearLayout) root.findViewById(ResUtils.getId("coupon_more"));
        noMoreLayout = (LinearLayout) root.findViewById(ResUtils.getId("coupon_no_more"));
        updateLayout = (RelativeLayout) root.findViewById(ResUtils.getId("coupon_update"));
        updateImage = (ImageView) root.findViewById(ResUtils.getId("coupon_update_img"));
        noCouponText = (TextView) root.findViewById(ResUtils.getId("coupon_no_tv"));
        scrollView = (NestedScrollView) root.findViewById(ResUtils.getId("coupon_scroll"));
        couponImage = (ImageView) root.findViewById(ResUtils.getId("coupon_dou_img"));
        manualRefresh = false;
        // Uses getContext(), so bindViews only works while the fragment is attached.
        loadingAnimation = AnimationUtils.loadAnimation(getContext(), ResUtils.getAnimId("m4399_rec_loading_anim"));
    }

    protected abstract void bindEvents();

    protected void showHowToGet() {
        // Without a network only a toast is shown and the page is not opened.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            ToastUtils.show(getActivity(), ResUtils.getString("m4399_ope_coupon_network_abnormal"));
            return;
        }

        // Reads the URL from couponModel, which must already be non-null.
        GameCenterLinks.Link link = new GameCenterLinks.Link(getActivity());
        link.setUrl(couponModel.getHowToGetUrl())
                .setTitle(ResUtils.getString("m4399_ope_coupon_how_to_get"))
                .show();
    }

    /**
     * Hides the list and reuses the empty-state layout with network-failure text and image. Unlike
     * the empty case in refreshView, noMoreLayout stays hidden, and couponMoreLayout is left as it
     * was.
     */
    protected void showNetworkError() {
        noCouponLayout.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
        noCouponText.setText(ResUtils.getString("m4399_ope_coupon_network_failure"));
        noMoreLayout.setVisibility(View.GONE);
        couponImage.setImageResource(ResUtils.getDrawableId("m4399_rec_coupon_network_error"));
    }

    protected void refreshView() {
        // With zero coupons the no-coupon image and text are shown together with noMoreLayout, and
        // the list is hidden. Otherwise the list is shown and fillList pushes the data to the
        // subclass's adapter.
        if (coupons.size() == 0) {
            couponMoreLayout.setVisibility(View.GONE);
            noCouponLayout.setVisibility(View.VISIBLE);
            noCouponText.setText(ResUtils.getString("m4399_ope_coupon_no"));
            scrollView.setVisibility(View.GONE);
            couponImage.setImageResource(ResUtils.getDrawableId("m4399_rec_no_coupon"));
            noMoreLayout.setVisibility(View.VISIBLE);
        } else {
            couponMoreLayout.setVisibility(View.VISIBLE);
            noCouponLayout.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            fillList();
        }
    }

    protected abstract void fillList();

    protected abstract void bindItemClick();

    protected abstract void requestCoupons();

    protected abstract void initData();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Returns the default Fragment result, which is null; subclasses inflate their own layout.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

}
