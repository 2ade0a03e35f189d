package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResUtils;

/**
 * A view which shows that to tell the user that given view has some network exception.
 */
public class NetworkErrorView extends LinearLayout {
    private ImageView backgroundImage;
    private TextView infoText;
    private Button checkButton;

    public NetworkErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        // The inflated children are attached to this view. The three child references must
        // resolve, because every show method uses them without a null check.
        View view = LayoutInflater.from(context).inflate(ResUtils.getLayoutId("m4399_ope_view_network_error"), this);

        backgroundImage = (ImageView) view.findViewById(ResUtils.getId("check_network_bkimg"));
        infoText = (TextView) view.findViewById(ResUtils.getId("check_network_info"));
        checkButton = (Button) view.findViewById(ResUtils.getId("check_network_btn"));
    }

    /**
     * Show when no network is available.
     */
    public void showNoNetwork() {
        setVisibility(VISIBLE);
        backgroundImage.setBackgroundResource(ResUtils.getDrawableId("m4399_ope_png_no_network"));
        checkButton.setVisibility(View.VISIBLE);
        infoText.setText(ResUtils.getString("m4399_ope_network_no_network"));
    }

    /**
     * Show when server not response yet.
     */
    public void showRequestTimeout() {
        setVisibility(VISIBLE);
        backgroundImage.setBackgroundResource(ResUtils.getDrawableId("m4399_ope_png_request_server_error"));
        checkButton.setVisibility(View.GONE);
        infoText.setText(ResUtils.getString("m4399_ope_network_view_timeout"));
    }

    /**
     * Show when a proxy error occurred.
     */
    public void showProxyError() {
        setVisibility(VISIBLE);
        backgroundImage.setBackgroundResource(ResUtils.getDrawableId("m4399_ope_png_request_server_error"));
        checkButton.setVisibility(View.VISIBLE);
        infoText.setText(ResUtils.getString("m4399_ope_network_view_proxy_exception"));
    }

    /**
     * Provide listener to user fixing network.
     *
     * @param listener called when the check button is clicked
     */
    public void setCheckBtnListener(OnClickListener listener) {
        checkButton.setOnClickListener(listener);
    }
}
