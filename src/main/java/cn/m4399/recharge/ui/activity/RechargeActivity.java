/*
 * Shows the current order from RechargeModel, the pay channels from ChannelManager and the chosen
 * coupon, and starts the payment. onCreate fills in the order texts and picks the starting
 * channel. onResume redraws the channel list, which also sets payType, so a choice made in the
 * channel chooser shows on return. pay either pushes the chosen type's page or hands the order to
 * a pay implementation, with this activity as host. Every page, result pages included, replaces
 * the content area and goes on the back stack.
 */
package cn.m4399.recharge.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.support.FragmentFactory;
import cn.m4399.operate.ui.activity.CommonActivity;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.payimpl.PayBase;
import cn.m4399.recharge.control.payimpl.registry.PayImplRegistry;
import cn.m4399.recharge.core.ChannelManager;
import cn.m4399.recharge.model.Coupon;
import cn.m4399.recharge.model.PayChannel;
import cn.m4399.recharge.model.PayOrder;
import cn.m4399.recharge.model.RechargeModel;
import cn.m4399.recharge.model.callback.PageHost;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.fragment.factory.FragmentCreator;
import cn.m4399.recharge.utils.common.ResUtils;

/**
 * The recharge page: the order's amount, product and account, and the pay types of the config.
 * Paying opens the page of the chosen type, or, for a type without a page, runs it from here. The
 * pages a payment leads to (status, result) are shown over the order.
 */
public class RechargeActivity extends FragmentActivity implements BaseFragment.FragmentCallback, PageHost {
    private int payType;
    private LinearLayout typesView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The orientation is set only once the settings are ready; otherwise the default
        // orientation stays.
        if (RechargeSettings.getInstance().isReady()) {
            setRequestedOrientation(RechargeSettings.getInstance().getOrientation());
        }
        setContentView(ResUtils.getLayoutId("m4399_rec_activity_recharge"));
        PayOrder order = RechargeModel.getInstance();
        ((TextView) findViewById(ResUtils.getId("rec_amount"))).setText(order.getSumText());
        ((TextView) findViewById(ResUtils.getId("rec_product"))).setText(order.getSubject());
        ((TextView) findViewById(ResUtils.getId("rec_account"))).setText(order.getAccountName());
        typesView = (LinearLayout) findViewById(ResUtils.getId("rec_pay_types"));

        // The extra is compared with channel ids, not positions, and when several channels match,
        // the last one wins.
        int wanted = getIntent().getIntExtra("dId", -1);
        SparseArray<PayChannel> channels = ChannelManager.getChannels();
        // Selecting the default first leaves a choice even when the extra is missing or matches no
        // channel.
        ChannelManager.select(ChannelManager.getDefaultIndex());
        for (int i = 0; i < channels.size(); i++) {
            if (channels.valueAt(i).id == wanted) {
                ChannelManager.select(i);
            }
        }
        // The chooser is started without a result; its new choice is picked up by showTypes in
        // onResume.
        findViewById(ResUtils.getId("rec_more_types")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RechargeActivity.this, CommonActivity.class);
                intent.putExtra("fragment_type", FragmentFactory.CHANNEL_SELECT);
                startActivity(intent);
            }
        });
        // Shows the no-coupon text until a coupon is chosen, because the selected serial starts at
        // "-3" and matches no coupon.
        showCoupon();
        findViewById(ResUtils.getId("rec_coupon")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RechargeActivity.this, CommonActivity.class);
                intent.putExtra("fragment_type", FragmentFactory.COUPON_SELECT);
                // The request code is not checked on return; only the result code matters.
                startActivityForResult(intent, FragmentFactory.COUPON_SELECT);
            }
        });
        findViewById(ResUtils.getId("rec_pay")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        showTypes();
    }

    /** The coupon chooser answers 1002 once it has chosen (the choice is kept in the coupon model). */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1002) {
            showCoupon();
        }
    }

    private void showCoupon() {
        Coupon coupon = RechargeModel.getInstance().getCoupon();
        ((TextView) findViewById(ResUtils.getId("rec_coupon"))).setText(coupon == null
                ? ResUtils.getString("m4399_rec_coupon_no_use")
                : String.format(ResUtils.getString("m4399_rec_coupon_chosen"), coupon.getAmount(), coupon.getGameName()));
    }

    /** Lists the pay types, the chosen one marked; a tap chooses another. */
    private void showTypes() {
        SparseArray<PayChannel> channels = ChannelManager.getChannels();
        // An index outside the list, for example after the list shrank, falls back to the default.
        if (ChannelManager.getCurrentIndex() < 0 || ChannelManager.getCurrentIndex() >= channels.size()) {
            ChannelManager.select(ChannelManager.getDefaultIndex());
        }
        // Rows are rebuilt on every call, and a tap reselects and redraws, so the highlight and
        // payType follow the choice.
        typesView.removeAllViews();
        for (int i = 0; i < channels.size(); i++) {
            final int index = i;
            TextView row = new TextView(this);
            row.setText(channels.valueAt(i).name);
            row.setPadding(0, ResUtils.dipToPx(8), 0, ResUtils.dipToPx(8));
            row.setBackgroundColor(getResources().getColor(ResUtils.getColorId(
                    i == ChannelManager.getCurrentIndex() ? "m4399_rec_color_yellow" : "m4399_rec_color_white")));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChannelManager.select(index);
                    showTypes();
                }
            });
            typesView.addView(row);
        }
        // payType is the id of the channel at the current position: position 1 of channel ids {0,
        // 5} gives 5. An empty list gives -1.
        payType = channels.size() == 0 ? -1 : channels.valueAt(ChannelManager.getCurrentIndex()).id;
    }

    private void pay() {
        // A type with a registered page gets that page pushed; the pool is keyed by pay type id.
        if (FragmentCreator.pool.get(payType) != null) {
            TypeFragment page = FragmentCreator.create(payType, this);
            // When create gives no page, nothing happens and no implementation is tried.
            if (page != null) {
                push(page, payType);
            }
            return;
        }
        PayBase pay = PayImplRegistry.create(this, payType);
        // A type with neither a page nor an implementation does nothing on tap.
        if (pay != null) {
            // Passes the current order to the implementation, with this activity serving as page
            // host and fragment callback.
            pay.precheckIdcard(RechargeModel.getInstance(), this);
        }
    }

    @Override
    public void show(BaseFragment page, int type) {
        // Result pages are pushed like any other page, so back leaves them for the page below.
        push(page, type);
    }

    @Override
    public void push(BaseFragment page, int type) {
        // commitAllowingStateLoss lets a page arrive after onSaveInstanceState, such as a result
        // coming back while paused, where commit would throw. Such a change can be lost if the
        // activity is recreated.
        getSupportFragmentManager().beginTransaction().replace(ResUtils.getId("rec_content"), page)
                .addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * Load events need no handling here.
     */
    @Override
    public void onLoadStart(int type) {
    }

    @Override
    public void onLoadEnd(int type) {
    }

    @Override
    public void onFragmentShow(BaseFragment who, int type) {
    }

    @Override
    public void onPayResult(BaseFragment who, int type) {
        // The reporting fragment is itself shown as the result page.
        show(who, type);
    }

    /** The pay type the pages are for. */
    @Override
    public int getPayType() {
        // Reflects the channel selected at the last showTypes call, or -1 when there was none.
        return payType;
    }

    @Override
    public boolean shouldIntercept() {
        return false;
    }
}
