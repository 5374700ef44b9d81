// Stand-in for ExoPlayer 2 (r2 API), which no registry here serves; see README.md.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Header;

/** An MP3 read through a DataSource; its frame headers give its length. */
public final class ExtractorMediaSource implements MediaSource {
    public interface EventListener {
    }

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    /**
     * Ignores the extractors factory, handler and listener and parses only MP3 frames, whereas
     * ExoPlayer's source picks among its extractors for many formats.
     */
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
                                Handler eventHandler, EventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public long readDurationMs() throws IOException {
        float durationMs = 0;
        try (InputStream in = dataSourceFactory.createDataSource().open(uri)) {
            Bitstream bitstream = new Bitstream(in);
            for (Header header; (header = bitstream.readFrame()) != null; bitstream.closeFrame()) {
                durationMs += header.ms_per_frame();
            }
        } catch (BitstreamException e) {
            throw new IOException(e);
        }
        if (durationMs == 0) throw new IOException("No MP3 frames in " + uri);
        return (long) durationMs;
    }
}
