/*
 * Drives DialogCommon's progress bar through one download. Callers set the upgrade info first,
 * because total drives every percentage. They then call startLoading, call updateProgress as bytes
 * arrive, and end with finishLoading or resetLoading. Confirm stays hidden until
 * setOnRetryListener turns it into a retry button.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.view.View;

import cn.m4399.operate.info.GameUpgradeInfo;
import cn.m4399.recharge.utils.common.ResUtils;

/**
 * Shows the download of a new version: a progress bar and the bytes done; retry after a failure.
 */
public class DialogLoading extends DialogCommon {

    public interface OnRetryListener {
        void onRetry();
    }

    /**
     * Holds the download size in bytes. It is 0 until setUpgradeInfo runs, and while it is 0
     * updateProgress keeps the bar at 0 rather than dividing by zero.
     */
    private long total;

    public DialogLoading(Context context) {
        super(context);
        confirmButton.setVisibility(View.GONE);
    }

    public void setUpgradeInfo(GameUpgradeInfo info) {
        setTitle(String.format(ResUtils.getString("m4399_ope_update_downloading"), info.getVersion()));
        total = info.getSizeByte();
    }

    public void startLoading() {
        // Hides any retry button left over from a failed attempt before a new download begins.
        confirmButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        updateProgress(0);
    }

    public void updateProgress(long bytes) {
        // The bar shows the percent of total, capped at 100. For example, 1,536,000 of 3,072,000
        // bytes gives 50. The text shows whole KiB by integer division, so 1,536,000 bytes reads
        // as 1500.
        progressBar.setProgress(total > 0 ? (int) Math.min(100, bytes * 100 / total) : 0);
        setMessage(String.format(ResUtils.getString("m4399_ope_update_progress"), bytes / 1024, total / 1024));
    }

    public void finishLoading() {
        progressBar.setProgress(100);
        setMessage(ResUtils.getString("m4399_ope_update_download_done"));
    }

    public void resetLoading() {
        progressBar.setProgress(0);
        setMessage("");
    }

    public void setCancelEnabled(boolean enabled) {
        cancelButton.setEnabled(enabled);
    }

    public void setOnRetryListener(final OnRetryListener listener) {
        confirmButton.setText(ResUtils.getString("m4399_ope_update_retry"));
        confirmButton.setVisibility(View.VISIBLE);
        setOnConfirmClickListener(new OnConfirmClickListener() {
            @Override
            public void onConfirmClick() {
                listener.onRetry();
            }
        });
    }
}
