package cn.m4399.recharge.ui.fragment.abs;

import android.graphics.Paint;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.control.payimpl.PayBase;
import cn.m4399.recharge.control.payimpl.registry.PayImplRegistry;
import cn.m4399.recharge.core.PayTypeLoader;
import cn.m4399.recharge.core.SdkState;
import cn.m4399.recharge.model.Currency;
import cn.m4399.recharge.model.PayType;
import cn.m4399.recharge.model.callback.PayCallback;
import cn.m4399.recharge.ui.widget.RechargeNavBarView;
import cn.m4399.recharge.ui.widget.TimedEnabledButton;
import cn.m4399.recharge.model.PayOrder;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * Fragment with payment protocol.
 *
 */
public abstract class TypeFragment extends BaseFragment {

    protected int type;
    protected PayType typeInfo;
    protected PayBase payChannel;
    protected String unit;
    protected TextView productNameView;
    protected TextView sumView;
    protected TimedEnabledButton payButton;

    /**
     * SDK initialization and core data. Must be the first method to call.
     */
    @Override
    protected void initData() {
        // The host must return the selected pay type. With the default callback this is 0.
        type = getPayType();
        typeInfo = PayTypeLoader.getPayType(type);
        payChannel = PayImplRegistry.create(getActivity(), type);
        // Requires PayTypeLoader.getPayType to find the type; a null typeInfo fails here.
        unit = typeInfo.info.unit;
        payOrder = PayOrder.getInstance();
    }

    @Override
    protected void initViews() {
        // initView must run before initSumView and initSubject. Those two skip their work while
        // sumView and productNameView are still null.
        initNavBar();
        initView();
        initSumView();
        initSubject();
        initUnit();
        initAccount();
        initHotline();
        initInstruction();
    }

    private void initView() {
        sumView = (TextView) rootView.findViewById(getIdRes("sum"));
        productNameView = (TextView) rootView.findViewById(getIdRes("product_name"));
    }

    protected void setSumText(String sum) {
        if (sumView != null) {
            sumView.setText(sum);
        }
    }

    @Override
    protected void bindClicks() {
        super.bindClicks();

        // Back to choose another pay type
        LinearLayout otherTypeCloser = (LinearLayout) findViewByName("other_type");
        if (otherTypeCloser != null) {
            otherTypeCloser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }

        payButton = (TimedEnabledButton) findViewByName("goto_pay");
        if (payButton != null) {
            payButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The button is disabled before goToPay, so a second tap cannot start another
                    // payment. Nothing in this class enables it again.
                    v.setEnabled(false);
                    goToPay();
                }
            });
        }

        TextView instructionGuider = (TextView) findViewByName("sdk_instruction");
        if (instructionGuider != null) {
            instructionGuider.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String content = typeInfo.info.insLink;
                    showInstruction(typeInfo.info.insTitle, content);
                }
            });
        }
    }

    /**
     * Initialize the navigation.
     */
    protected void initNavBar() {
        // The layout must contain a view named nav; there is no null check before it is used.
        navBar = (RechargeNavBarView) findViewByName("nav");

        navBar.setLeftText(typeInfo.info.pageTitle);

        navBar.setHelpVisible(false);
        navBar.setOnClickListener(new RechargeNavBarView.NavBarListener() {

            @Override
            public void onRightClick() {
            }

            @Override
            public void onLeftClick() {
                // Backspace.
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Render the sum of the order.
     */
    protected void initSumView() {
        if (sumView != null) {
            sumView.setText(payOrder.getSumText());
        }
    }

    /**
     * Render the product name: the order's subject if set, otherwise the count in currency,
     * followed by the bonus if any.
     */
    protected void initSubject() {
        if (productNameView != null) {
            Currency currency = SdkState.getInstance().getCurrency();
            StringBuilder name = new StringBuilder();

            if (hasSubject()) {
                // Your setting first.
                name.append(payOrder.getSubject());
            } else {
                // Count times the currency rate, then the currency name. E.g. count 10 at rate 10
                // gives 100 followed by the name.
                name.append(payOrder.getCount() * currency.getRate() + currency.getName());
            }

            /*
             * If the promotion is of type 3 and bonus is presented, append the bonus to
             * the product name.
             * */
            if (payOrder.getPromotion() != null && payOrder.getPromotion().getType() == 3) {
                if (payOrder.getBonus() != null) {
                    int amount = payOrder.getBonus().getAmount();
                    name.append("+").append("<font color='#fe9515'>").append(
                            amount * currency.getRate() + currency.getName()).append("</font>");
                }
            }
            // fromHtml is needed because the name may carry a font tag.
            productNameView.setText(Html.fromHtml(name.toString()));
        }
    }

    protected void setSubject(String amount) {
        // amount must parse as an int, or NumberFormatException is thrown before the view check.
        int curAmount = Integer.parseInt(amount);

        if (productNameView == null) {
            return;
        }

        // If the amount exceeds the order count, show the extra part as well.
        if (curAmount <= payOrder.getCount()) {
            initSubject();
        } else {
            Currency currency = SdkState.getInstance().getCurrency();
            StringBuilder name = new StringBuilder();

            if (hasSubject()) {
                // Your setting first.
                name.append(payOrder.getSubject());
            } else {
                name.append(payOrder.getCount() * currency.getRate() + currency.getName());
            }
            name.append("+").append((curAmount - payOrder.getCount()) * currency.getRate()).append(
                    currency.getName());

            /*
             * If the promotion is of type 3 and bonus is presented, append the
             * bonus to the product name.
             * */
            if (payOrder.getPromotion() != null && payOrder.getPromotion().getType() == 3) {
                if (payOrder.getBonus() != null) {
                    int bonusAmount = payOrder.getBonus().getAmount();
                    name.append("+").append("<font color='#fe9515'>").append(
                            bonusAmount * currency.getRate() + currency.getName()).append("</font>");
                }
            }
            productNameView.setText(Html.fromHtml(name.toString()));
        }
    }

    /**
     * Render the account info of the order.
     */
    protected void initAccount() {
        TextView accountView = getAccountView();

        if (accountView != null) {
            accountView.setVisibility(View.VISIBLE);
            accountView.setText(payOrder.getAccountName());
        }
    }

    protected TextView getAccountView() {
        return (TextView) findViewByName("rec_account");
    }

    /**
     * To draw a line under the hotline, and display what it is about.
     */
    public void initHotline() {
        TextView hotlineView = (TextView) findViewByName("sdk_telephone");
        // typeInfo is checked here because initData may have been skipped.
        if (hotlineView != null && typeInfo != null) {
            hotlineView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            hotlineView.setText(getString("m4399_rec_hotline_4399"));
        }
    }

    /**
     * Price unit of payment.
     */
    protected void initUnit() {
        // Reloaded from typeInfo, the same value initData assigned.
        unit = typeInfo.info.unit;

        TextView unitView = (TextView) findViewByName("unit");
        if (unitView != null) {
            unitView.setText(unit);
        }
    }

    /**
     * Underline the instruction link and show the hint of the payment.
     */
    protected void initInstruction() {
        TextView ins = (TextView) findViewByName("sdk_instruction");
        if (ins != null) {
            ins.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

            String hint = typeInfo.info.instructionHint;
            // An empty hint keeps the text from the layout.
            if (!StringUtils.isEmpty(hint)) {
                ins.setText(hint);
            }
        }
    }

    protected void goToPay() {
        // The product name is the displayed plain text, bonus suffix included and font markup
        // dropped. productNameView must be non-null.
        payOrder.setProductName(productNameView.getText().toString());

        // Nothing is sent when there is no pay implementation or the click comes too soon after
        // the last accepted one.
        if (payChannel != null && checkClickInterval()) {
            payChannel.precheckIdcard(payOrder, new PayCallback() {

                @Override
                public void onShow(BaseFragment who, int type) {
                    // Both pages are forwarded to the host the same way.
                    callback.onPayResult(who, type);
                }

                @Override
                public void onPush(BaseFragment who, int type) {
                    callback.onPayResult(who, type);
                }
            });
        }
    }
}
