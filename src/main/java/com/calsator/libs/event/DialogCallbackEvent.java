/*
 * Mutable bus message whose type is set after construction; it stays 0 until setType is called.
 */
package com.calsator.libs.event;

/**
 * For the host: the interstitial had no image (2), was clicked (4) or closed (5).
 */
public class DialogCallbackEvent {
    private int type;

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
