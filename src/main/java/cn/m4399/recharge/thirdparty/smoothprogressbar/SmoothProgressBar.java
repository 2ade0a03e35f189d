/*
 * Gives a ProgressBar drawn in the platform's horizontal style.
 */
package cn.m4399.recharge.thirdparty.smoothprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The thin page-loading bar of the SDKs' web and index pages: a plain horizontal ProgressBar.
 */
public class SmoothProgressBar extends ProgressBar {

    public SmoothProgressBar(Context context) {
        this(context, null);
    }

    public SmoothProgressBar(Context context, AttributeSet attrs) {
        // The style attribute is passed as the default style, so a layout without its own style
        // still gets a horizontal bar. The one-argument form reaches here with null attrs.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
}
