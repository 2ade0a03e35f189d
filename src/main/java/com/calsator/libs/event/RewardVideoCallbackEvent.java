/*
 * Mutable bus message whose state is set after construction and stays 0 until setState is called.
 */
package com.calsator.libs.event;

/**
 * For the host: the rewarded video was clicked (4), closed (5) or watched to the end (6).
 */
public class RewardVideoCallbackEvent {
    private int state;

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
