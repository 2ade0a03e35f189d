package cn.m4399.operate.control.accountcenter;

/** Marks that the user must log in again (a switch of account from the ID-bind page failed); nothing reads the mark. */
public class AccountCenterHelper {

    public static void setReloginPending(boolean pending) {
    }
}
