/*
 * Receives AccountJsHandler's outcome on the main thread; message is the server's text.
 */
package cn.m4399.operate.control.accountcenter;

/** What a page's body said: an error or a success message. */
public interface JsResultListener {
    void onError(String message);

    void onSuccess(String message);
}
