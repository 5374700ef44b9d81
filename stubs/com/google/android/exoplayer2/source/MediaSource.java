// Stand-in for ExoPlayer 2 (r2 API), which no registry here serves; see README.md.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {
    /** Reads the whole media and returns its length, failing when it holds no audio frames. */
    long readDurationMs() throws IOException;
}
