/*
 * Receives MyVideoView's playback events; onProgress comes from its one-second ticker and once
 * more with 100 at completion.
 */
package com.calsator.libs.widget.video;

/**
 * Events of MyVideoView, on the main thread.
 */
public interface VideoListener {
    void onStart();

    void onPause();

    void onCompletion();

    /**
     * The text is "media error " followed by MediaPlayer's what and extra codes.
     */
    void onError(String info);

    /** About once a second while playing: percent played, seconds left, total seconds. */
    void onProgress(int percent, int remainingSeconds, int totalSeconds);

    void onClick();
}
