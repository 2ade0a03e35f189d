/*
 * Builds the slider captcha. The TextSeekBar reports each move into progress, and releasing the
 * thumb sends that last value to the url from the arguments through the shared controller. The bar
 * stays locked while a check is pending and is unlocked when the result comes back.
 */
package cn.m4399.operate.ui.fragment.captcha;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.common.ActionResult;
import cn.m4399.common.ResultCallback;
import cn.m4399.operate.ui.widget.captcha.TextSeekBar;
import cn.m4399.recharge.utils.common.ResUtils;

/**
 * Slider captcha: the user drags the block to the end of the track; the position (0..100) is checked at
 * "fragment_url". A wrong answer slides the block back.
 */
public class EasyBlockCaptchaFragment extends CaptchaFragment {
    private static final int MAX = 100;
    /**
     * Holds the last value passed to onProgress. It is sent as a decimal string when tracking
     * stops and is reset to 0 after a failed check.
     */
    private int progress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflate(inflater, container, "m4399_ope_captcha_block");
        final String url = getArguments().getString("fragment_url");
        final TextSeekBar seekBar = (TextSeekBar) view.findViewById(ResUtils.getId("captcha_seek_bar"));
        seekBar.setMax(MAX);
        seekBar.setListener(new TextSeekBar.SeekListener() {
            @Override
            public void onStartTracking() {
            }

            @Override
            public void onStopTracking() {
                // Locking the bar stops the thumb, and so progress, from changing while the check
                // is in flight.
                seekBar.setTouchable(false);
                controller.verify(url, String.valueOf(progress), new ResultCallback() {
                    @Override
                    public void onResult(ActionResult result) {
                        seekBar.setTouchable(true);
                        // On failure the bar slides back to 0 and progress is cleared to match, so
                        // a release with no drag in between sends 0. On success the thumb stays
                        // where the user left it.
                        if (!result.isSuccess()) {
                            progress = 0;
                            seekBar.animateTo(0);
                        }
                    }
                });
            }

            @Override
            public void onProgress(int pixel) {
                progress = pixel;
            }
        });
        return view;
    }
}
