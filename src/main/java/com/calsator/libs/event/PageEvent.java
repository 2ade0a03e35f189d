/*
 * Mutable bus message with two independent flags, both false until set; a sender may set either or
 * both before posting.
 */
package com.calsator.libs.event;

/**
 * A touch on, or the close of, the ad's web page.
 */
public class PageEvent {
    private boolean clicked;
    private boolean closed;

    public void setClicked(boolean clicked) {
        this.clicked = clicked;
    }

    public boolean isClicked() {
        return clicked;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public boolean isClosed() {
        return closed;
    }
}
