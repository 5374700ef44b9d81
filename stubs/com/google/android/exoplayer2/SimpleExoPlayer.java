// Stand-in for ExoPlayer 2 (r2 API), which no registry here serves; see README.md.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays no sound, but does the player's bookkeeping: it reads the media to learn its length, keeps
 * the position with SystemClock while playing, and reports state changes on the main looper.
 */
public final class SimpleExoPlayer implements ExoPlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private long durationMs, positionMs, positionSetAt;

    private final Runnable ready = new Runnable() {
        @Override
        public void run() {
            update(playWhenReady, STATE_READY);
        }
    };

    private final Runnable ended = new Runnable() {
        @Override
        public void run() {
            update(playWhenReady, STATE_ENDED);
        }
    };

    /** Records the position reached, then tells the listeners when the pair of values changed. */
    private void update(boolean newPlayWhenReady, int newState) {
        if (newPlayWhenReady == playWhenReady && newState == state) return;
        positionMs = getCurrentPosition();
        positionSetAt = SystemClock.uptimeMillis();
        playWhenReady = newPlayWhenReady;
        state = newState;
        handler.removeCallbacks(ended);
        if (isAdvancing()) handler.postDelayed(ended, durationMs - positionMs);
        for (EventListener listener : listeners) listener.onPlayerStateChanged(playWhenReady, state);
    }

    private boolean isAdvancing() {
        return playWhenReady && state == STATE_READY;
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void prepare(final MediaSource mediaSource) {
        // Unlike ExoPlayer, which loads media on its own playback thread, this reads the whole
        // media on the main looper inside the posted task, so that thread blocks until the length
        // is known.
        handler.removeCallbacksAndMessages(null);
        durationMs = positionMs = 0;
        handler.post(new Runnable() {
            @Override
            public void run() {
                update(playWhenReady, STATE_BUFFERING);
                try {
                    durationMs = mediaSource.readDurationMs();
                } catch (IOException e) {
                    update(playWhenReady, STATE_IDLE);
                    ExoPlaybackException error = new ExoPlaybackException(e);
                    for (EventListener listener : listeners) listener.onPlayerError(error);
                    return;
                }
                for (EventListener listener : listeners) listener.onTimelineChanged(new Timeline(), null);
                update(playWhenReady, STATE_READY);
            }
        });
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        update(playWhenReady, state);
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /**
     * The window index is ignored here, whereas ExoPlayer seeks to that window and rejects an
     * index outside the timeline.
     */
    @Override
    public void seekTo(int windowIndex, long positionMs) {
        update(playWhenReady, STATE_BUFFERING);
        this.positionMs = Math.min(positionMs, durationMs);
        handler.post(ready);
    }

    @Override
    public void stop() {
        handler.removeCallbacksAndMessages(null);
        update(playWhenReady, STATE_IDLE);
    }

    @Override
    public void release() {
        stop();
        listeners.clear();
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public long getCurrentPosition() {
        return isAdvancing() ? Math.min(durationMs, positionMs + SystemClock.uptimeMillis() - positionSetAt) : positionMs;
    }

    @Override
    public int getCurrentWindowIndex() {
        return 0;
    }
}
