/*
 * Gives the game an immutable snapshot of the logged-in account. OperateCenter builds one through
 * UserInfo.toUser when logged in, and otherwise uses the no-argument constructor, whose blank
 * values mean logged out. Only uid, state, name and nick have getters; the other fields appear
 * only in toString.
 */
package cn.m4399.operate;

/**
 * The account handed to the game. An empty User (all fields blank) stands for "not logged in".
 */
public class User {
    private final String uid;
    private final String suid;
    private final String name;
    private final String nick;
    private final String state;
    private final boolean activated;
    private final int phoneBound;
    private final boolean idChecked;
    private final String bindedPhone;
    private final int vipState;
    private final boolean idCheckedReal;
    private final int idCardState;

    public User() {
        // Blank strings, not nulls, so the string getters of a logged-out User return "" and never
        // null.
        this("", "", "", "", "", false, 0, false, "", 0, false, 0);
    }

    /**
     * Twelve positional arguments, several of them strings and ints in a row; mixing up their
     * order still compiles and silently misassigns fields.
     */
    public User(String uid, String suid, String name, String nick, String state, boolean activated, int phoneBound,
                boolean idChecked, String bindedPhone, int vipState, boolean idCheckedReal, int idCardState) {
        this.uid = uid;
        this.suid = suid;
        this.name = name;
        this.nick = nick;
        this.state = state;
        this.activated = activated;
        this.phoneBound = phoneBound;
        this.idChecked = idChecked;
        this.bindedPhone = bindedPhone;
        this.vipState = vipState;
        this.idCheckedReal = idCheckedReal;
        this.idCardState = idCardState;
    }

    public String getUid() {
        return uid;
    }

    /**
     * The session value; OperateCenter.isLogin tests the state kept in UserInfo, not this copy.
     */
    public String getState() {
        return state;
    }

    public String getName() {
        return name;
    }

    public String getNick() {
        return nick;
    }

    @Override
    public String toString() {
        return "User{uid='" + uid + "', suid='" + suid + "', name='" + name + "', nick='" + nick + "', state='" + state
                + "', activated=" + activated + ", phoneBound=" + phoneBound + ", idChecked=" + idChecked
                + ", bindedPhone='" + bindedPhone + "', vipState=" + vipState + ", idCheckedReal=" + idCheckedReal
                + ", idCardState=" + idCardState + "}";
    }
}
