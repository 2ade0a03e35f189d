/*
 * A plain mutable holder with no checks: suid starts null and linked starts false until they are
 * set.
 */
package cn.m4399.operate.support;

/**
 * The device's temporary community user id (suid) and whether it is linked to the logged-in account.
 */
public class TempUser {
    private String suid;
    private boolean linked;

    public String getSuid() {
        return suid;
    }

    public void setSuid(String suid) {
        this.suid = suid;
    }

    public boolean isLinked() {
        return linked;
    }

    public void setLinked(boolean linked) {
        this.linked = linked;
    }
}
