package cn.m4399.operate.control.accountcenter;

/** Whether the user must log in again: a switch of account from the ID-bind page failed. */
public class AccountCenterHelper {
    private static boolean reloginPending;

    public static void setReloginPending(boolean pending) {
        reloginPending = pending;
    }
}
