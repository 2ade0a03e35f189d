/*
 * Lets the user choose a coupon, or none, for the current recharge, then finishes with result code
 * 1002. The choice is not put in the result intent. It is stored on the order's CouponModel
 * through setSelectedSerial: the coupon's serial, or "-2" for none. onCreateView reads the current
 * serial, binds the inherited views, then runs initData and bindEvents. initData fills the count
 * and list from coupons loaded earlier, or requests them. Loading goes through CouponModel.load
 * with a filter that accepts every price pair.
 */
package cn.m4399.recharge.ui.fragment.other;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.common.ActionResult;
import cn.m4399.common.ResultCallback;
import cn.m4399.operate.common.ToastUtils;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.fragment.CouponBaseFragment;
import cn.m4399.operate.ui.widget.CouponSelectAdapter;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.core.SdkContext;
import cn.m4399.recharge.model.Coupon;
import cn.m4399.recharge.model.CouponModel;
import cn.m4399.recharge.model.RechargeModel;
import cn.m4399.recharge.utils.common.ResUtils;
import cn.m4399.operate.common.SdkStateChecker;

/**
 * 优惠券选择界面。
 */

public class CouponSelectFragment extends CouponBaseFragment {

    private CouponSelectAdapter couponAdapter;
    /**
     * Replaced in onCreateView by the CouponModel's serial before initData reads it. "-2" marks
     * the no-coupon choice and ticks that row.
     */
    private String selectedSerial = "-3";
    private TextView countText;
    private ImageView noUseImage;

    public CouponSelectFragment() {
    }

    @Override
    protected void back() {
        getActivity().finish();
    }

    @Override
    protected void bindEvents() {

        updateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marking the refresh as manual makes a successful load show a confirmation toast.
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

        // 不使用优惠券点击事件
        noUseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent result = new Intent();
                RechargeModel.getInstance().getCouponModel().setSelectedSerial("-2");
                // The intent carries no extras; the choice is on the CouponModel set above.
                CouponSelectFragment.this.getActivity().setResult(1002, result);
                CouponSelectFragment.this.getActivity().finish();
            }
        });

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
    protected void showHowToGet() {
        Intent intent = new Intent(getActivity(), UserCenterActivity.class);
        // The more and no-more rows both open the user center with FRG_TYPE 3.
        intent.putExtra("FRG_TYPE", 3);
        getActivity().startActivity(intent);
    }

    @Override
    protected void fillList() {
        couponAdapter.updateData(coupons);
    }

    @Override
    protected void bindItemClick() {
        couponListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long arg3) {
                // position indexes the coupons list behind the adapter, so the tapped row's serial
                // is the one stored.
                Coupon coupon = coupons.get(position);
                RechargeModel.getInstance().getCouponModel().setSelectedSerial(coupon.getSerial());
                Intent result = new Intent();
                getActivity().setResult(1002, result);
                getActivity().finish();
            }
        });
    }

    @Override
    protected void requestCoupons() {

        // The refresh icon spins until the load callback clears it, on success or on failure.
        loadingAnimation.setFillAfter(true);
        updateImage.startAnimation(loadingAnimation);

        couponModel.load(new ResultCallback() {
            @Override
            public void onResult(ActionResult result) {
                updateImage.clearAnimation();
                // A success replaces the coupons list and redraws through refreshView. A failure
                // shows the message in a toast and switches to the network error state.
                if (result.isSuccess()) {
                    coupons = couponModel.getCoupons();
                    refreshView();
                    if (manualRefresh) {
                        ToastUtils.show(getActivity(), ResUtils.getString("m4399_ope_coupon_upd_suc"));
                    }
                } else {
                    ToastUtils.show(getActivity(), result.getMessage());
                    showNetworkError();
                }
            }
        }, new CouponModel.CouponFilterCallback() {
            @Override
            public boolean accept(int price, int couponPrice) {
                return true; //accept all
            }
        });
    }

    @Override
    protected void initData() {
        // selectedSerial has already been read by onCreateView, which calls initData only after
        // that.
        if (selectedSerial.equals("-2")) {// 不使用优惠券
            noUseImage.setImageResource(ResUtils.getDrawableId("m4399_rec_coupon_chosed"));
        } else {
            noUseImage.setImageResource(ResUtils.getDrawableId("m4399_rec_coupon_unchosed"));
        }
        // couponModel is assigned here, before requestCoupons below may use it.
        couponModel = RechargeModel.getInstance().getCouponModel();
        // 显示当前可用优惠券个数
        String couponNumber = String.format(ResUtils.getString("m4399_rec_coupon_number"),
                "<font color='#ff2c2c'> " + couponModel.getCoupons().size() + " </font>");
        countText.setText(Html.fromHtml(couponNumber));
        couponAdapter = new CouponSelectAdapter(getActivity(), coupons);
        couponAdapter.setSelectedSerial(selectedSerial);
        couponListView.setAdapter(couponAdapter);

        if (coupons.size() > 0) { // coupon may be get before.
            refreshView();
        } else {
            requestCoupons();
        }
    }

    protected void onLayoutReady() {
    }

    /**
     * Returns true when the page must not be built. That happens when exitIfNoConfig returns true,
     * or when the SDK context or settings are missing or not ready, in which case a toast is shown
     * and the activity finishes.
     */
    protected boolean isPageExpired() {
        SdkContext regContext = SdkContext.getInstance();
        RechargeSettings settings = RechargeSettings.getInstance();
        boolean ok = false;
        if (SdkStateChecker.exitIfNoConfig(getActivity())) {
            ok = true;
        } else if (regContext == null || SdkContext.getInstance() == null
                || settings == null || !settings.isReady()) {
            ToastUtils.show(getActivity(), "页面已过期");
            getActivity().finish();
            ok = true;
        } else {
            ok = false;
        }
        return ok;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (isPageExpired()) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        View view = inflater.inflate(
                ResUtils.getLayoutId("m4399_ope_coupon_select_fragment"),
                container, false);

        selectedSerial = RechargeModel.getInstance().getCouponModel().getSelectedSerial();

        // The inherited views are bound first. This class's own views are found next, and all of
        // them must exist before initData and bindEvents run.
        super.bindViews(view);

        TextView title = (TextView) view.findViewById(ResUtils.getId("title"));
        title.setText(ResUtils.getString("m4399_ope_usercenter_coupon_center"));

        countText = (TextView) view.findViewById(ResUtils.getId("coupon_number_tv"));
        noUseImage = (ImageView) view.findViewById(ResUtils.getId("no_use_img"));

        onLayoutReady();
        initData();
        bindEvents();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
