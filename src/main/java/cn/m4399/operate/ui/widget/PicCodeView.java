/*
 * Shows a picture code image, with a progress bar in its place while a new one is fetched.
 * refreshCode calls showLoading, which disables the view, shows the progress bar and hides the
 * image. It then asks a PicCodeLoader for a bitmap. The callback hides the progress bar and
 * enables the view again, then shows the image on success or toasts the loader's message on
 * failure. After a failure the image stays hidden until a later load succeeds.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.m4399.operate.common.ToastUtils;
import cn.m4399.operate.control.accountcenter.PicCodeLoader;
import cn.m4399.recharge.utils.common.ResUtils;

/**
 * A simple view to display the snapshot of the picture code.
 */
public class PicCodeView extends RelativeLayout {
    private ImageView codeImage;

    private ProgressBar mProgressBar;

    public PicCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        View view = LayoutInflater.from(context).inflate(ResUtils.getLayoutId("m4399_ope_pic_code_loading"), this);

        mProgressBar = (ProgressBar) view.findViewById(ResUtils.getId("phone_bind_loading"));
        codeImage = (ImageView) view.findViewById(ResUtils.getId("phone_bind_pic_code_img"));
    }

    /**
     * Enables the view and shows the image that showLoading hid.
     */
    public void showCode(Bitmap snapshot) {
        setEnabled(true);
        codeImage.setImageBitmap(snapshot);

        codeImage.setVisibility(VISIBLE);
    }

    /**
     * Refresh the picture code via {@link PicCodeLoader}
     *
     * @param picCodeLoader The loader to provide snapshot of picture code.
     */
    public void refreshCode(PicCodeLoader picCodeLoader) {
        showLoading();
        picCodeLoader.load(new PicCodeLoader.PicCodeCallback() {
            @Override
            public void onLoaded(boolean success, Bitmap snapshot, String message) {
                // A null context drops the result without touching the views.
                if (getContext() == null) {
                    return;
                }
                if (success) {
                    hideLoading();
                    showCode(snapshot);
                } else {
                    hideLoading();
                    ToastUtils.show(getContext(), message);
                }
            }
        });
    }

    /**
     * Disabling marks the view as busy during a load; hideLoading and showCode enable it again.
     */
    public void showLoading() {
        setEnabled(false);

        mProgressBar.setVisibility(VISIBLE);
        codeImage.setVisibility(GONE);
    }

    /**
     * Leaves the image hidden; only showCode makes it visible again.
     */
    public void hideLoading() {
        setEnabled(true);
        mProgressBar.setVisibility(GONE);
    }
}
