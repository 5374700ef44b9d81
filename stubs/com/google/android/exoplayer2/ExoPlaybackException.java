// Stand-in for ExoPlayer 2 (r2 API), which no registry here serves; see README.md.
package com.google.android.exoplayer2;

/** The media could not be read or is not audio. */
public final class ExoPlaybackException extends Exception {
    ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
