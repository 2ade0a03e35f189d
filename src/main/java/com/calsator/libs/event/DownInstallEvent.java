/*
 * Immutable bus message carrying an advert type, a status constant and a percent. InstallManager
 * posts DOWNLOADING with 0, then PROGRESS with 0 to 100 as chunks arrive, then DOWNLOADED with
 * 100.
 */
package com.calsator.libs.event;

/**
 * Download state of an ad's app: 3 downloading, 8 progress, 4 downloaded (install asked).
 */
public class DownInstallEvent {
    public static final int DOWNLOADING = 3;
    public static final int DOWNLOADED = 4;
    public static final int PROGRESS = 8;

    private final int advertType;
    private final int status;
    private final int progress;

    public DownInstallEvent(int advertType, int status, int progress) {
        this.advertType = advertType;
        this.status = status;
        this.progress = progress;
    }

    public int getAdvertType() {
        return advertType;
    }

    public int getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }
}
