/*
 * Lists the pay channels for the current order and lets the user pick one, then finishes the
 * activity. onCreateView inflates the layout, registers as the activity's back listener, starts
 * the youbi balance fetch and binds click handlers. The balance response calls refreshChannels,
 * which loads ChannelManager.filterChannels(selectedIndex) and installs a new ChannelAdapter. A
 * choice is written to ChannelManager.select: a list position, -1 when the exit dialog is closed,
 * or the default index from its pay button. The channels array and the youbiBalance string are
 * shared between the click handler and the adapter, which reads the balance when drawing the youbi
 * row.
 */
package cn.m4399.recharge.ui.fragment.other;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.common.SdkStateChecker;
import cn.m4399.operate.ui.activity.CommonActivity;
import cn.m4399.operate.ui.widget.CommonAlertDialog;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.order.AmountRequest;
import cn.m4399.recharge.core.ChannelManager;
import cn.m4399.recharge.core.OrderRequest;
import cn.m4399.recharge.core.SdkContext;
import cn.m4399.recharge.core.SdkState;
import cn.m4399.recharge.core.UserSession;
import cn.m4399.recharge.model.PayChannel;
import cn.m4399.recharge.model.RechargeModel;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.utils.common.ResUtils;

/**
 * 显示可用的支付渠道。
 */
public class ChannelSelectFragment extends BaseFragment implements CommonActivity.BackListener {

    protected LinearLayout leftNavigation;
    /**
     * Assigned only in refreshChannels. Rows are read with valueAt(position), so a row's list
     * position is also the index passed to ChannelManager.select.
     */
    private SparseArray<PayChannel> channels;
    /**
     * Copied from the order in initData and passed to filterChannels on every refresh.
     */
    private int selectedIndex;
    private ListView channelList;
    private ChannelAdapter channelAdapter;
    private boolean supportExcess;
    /**
     * Set once in initData. getView reads it to decide whether modes 2 and 3 get the coupon
     * labels.
     */
    private boolean couponSupported;
    /**
     * Balance shown on the youbi row. It is "0" until the first fetch returns. After a success it
     * holds the server amount with ".00" removed, so "12.00" becomes "12". After a failure it
     * holds "-1", which shows a retry prompt and makes a tap on a balance-mode 0 channel fetch
     * again.
     */
    private String youbiBalance = "0";

    public ChannelSelectFragment() {
    }

    private void back() {
        onBack();
    }

    private void bindListeners() {
        leftNavigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long id) {
                PayChannel channel = channels.valueAt(position);

                // Modes -1 and -2 cannot be picked. A balance-mode 0 channel tapped after a failed
                // fetch retries the fetch instead of selecting.
                if (channel.getMode() == -1
                        || channel.getMode() == -2) {
                    return;
                } else if (channel.getBalanceMode() == 0
                        && youbiBalance.equals("-1")) {
                    loadYoubiBalance();
                } else {
                    // The tapped position is recorded as the selection and the activity is closed.
                    ChannelManager.select(position);
                    getActivity().finish();
                }
            }
        });

    }

    private void loadYoubiBalance() {
        // The balance is requested silently with the user's uid, access token and game union.
        // Success and failure both end in refreshChannels, so the list is rebuilt with the new
        // balance text either way.
        RequestParams params = new RequestParams();
        params.put("uid", SdkCore.getInstance().getUserInfo().getUid());
        params.put("token", SdkCore.getInstance().getUserInfo().getAccessToken());
        params.put("game_union", SdkCore.getInstance().getGameInfo().getGameUnion());
        AmountRequest request = new AmountRequest(params);
        new OrderRequest<String>(getContext(), request, new OrderRequest.OrderCallback<String>() {
            @Override
            public void onResult(boolean ok, int code, String msg, String remain) {
                if (ok) {
                    youbiBalance = remain.replace(".00", "");
                } else {
                    youbiBalance = "-1";
                }
                refreshChannels();
            }
        }).requestWithMode(OrderRequest.MODE_SILENT, getString("m4399_rec_fetching_youbi_balance"));
    }

    private void initTitle() {
        TextView title = (TextView) findViewByName("title");
        View couponUpdate = findViewByName("coupon_update");

        // The coupon refresh control is part of this title layout but is hidden on this page.
        couponUpdate.setVisibility(View.GONE);
        title.setText(getString("m4399_rec_choose_channel_title"));
    }

    private void refreshChannels() {
        channels = ChannelManager.getChannels();
        channels = ChannelManager.filterChannels(selectedIndex);
        // A new adapter is set on each refresh, so the list redraws with the current channels and
        // balance text.
        channelAdapter = new ChannelAdapter();
        channelList.setAdapter(channelAdapter);
    }

    private void showExitDialog() {
        // Close clears the selection with -1, and the pay button selects the default channel. Both
        // finish the activity. UserSession.refresh runs when the dialog is shown, not when a
        // button is pressed.
        CommonAlertDialog.Builder builder = new CommonAlertDialog.Builder(getActivity());
        String title = ResUtils.getString("m4399_rec_pro_dialog_msg_rowa") + '\n'
                + ResUtils.getString("m4399_rec_pro_dialog_msg_rowb");
        builder.setCancelable(true)
                .setLineSpacing(ResUtils.dipToPx(8))
                .setTitle(title)
                .setCancelButton(
                        ResUtils.getString("m4399_rec_ins_close"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ChannelManager.select(-1);
                                dialog.dismiss();
                                getActivity().finish();
                            }
                        })
                .setSureButton(ResUtils.getString("m4399_rec_pro_dialog_pay"), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ChannelManager.select(ChannelManager.getDefaultIndex());
                        getActivity().finish();
                    }
                });
        builder.create().show();
        UserSession.refresh();
    }

    @Override
    public void onBack() {
        // The exit dialog appears only when all five checks hold. Otherwise the activity just
        // finishes. defaultUsable is true when the default-index channel exists and has a mode of
        // 0 or more.
        boolean noneChosen = ChannelManager.getCurrentIndex() == -1;
        // noneChosen reads ChannelManager's current index, while oneChosen reads SdkState's
        // selected index. The dialog therefore needs the first unset and the second set.
        boolean youbiLinked = UserSession.isYoubiLinked();
        boolean hasChannels = ChannelManager.hasChannels();
        boolean defaultUsable = ChannelManager.getChannels().get(
                ChannelManager.getDefaultIndex()) != null
                && ChannelManager.getChannels()
                .get(ChannelManager.getDefaultIndex()).getMode() >= 0;
        boolean oneChosen = SdkState.getInstance().getSelectedIndex() != -1;


        if (noneChosen && youbiLinked && hasChannels
                && defaultUsable && oneChosen) {
            showExitDialog();
        } else {
            getActivity().finish();
        }
    }

    @Override
    protected void initData() {
        // Only initData assigns selectedIndex and couponSupported, so both stay fixed for the
        // fragment's life.
        payOrder = RechargeModel.getInstance();
        selectedIndex = payOrder.getSelectedIndex();
        couponSupported = payOrder.getCouponModel().isCouponSupported();
    }

    @Override
    protected void initViews() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // When exitIfNoConfig returns true, the base view is returned and nothing on this page is
        // built or wired.
        if (SdkStateChecker.exitIfNoConfig(getActivity())) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        rootView = inflater.inflate(
                getLayoutRes("m4399_rec_channel_select_fragment"), container, false);
        ((CommonActivity) getActivity()).setBackListener(this);
        supportExcess = RechargeSettings.getInstance().isSupportExcess();
        leftNavigation = (LinearLayout) rootView.findViewById(ResUtils.getId("navigation_left"));
        channelList = (ListView) findViewByName("channel_lv");
        UserSession.refresh();
        initTitle();
        // The list stays empty until this request returns and refreshChannels installs the
        // adapter. bindListeners, called next, only attaches handlers.
        loadYoubiBalance();
        bindListeners();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Draws one row for each entry in the fragment's channels array, reading youbiBalance and
     * couponSupported each time a row is drawn.
     */
    class ChannelAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Every channel keeps its row, as positions are channel indices; getView hides a
            // youbiOnly row while youbi is linked.
            return ChannelSelectFragment.this.channels.size();
        }

        @Override
        public Object getItem(int position) {
            return ChannelSelectFragment.this.channels.valueAt(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            PayChannel channel = ChannelSelectFragment.this.channels
                    .valueAt(position);

            // Recycled rows keep their earlier visibility, texts and label, so each of these is
            // set again on every path below.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        getLayoutRes("m4399_rec_channel_item"), null);
            }
            // A youbiOnly row is set to GONE only when youbi is linked and SdkState marks youbi as
            // hidden. In every other case the row is visible.
            boolean hideYoubi = channel.youbiOnly && UserSession.isYoubiLinked(); //youbi相关
            if (!hideYoubi)
                convertView.setVisibility(View.VISIBLE);
            else
                convertView.setVisibility(SdkState.getInstance().isYoubiHidden() ? View.GONE : View.VISIBLE);

            final ImageView iconView = (ImageView) convertView.findViewById(getIdRes("item_image"));
            iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // The icon is set asynchronously when loading completes. A null bitmap leaves the
            // view's current image unchanged.
            SdkContext.getImageLoader().loadImage(channel.iconUrl, SdkContext.getDisplayOptions(), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                    if (null != bitmap) {
                        BitmapDrawable d = new BitmapDrawable(SdkContext.getAppContext().getResources(), bitmap);
                        iconView.setImageDrawable(d);
                    }
                }
            });

            TextView remindMoney = (TextView) convertView.findViewById(getIdRes("item_remaind_money"));
            TextView itemText = (TextView) convertView.findViewById(getIdRes("item_text"));
            itemText.setText(channel.name);
            TextView itemLabel = (TextView) convertView.findViewById(getIdRes("item_label"));
            View itemArrow = convertView.findViewById(getIdRes("item_arrow"));

            itemLabel.setVisibility(View.VISIBLE);
            // Only rows whose name contains the youbi string show a balance line. Example: with
            // balance "12" the line is the pre text, then "12" and the youbi unit in orange, then
            // the after text. With "-1" a fixed retry prompt is shown instead.
            if (channel.name.contains(getString("m4399_rec_channel_youbi"))) {
                remindMoney.setVisibility(View.VISIBLE);
                remindMoney.setText(youbiBalance.equals("-1") ?
                        "【加载失败，点击重试】" : Html.fromHtml(getString("m4399_rec_remaind_money_pre") +
                        "<font color='#FD9615'>" + youbiBalance + getString("m4399_rec_unit_youbi") + "</font>" +
                        getString("m4399_rec_remaind_money_after")));
            } else {
                remindMoney.setVisibility(View.GONE);
            }

            String labelTip;
            String labelBg;

            if (channel.isMaintained()) { /* 渠道处于维护状态 */
                // The maintained and mode -1 rows are drawn at half alpha. The available branch
                // resets alpha to 1, because recycled rows keep earlier values.
                itemArrow.setAlpha(0.5f);
                iconView.setAlpha(0.5f);
                itemText.setAlpha(0.5f);
                itemText.setTextColor(getResources().getColor(getColorRes("m4399_rec_color_gray_bbbbbb")));

                labelTip = getString("m4399_rec_in_maintained");
                labelBg = "m4399_rec_channel_label_gray_bg";
            } else if (channel.getMode() == -1) {
                itemArrow.setAlpha(0.5f);
                iconView.setAlpha(0.5f);
                itemText.setAlpha(0.5f);
                itemText.setTextColor(getResources().getColor(getColorRes("m4399_rec_color_gray_bbbbbb")));

                labelTip = getString("m4399_rec_unsupport_money_recharge");
                labelBg = "m4399_rec_channel_label_gray_bg";
            } else { /* 渠道可用 */
                itemArrow.setAlpha(1f);
                iconView.setAlpha(1f);
                itemText.setAlpha(1f);
                itemText.setTextColor(getResources().getColor(getColorRes("m4399_rec_color_black_333333")));

                // The coupon labels apply only when the order supports coupons and the mode is 2
                // or 3. Otherwise the channel's own label is used.
                if (couponSupported && channel.getMode() == 2) {
                    labelTip = getString("m4399_rec_unsupport_coupon");
                    labelBg = "m4399_rec_channel_label_green_bg";
                } else if (couponSupported && channel.getMode() == 3) {
                    labelTip = getString("m4399_rec_transform_coupon");
                    labelBg = "m4399_rec_channel_label_green_bg";
                } else if (TextUtils.isEmpty(channel.getLabel())) {
                    itemLabel.setVisibility(View.GONE);
                    return convertView;
                } else {
                    labelTip = channel.getLabel();
                    labelBg = "m4399_rec_channel_label_bg";
                }
            }

            itemLabel.setText(labelTip);
            // The background drawable is resolved by the resource name chosen in the branches
            // above.
            itemLabel.setBackgroundResource(getDrawableRes(labelBg));

            return convertView;
        }
    }
}
