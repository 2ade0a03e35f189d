/*
 * Immutable bus message holding one step code, read back through getEventData; the code is stored
 * as given, with no check against the listed values.
 */
package com.calsator.libs.event;

/**
 * A step of the feed video page: 80001 start, 80002 complete, 80003 deep link failed, 80004 deep
 * link opened.
 */
public class MediaVideoEvent {
    private final int what;

    public MediaVideoEvent(int what) {
        this.what = what;
    }

    public int getEventData() {
        return what;
    }
}
