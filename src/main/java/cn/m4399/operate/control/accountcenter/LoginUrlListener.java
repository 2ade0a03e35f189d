/*
 * Called on the UI thread with the page's own failure text.
 */
package cn.m4399.operate.control.accountcenter;

/**
 * Told when the login page reports that it could not load (LoginNativeInterface.onLoadFailed).
 */
public interface LoginUrlListener {
    void onLoadFailed(String response);
}
