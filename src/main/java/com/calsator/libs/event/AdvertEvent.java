/*
 * Immutable bus message pairing an advert type with a download step; InstallManager posts one
 * alongside each non-progress DownInstallEvent, so listeners can filter by advertType.
 */
package com.calsator.libs.event;

/**
 * A download or install step of an ad's app, for the ad view of that advert type to report.
 */
public class AdvertEvent {
    private final int advertType;
    private final int data;

    public AdvertEvent(int advertType, int data) {
        this.advertType = advertType;
        this.data = data;
    }

    public int getAdvertType() {
        return advertType;
    }

    /** The step: a DownInstallEvent status. */
    public int getData() {
        return data;
    }
}
