/*
 * Relays a page's sent-complaint signal from the WebView bridge thread to the main thread.
 */
package cn.m4399.operate.control.accountcenter;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/** The JS object "CommitComplaintsSuccess" of complaint pages: the page calls it once the complaint is sent. */
public class ComplaintsJSHandler {
    private ComplaintListener listener;

    public void setListener(ComplaintListener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void onCommitSuccess() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the runnable runs, so a listener set to null before
                // then gets no call.
                if (listener != null) {
                    listener.onCommitSuccess();
                }
            }
        });
    }
}
