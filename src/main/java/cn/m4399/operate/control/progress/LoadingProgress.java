/*
 * Drives a smooth progress bar that jumps forward by random amounts. reset sets how many advance
 * calls finish the bar and starts it below 50. complete fills the bar and hides it. The counter
 * and limit are shared, so reset must run before the bar is reused.
 */
package cn.m4399.operate.control.progress;

import android.view.View;

import cn.m4399.recharge.thirdparty.smoothprogressbar.SmoothProgressBar;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResUtils;

public class LoadingProgress {
    private int updateCount = 0;
    private int maxTimes;
    private SmoothProgressBar progressBar;

    public LoadingProgress(View view, int times) {
        // The view passed in must contain the smooth_progressbar id, because the cast and every
        // later call depend on it.
        progressBar = (SmoothProgressBar) view.findViewById(ResUtils.getId("smooth_progressbar"));
        reset(times);
    }

    public void complete() {
        progressBar.setProgress(100);
        progressBar.setVisibility(View.GONE);
    }

    public void advance() {
        ++updateCount;
        Logger.debug("mHasUpdNum:" + updateCount + "MAX_TIMES:" + maxTimes);

        if (updateCount >= maxTimes) {
            complete();
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        // Adds a random share of the remaining gap, so the bar never passes 100. For example, from
        // 40 it lands anywhere from 40 to 99.
        progressBar.setProgress(progressBar.getProgress()
                + (int) (Math.random() * (100 - progressBar.getProgress())));
    }

    public void reset(int times) {
        updateCount = 0;
        maxTimes = times;

        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress((int) (Math.random() * 50));
    }
}
