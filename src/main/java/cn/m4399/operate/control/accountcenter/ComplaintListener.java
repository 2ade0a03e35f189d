/*
 * Called on the main thread by ComplaintsJSHandler once the page reports its complaint as sent.
 */
package cn.m4399.operate.control.accountcenter;

/** A complaint page has sent its complaint. */
public interface ComplaintListener {
    void onCommitSuccess();
}
