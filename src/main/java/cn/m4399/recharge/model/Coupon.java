/*
 * Holds one coupon parsed from a server JSON object, with getters for the coupon lists and setters
 * the drawing and locking flow uses to change its state, drawn flag and countdown. fromJson never
 * throws: missing keys give "" for strings, 0 for ints and false for flags. An entry without
 * "state" therefore counts as usable.
 */
package cn.m4399.recharge.model;

import org.json.JSONObject;

/**
 * A coupon of the user, as the coupon servers send it. The state tells whether it can be used now:
 * 0 usable, 1 used, 2 overdue, 3 locked (held by an order being paid).
 */
public class Coupon {
    public static final int STATE_USABLE = 0;
    public static final int STATE_USED = 1;
    public static final int STATE_OVERDUE = 2;
    public static final int STATE_LOCKED = 3;

    private String serial;
    private String gameName;
    private String gameKey;
    private String validDate;
    private int amount;
    private int consumptionLimit;
    private int drawId;
    private boolean drawn;
    private boolean normal;
    private int state;
    private int delay;
    private boolean newlyReceived;

    public static Coupon fromJson(JSONObject json) {
        Coupon c = new Coupon();
        c.serial = json.optString("serial");
        c.gameName = json.optString("game_name");
        c.gameKey = json.optString("game_key");
        c.validDate = json.optString("valid_date");
        c.amount = json.optInt("amount");
        c.consumptionLimit = json.optInt("limit");
        c.drawId = json.optInt("draw_id");
        c.drawn = json.optBoolean("drawn");
        c.normal = json.optBoolean("normal");
        c.state = json.optInt("state");
        c.delay = json.optInt("delay");
        return c;
    }

    public String getSerial() {
        return serial;
    }

    public String getGameName() {
        return gameName;
    }

    public String getGameKey() {
        return gameKey;
    }

    public String getValidDate() {
        return validDate;
    }

    /** The countdown until a coupon still to be drawn can be drawn, "mm:ss". */
    public String getCountText() {
        // Splits the delay seconds into minutes and seconds, two digits each: 125 gives "02:05".
        // Minutes are not capped, so 3600 gives "60:00".
        return String.format("%02d:%02d", delay / 60, delay % 60);
    }

    public int getAmount() {
        return amount;
    }

    public int getConsumptionLimit() {
        return consumptionLimit;
    }

    public int getDrawId() {
        return drawId;
    }

    /** The seconds left before a coupon still to be drawn can be drawn (the delay, counted down). */
    public int getRemainCount() {
        return delay;
    }

    public boolean isDrawn() {
        return drawn;
    }

    public boolean isUsable() {
        // Only state 0 passes; a used coupon (1) has no check of its own and shows only as not
        // usable.
        return state == STATE_USABLE;
    }

    public boolean isOverdue() {
        return state == STATE_OVERDUE;
    }

    public boolean isLocked() {
        return state == STATE_LOCKED;
    }

    /** A coupon for every game, not for this one alone. */
    public boolean isNormal() {
        return normal;
    }

    public void setNewlyReceived(boolean newlyReceived) {
        this.newlyReceived = newlyReceived;
    }

    /**
     * Sets the same flag isDrawn reads, which fromJson fills from "drawn".
     */
    public void setReceived(boolean received) {
        this.drawn = received;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getDelay() {
        return delay;
    }

    /**
     * Both getCountText and getRemainCount read this field, so a new delay changes both.
     */
    public void setDelay(int delay) {
        this.delay = delay;
    }
}
