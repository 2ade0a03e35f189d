/*
 * Reports the answer to a PermissionManager request through onGranted or onDenied, with an
 * optional rationale hook that does nothing unless overridden.
 */
package cn.m4399.common.permission;

/**
 * Told whether the runtime permissions asked for were granted.
 */
public abstract class PermissionCallback {
    public abstract void onGranted();

    public abstract void onDenied();

    /** The user refused before: the rationale is shown with the request. */
    public void onRationaleRequired() {
    }
}
