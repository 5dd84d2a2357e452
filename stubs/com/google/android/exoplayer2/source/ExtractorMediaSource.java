// Stand-in for ExoPlayer 2's ExtractorMediaSource: reads the tracks, durations and samples of a media file
// through android.media.MediaExtractor; a file it can't read reaches EventListener.onLoadError and the player.
package com.google.android.exoplayer2.source;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class ExtractorMediaSource implements MediaSource {
    private static final int DEFAULT_SAMPLE_SIZE = 4096;

    public interface EventListener {
        void onLoadError(IOException error);
    }

    private final Uri uri;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private final Map<Format, MediaExtractor> readers = new HashMap<>();
    private Format[] formats = new Format[0];
    private MediaFormat[] mediaFormats;
    private long durationUs = C.TIME_UNSET;
    private long seekPositionUs;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, DefaultExtractorsFactory extractorsFactory,
                                Handler eventHandler, EventListener eventListener) {
        // Both factories are ignored: MediaExtractor opens the URI itself, unlike ExoPlayer, which
        // reads through the given DataSource and extractors.
        this.uri = uri;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public TrackGroupArray prepareSource() throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            open(extractor);
            int count = extractor.getTrackCount();
            if (count == 0) {
                // A plain IOException, where ExoPlayer throws UnrecognizedInputFormatException, an
                // IOException subclass.
                throw new IOException("None of the available extractors could read the stream: " + uri);
            }
            formats = new Format[count];
            mediaFormats = new MediaFormat[count];
            TrackGroup[] groups = new TrackGroup[count];
            for (int i = 0; i < count; i++) {
                mediaFormats[i] = extractor.getTrackFormat(i);
                formats[i] = Format.createSampleFormat(Integer.toString(i), mediaFormats[i]);
                groups[i] = new TrackGroup(formats[i]);
                if (mediaFormats[i].containsKey(MediaFormat.KEY_DURATION)) {
                    durationUs = Math.max(durationUs, mediaFormats[i].getLong(MediaFormat.KEY_DURATION));
                }
            }
            return new TrackGroupArray(groups);
        } catch (final IOException e) {
            if (eventHandler != null && eventListener != null) {
                eventHandler.post(() -> eventListener.onLoadError(e));
            }
            throw e;
        } finally {
            extractor.release();
        }
    }

    @Override
    public long getDurationUs() {
        return durationUs;
    }

    @Override
    public boolean isDynamic() {
        return false;
    }

    /**
     * No decoder here: the track's own format stands for the decoder's output format.
     */
    @Override
    public MediaFormat getOutputFormat(Format format) {
        return mediaFormats[indexOf(format)];
    }

    @Override
    public int readSample(Format format, DecoderInputBuffer buffer) {
        MediaExtractor reader = readers.get(format);
        try {
            if (reader == null) {
                reader = new MediaExtractor();
                open(reader);
                reader.selectTrack(indexOf(format));
                reader.seekTo(seekPositionUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                readers.put(format, reader);
            }
        } catch (IOException e) {
            return C.RESULT_END_OF_INPUT;
        }
        buffer.ensureSpaceForWrite(format.maxInputSize > 0 ? format.maxInputSize : DEFAULT_SAMPLE_SIZE);
        buffer.clear();
        int size = reader.readSampleData(buffer.data, 0);
        if (size < 0) {
            return C.RESULT_END_OF_INPUT;
        }
        buffer.data.position(0);
        buffer.data.limit(size);
        buffer.timeUs = reader.getSampleTime();
        reader.advance();
        return size;
    }

    @Override
    public void seekToUs(long positionUs) {
        releaseSource();
        seekPositionUs = positionUs;
    }

    @Override
    public void releaseSource() {
        for (MediaExtractor reader : readers.values()) {
            reader.release();
        }
        readers.clear();
    }

    private void open(MediaExtractor extractor) throws IOException {
        extractor.setDataSource(uri.getScheme() == null || "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString());
    }

    private int indexOf(Format format) {
        for (int i = 0; i < formats.length; i++) {
            if (formats[i] == format) {
                return i;
            }
        }
        throw new IllegalArgumentException("Not a track of " + uri + ": " + format);
    }
}
