/*
 * A bar that shows a balance fetched from the server. It starts with a spinning icon and swaps it
 * for styled text once a result arrives. fetchBalance sends uid, token and game_union through an
 * AmountRequest in silent mode; on success the callback writes the balance into the bar before
 * passing the result on. refreshBalance adds prefix and suffix labels. On failure it replaces the
 * balance with a tappable refresh prompt that restarts the spinner and repeats the same request.
 * The icon and the balance text share one container and take turns being visible.
 */
package cn.m4399.recharge.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.recharge.control.order.AmountRequest;
import cn.m4399.recharge.core.OrderRequest;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResUtils;

/**
 * 游币余额查询条
 */
public class InquiryBar extends FrameLayout {
    private ImageView iconView;
    private TextView prefixView;
    private TextView suffixView;
    private FrameLayout container;
    private TextView balanceView;

    private Animation rotateAnimation;

    /**
     * success carries the request's success flag, and youbi the balance string given to the
     * callback.
     */
    public interface ResultListener {
        void onResult(boolean success, String errorMessage, String youbi);
    }

    /**
     * Called from the refresh prompt's click handler after the spinner has been restarted.
     */
    public interface RefreshListener {
        void onRefresh();
    }

    public InquiryBar(Context context) {
        super(context);
        init(context);
    }

    public InquiryBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public InquiryBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Order matters: the layout must be inflated before the content container can be found, and
     * the container must exist before the icon and balance view are added to it. The icon starts
     * spinning at once, so a new bar shows loading until some text is set.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(
                ResUtils.getLayoutId("m4399_inquiry_bar"),
                this);

        iconView = new ImageView(getContext());
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconView.setLayoutParams(new FrameLayout.LayoutParams(
                ResUtils.dipToPx(12.0F),
                ResUtils.dipToPx(12.0F)));
        iconView.setImageResource(
                ResUtils.getDrawableId("m4399_small_circle"));

        container = (FrameLayout) findViewById(ResUtils.getId(
                "content"));
        container.addView(iconView);

        rotateAnimation = AnimationUtils.loadAnimation(getContext(),
                ResUtils.getAnimId("m4399_rec_loading_anim"));
        iconView.startAnimation(rotateAnimation);

        prefixView = (TextView) findViewById(ResUtils.getId(
                "content_prefix"));
        suffixView = (TextView) findViewById(ResUtils.getId(
                "content_suffix"));

        createBalanceView();
    }

    /**
     * Switches from loading to text: stops and hides the icon, then sets the balance view to wrap
     * content, centre it vertically with no margins, and show the text.
     */
    private void showText(SpannableStringBuilder text) {
        // don't need iconView
        iconView.clearAnimation();
        iconView.setVisibility(View.GONE);

        if (balanceView != null) {
            LayoutParams params = (LayoutParams) balanceView.getLayoutParams();
            params.width = LayoutParams.WRAP_CONTENT;
            params.height = LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER_VERTICAL;
            params.setMargins(0, 0, 0, 0);
            balanceView.setLayoutParams(params);
            balanceView.setVisibility(View.VISIBLE);

            balanceView.setText(text);
        }
    }

    /**
     * Returns true both when no Activity is found behind the context and when it is finishing, so
     * results that arrive after the screen closes skip UI work.
     */
    private boolean checkActivityFinished() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            return false;
        }
        Logger.debug("inquiryBar's activity is finished!");
        return true;
    }

    private Activity getActivity() {
        // A themed dialog or other wrapper holds the activity as its base context.
        Context context = getContext();
        // Unwraps ContextWrapper layers until it reaches an Activity; a context that is neither
        // gives null.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    private void createBalanceView() {
        balanceView = new TextView(getContext());
        // 居中
        balanceView.setGravity(Gravity.CENTER);
        balanceView.setVisibility(View.GONE);
        container.addView(balanceView);
    }

    /**
     * The listener must not be null; it is called on both success and failure, and on success only
     * after setYoubiBalance has run.
     */
    public void fetchBalance(String uid, String token, String gameUnionId,
                             final ResultListener listener) {
        final RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("token", token);
        params.put("game_union", gameUnionId);

        new OrderRequest<>(getContext(),
                new AmountRequest(params),
                new OrderRequest.OrderCallback<String>() {
                    @Override
                    public void onResult(boolean success, int code, String message,
                                           final String balance) {
                        if (success) {
                            InquiryBar.this.setYoubiBalance(balance);
                        }

                        listener.onResult(success, message, balance);
                    }
                })
                .requestWithMode(OrderRequest.MODE_SILENT,
                        ResUtils.getString("m4399_rec_fetching_youbi_balance"));
    }

    /**
     * Labels are set before the request starts, so they sit beside the spinner while it loads.
     */
    public void fetchBalanceWithLabels(String uid, String token,
                                       String gameUnionId, final ResultListener listener) {
        setInquiryPrefix(ResUtils.getString(
                "m4399_ope_usercenter_youbi_pre_label"));
        setInquirySuffix(ResUtils.getString(
                "m4399_ope_usercenter_youbi_unit"));

        fetchBalance(uid, token, gameUnionId, listener);
    }

    public void refreshBalance(final String uid, final String token,
                               final String gameUnionId) {
        fetchBalanceWithLabels(uid, token, gameUnionId, new ResultListener() {
            @Override
            public void onResult(boolean success, String errorMessage,
                                 final String remainYouBi) {
                if (checkActivityFinished()) {
                    return;
                }

                // The balance is set again here, with every ".00" removed by replace; "100.00"
                // becomes "100".
                if (success) {
                    InquiryBar.this.setYoubiBalance(
                            remainYouBi.replace(".00", ""));
                } else {
                    // The prompt calls refreshBalance with the same arguments, so each tap sends a
                    // new request, as many times as the user taps.
                    InquiryBar.this.setRefreshText(new RefreshListener() {
                        @Override
                        public void onRefresh() {
                            refreshBalance(uid, token, gameUnionId);
                        }
                    });
                }
            }
        });
    }

    public void setInquiryPrefix(String prefix) {
        if (prefixView != null) {
            prefixView.setVisibility(View.VISIBLE);
            prefixView.setText(prefix);
        }
    }

    public void setInquirySuffix(String suffix) {
        if (suffixView != null) {
            suffixView.setVisibility(View.VISIBLE);
            suffixView.setText(suffix);
        }
    }

    /**
     * Hides both labels and shows the refresh string, passed to StringUtils.arrange with the %1s
     * marker and one colour span.
     */
    public void setRefreshText(final RefreshListener refreshListener) {
        CharacterStyle[] spans = {
                new ForegroundColorSpan(-33001)
        };
        SpannableStringBuilder text = StringUtils.arrange(ResUtils.getString("m4399_rec_inquiry_refresh"),
                "%1s", spans);

        if (prefixView != null) {
            prefixView.setVisibility(View.GONE);
        }
        if (suffixView != null) {
            suffixView.setVisibility(View.GONE);
        }

        showText(text);

        // Replaces any earlier click listener on the balance view; nothing here removes it when
        // later text is shown.
        balanceView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back to the loading state before calling out, so the spinner shows during
                // the new request.
                balanceView.setVisibility(View.GONE);
                iconView.setVisibility(View.VISIBLE);
                iconView.startAnimation(rotateAnimation);

                refreshListener.onRefresh();
            }
        });
    }

    public void setTextSize(int sizeInDp) {
        if (balanceView != null) {
            balanceView.setTextSize(sizeInDp);
        }
    }

    /**
     * Only a trailing ".00" triggers the change, and replace then removes it: "25.00" becomes
     * "25", while "25.50" is kept. Null is passed through to setYoubiText.
     */
    public void setYoubiBalance(String youbi) {
        if (youbi != null && youbi.endsWith(".00")) {
            youbi = youbi.replace(".00", "");
        }

        setYoubiText(youbi);
    }

    /**
     * Like setYoubiBalance but shows the prefix and suffix labels first, for callers that already
     * hold the balance and need no request.
     */
    public void setYoubiBalanceStr(String youbi) {
        setInquiryPrefix(ResUtils.getString(
                "m4399_ope_usercenter_youbi_pre_label"));
        setInquirySuffix(ResUtils.getString(
                "m4399_ope_usercenter_youbi_unit"));

        setYoubiBalance(youbi);
    }

    /**
     * Arranges the balance around the %1s marker with a colour span and a bold span, then shows it
     * in place of the spinner.
     */
    public void setYoubiText(String youbi) {
        SpannableStringBuilder text = StringUtils.arrange(youbi,
                "%1s",
                new ForegroundColorSpan(-33001),
                new StyleSpan(Typeface.BOLD));

        showText(text);
    }
}
