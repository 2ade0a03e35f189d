/*
 * Wraps a MediaPlayer that draws onto a SurfaceView, with an ImageView cover stacked above it.
 * load releases any earlier player and prepares a new one asynchronously. start either plays at
 * once or sets playWhenReady so that onPrepared plays. onPause and onResume are paired through
 * resumeWanted. While playing, a main-thread Handler runs a ticker every second that reports
 * progress to the VideoListener, which also receives start, pause, completion, error and click
 * events. The surface may appear before or after the player, so each side attaches the display
 * when the other already exists.
 */
package com.calsator.libs.widget.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;

/**
 * Plays an ad video (URL or local path) with its cover shown until playback starts. Sound is off
 * until setSoundOn(true).
 */
public class MyVideoView extends FrameLayout implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, SurfaceHolder.Callback {

    /**
     * Added after the SurfaceView, so it lies on top and hides the surface until start sets it
     * GONE.
     */
    private final ImageView converView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself only while playing, so it stops on its own after a pause. Example: duration
     * 30500 ms at position 10000 gives percent 1000000 / 30500 = 32, remaining (20500 + 999) /
     * 1000 = 21 (rounded up), and total 30.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                int duration = player.getDuration();
                int position = player.getCurrentPosition();
                // A zero or unknown duration skips the report but keeps the ticker running.
                if (duration > 0) {
                    listener.onProgress(position * 100 / duration, (duration - position + 999) / 1000, duration / 1000);
                }
                handler.postDelayed(this, 1000);
            }
        }
    };
    private MediaPlayer player;
    private SurfaceHolder surface;
    private VideoListener listener;
    private boolean prepared;
    private boolean playWhenReady;
    private boolean resumeWanted;
    private boolean soundOn;

    public MyVideoView(Context context) {
        this(context, null);
    }

    public MyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        SurfaceView surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        converView = new ImageView(context);
        converView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(converView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick();
                }
            }
        });
    }

    public ImageView getConverView() {
        return converView;
    }

    public void load(String url, VideoListener listener) {
        // Releasing any earlier player and clearing the flags first lets a repeat load start
        // clean. The listener is stored before setDataSource, because the error path below already
        // uses it.
        onDestroy();
        this.listener = listener;
        converView.setVisibility(VISIBLE);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        if (surface != null) {
            player.setDisplay(surface);
        }
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /** Plays now, or as soon as the video is prepared. */
    public void start() {
        if (player == null) {
            return;
        }
        if (!prepared) {
            playWhenReady = true;
            return;
        }
        player.start();
        converView.setVisibility(GONE);
        // Removing a pending tick before posting keeps a single ticker chain even when start runs
        // twice.
        handler.removeCallbacks(ticker);
        handler.postDelayed(ticker, 1000);
        listener.onStart();
    }

    public void onPause() {
        // Clearing this means a pause during preparation cancels the pending start. onResume will
        // not restart it either, because resumeWanted is set only when playback was actually
        // running.
        playWhenReady = false;
        if (isPlaying()) {
            player.pause();
            resumeWanted = true;
            handler.removeCallbacks(ticker);
            listener.onPause();
        }
    }

    /** Plays on only if onPause stopped the playback. */
    public void onResume() {
        if (resumeWanted) {
            resumeWanted = false;
            start();
        }
    }

    /**
     * Releases the player and resets every flag but keeps the listener, so the view can be loaded
     * again.
     */
    public void onDestroy() {
        handler.removeCallbacks(ticker);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        playWhenReady = false;
        resumeWanted = false;
    }

    /**
     * The choice is kept in soundOn and applied at once only after preparation; onPrepared applies
     * it otherwise. Volume is either 1 or 0 on both channels.
     */
    public void setSoundOn(boolean open) {
        soundOn = open;
        if (prepared) {
            player.setVolume(open ? 1f : 0f, open ? 1f : 0f);
        }
    }

    public boolean isPlaying() {
        // Returns false with no player or before preparation, so callers never query a player that
        // is not ready.
        return player != null && prepared && player.isPlaying();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        setSoundOn(soundOn);
        if (playWhenReady) {
            start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(ticker);
        // Sends a final 100 percent with zero seconds left, because the last tick may come before
        // the real end.
        listener.onProgress(100, 0, mp.getDuration() / 1000);
        listener.onCompletion();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        handler.removeCallbacks(ticker);
        listener.onError("media error " + what + "/" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Kept so that a player created later in load can attach to it.
        surface = holder;
        if (player != null) {
            player.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surface = null;
        if (player != null) {
            // Detaching stops the player from drawing to a surface that is going away; the
            // playback state is untouched.
            player.setDisplay(null);
        }
    }
}
