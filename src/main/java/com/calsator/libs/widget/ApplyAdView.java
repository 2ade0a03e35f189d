/*
 * Requests one ad, shows the first parsed result as an app icon, name and description, and on a
 * button press reports a click and hands the ad to AdLauncher. Nothing happens until start() is
 * called; AdRequester then calls back onSuccess or onError, and every failure ends in the caller's
 * ErrorListener. The flashBean and reportEvent fields are set together on a successful response,
 * and the click and reporting paths do nothing until both exist. While attached, the view receives
 * DownInstallEvent and AdvertEvent through EventBus, keeps only those whose advert type is 6, and
 * uses them to relabel or disable the button, hide the layout, or forward report data.
 */
package com.calsator.libs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calsator.libs.R;
import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.util.AdLauncher;
import com.calsator.libs.util.Logger;
import com.calsator.libs.util.StringUtils;
import com.calsator.libs.event.AdvertEvent;
import com.calsator.libs.event.DownInstallEvent;
import com.calsator.libs.report.FlashReportEvent;
import com.calsator.libs.request.AdRequestCallback;
import com.calsator.libs.request.AdRequester;
import com.calsator.libs.service.FlashService;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ApplyAdView extends RelativeLayout implements View.OnClickListener, AdRequestCallback {

    private Context context;
    private FlashBean flashBean;
    private FlashReportEvent reportEvent;

    private View mainLayout;
    private ImageView appIconView; //应用图标
    private TextView appNameView; //应用名
    private TextView describeView; //描述
    private Button downloadButton; //下载按钮

    public ApplyAdView(Context context) {
        super(context);
        initView(context);
    }

    public ApplyAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ApplyAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * The event bus registration follows the window: onAttachedToWindow makes it and
     * onDetachedFromWindow drops it. The main layout stays hidden until an ad is shown.
     */
    private void initView(Context context) {
        this.context = context;

        LayoutInflater.from(context).inflate(R.layout.qys_apply_view, this);
        mainLayout = findViewById(R.id.layout_main);
        appIconView = findViewById(R.id.iv_appIcon);
        appNameView = findViewById(R.id.tv_appName);
        describeView = findViewById(R.id.tv_describe);
        downloadButton = findViewById(R.id.btn_download);
        mainLayout.setVisibility(GONE);
        downloadButton.setOnClickListener(this);
    }

    /**
     * May stay null; notifyError checks for that and then does nothing.
     */
    private ErrorListener errorListener;

    public void start(String adslotId, String filed, ErrorListener listener) {
        // The listener is stored before the request goes out so that any callback can reach it.
        // Each call replaces the previous listener.
        errorListener = listener;
        AdRequester.getInstance().requestAd(adslotId, filed, this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_download) {
            startDownload();
        }
    }

    @Override
    public void onSuccess(int what, String response) {
        List<FlashBean> flashBeans = FlashBean.parseJson(response);
        // A null or empty list counts as a failure. Only the first bean is used and any others are
        // ignored.
        if (flashBeans != null && !flashBeans.isEmpty()) {
            flashBean = flashBeans.get(0);
            // Type 6 is the value both event subscribers filter on, so this stamp is what routes
            // download and report events to this view.
            flashBean.advertType = 6;
            reportEvent = new FlashReportEvent(flashBean.advertType);
            updateAdView();
        } else {
            notifyError();
        }
    }

    @Override
    public void onError(int what, int errorResult, String msg) {
        notifyError();
    }

    private void updateAdView() {
        if (flashBean != null && reportEvent != null) {
            // The show is reported before the layout becomes visible, and it is reported again on
            // every successful response.
            reportEvent.reportShow(flashBean);
            mainLayout.setVisibility(VISIBLE);
            appNameView.setText(StringUtils.nullToEmpty(flashBean.title));
            describeView.setText(StringUtils.nullToEmpty(flashBean.description));
            Glide.with(this).load(flashBean.logo).into(appIconView);
        } else {
            notifyError();
        }
    }

    private void notifyError() {
        if (errorListener != null) {
            errorListener.onError();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Logger.log("lwl", "onDetachedFromWindow");
        // Pairs with the register call in onAttachedToWindow, so the view registers again if it is
        // attached again.
        EventBus.getDefault().unregister(this);
    }

    private void startDownload() {
        // Taps that arrive before a successful response are ignored.
        if (flashBean == null || reportEvent == null) return;
        // The button is disabled before launching so that repeated taps cannot launch twice. Only
        // a status 4, 5 or 7 event enables it again.
        setButtonEnabled(false);
        reportEvent.reportClick(flashBean);
        AdLauncher.launch(context, flashBean, reportEvent, FlashService.class);
    }

    /**
     * 下载情况
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownEvent(DownInstallEvent event) {
        if (event == null) return;
        // Events for other advert types are dropped, because onSuccess always stamps this view's
        // bean as type 6.
        if (event.getAdvertType() != 6)
            return;
        int status = event.getStatus();

        Logger.log("lwl", "onDownEvent:" + status);

        // Status 3 disables the button and shows a downloading label. Status 4 enables it with an
        // install label. Statuses 5 and 7 hide the whole layout. Status 8 shows progress, so a
        // progress of 42 displays "42%". Any other status changes nothing.
        if (status == 3) {
            downloadButton.setText("正在下载");
            setButtonEnabled(false);
        } else if (status == 4) {
            downloadButton.setText("安装");
            setButtonEnabled(true);
        } else if (status == 5) {
            mainLayout.setVisibility(GONE);
            setButtonEnabled(true);
        } else if (status == 7) {
            mainLayout.setVisibility(GONE);
            setButtonEnabled(true);
        } else if (status == 8) {
            downloadButton.setText(event.getProgress() + "%");
        }
    }

    /**
     * 上报
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdvertEvent(AdvertEvent event) {
        // Before an ad has loaded, reportEvent is null and the event is dropped.
        if (event == null || reportEvent == null) return;
        if (event.getAdvertType() != 6)
            return;
        reportEvent.reportAdvertEvent(event.getData());
    }

    /**
     * Sets both flags together so the button's clickable state always follows its enabled state.
     */
    private void setButtonEnabled(boolean enable) {
        if (enable) {
            downloadButton.setEnabled(true);
            downloadButton.setClickable(true);
        } else {
            downloadButton.setEnabled(false);
            downloadButton.setClickable(false);
        }
    }

    public interface ErrorListener {
        void onError();
    }
}
