/*
 * Declares the single hook through which SDK actions report an ActionResult.
 */
package cn.m4399.common;

/**
 * Told the outcome of an SDK action.
 */
public interface ResultCallback {
    void onResult(ActionResult result);
}
