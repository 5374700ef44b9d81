// Stand-in for ExoPlayer 2 (r2 API), which no registry here serves; see README.md.
package com.google.android.exoplayer2;

public final class DefaultLoadControl implements LoadControl {
}
