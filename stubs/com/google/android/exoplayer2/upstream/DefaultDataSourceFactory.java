// Stand-in for ExoPlayer 2 (r2 API), which no registry here serves; see README.md.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/** Opens "asset:///NAME" as the app asset NAME. */
public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final Context context;

    public DefaultDataSourceFactory(Context context, String userAgent, BandwidthMeter listener) {
        this.context = context;
    }

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            @Override
            public InputStream open(Uri uri) throws IOException {
                // Only assets; ExoPlayer's also opens files and HTTP.
                return context.getAssets().open(uri.getPath().substring(1));
            }
        };
    }
}
