// Stand-in for ExoPlayer 2 (r2 API), which no registry here serves; see README.md.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {
    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector, LoadControl loadControl) {
        // Ignores its arguments, unlike ExoPlayer.
        return new SimpleExoPlayer();
    }
}
