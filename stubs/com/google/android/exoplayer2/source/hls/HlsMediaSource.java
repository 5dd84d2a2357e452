// Stand-in for ExoPlayer 2's HlsMediaSource: reads the playlist text at its URI (a file; no network here).
// A master playlist's variants (BANDWIDTH, RESOLUTION) become video Formats in one TrackGroup and the
// first variant's media playlist is read too; the #EXTINF sum is the duration, no #EXT-X-ENDLIST means live.
// Each playlist load is reported to the AdaptiveMediaSourceEventListener.
package com.google.android.exoplayer2.source.hls;

import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsMediaSource implements MediaSource {
    private static final String M3U8 = "application/x-mpegURL";
    private static final Pattern BANDWIDTH = Pattern.compile("[:,]BANDWIDTH=(\\d+)");
    private static final Pattern RESOLUTION = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)");

    private final Uri uri;
    private final Handler eventHandler;
    private final AdaptiveMediaSourceEventListener eventListener;
    private long durationUs = C.TIME_UNSET;
    private boolean dynamic;

    public HlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory, Handler eventHandler,
                          AdaptiveMediaSourceEventListener eventListener) {
        // The data source factory is ignored: playlists are read straight from the file system,
        // unlike ExoPlayer, which loads them through a DataSource, network included.
        this.uri = manifestUri;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public TrackGroupArray prepareSource() throws IOException {
        String[] lines = load(uri).split("\\r?\\n");
        List<Format> variants = new ArrayList<>();
        String firstVariant = null;
        boolean variantUriNext = false;
        for (String line : lines) {
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                Matcher bandwidth = BANDWIDTH.matcher(line);
                Matcher resolution = RESOLUTION.matcher(line);
                boolean sized = resolution.find();
                variants.add(Format.createVideoContainerFormat(Integer.toString(variants.size()), M3U8, null,
                        null, bandwidth.find() ? Integer.parseInt(bandwidth.group(1)) : Format.NO_VALUE,
                        sized ? Integer.parseInt(resolution.group(1)) : Format.NO_VALUE,
                        sized ? Integer.parseInt(resolution.group(2)) : Format.NO_VALUE, Format.NO_VALUE, null));
                variantUriNext = true;
            } else if (variantUriNext && !line.trim().isEmpty() && !line.startsWith("#")) {
                firstVariant = firstVariant == null ? line.trim() : firstVariant;
                variantUriNext = false;
            }
        }
        if (firstVariant != null) {
            Uri variantUri = Uri.parse(firstVariant);
            // Only the first variant's media playlist is read, and only once, while ExoPlayer
            // reloads a live playlist as playback goes on.
            lines = load(variantUri.getScheme() != null || firstVariant.startsWith("/") ? variantUri
                    : Uri.fromFile(new File(new File(uri.getPath()).getParentFile(), firstVariant))).split("\\r?\\n");
        } else {
            variants.add(Format.createVideoContainerFormat("0", M3U8, null, null, Format.NO_VALUE, Format.NO_VALUE,
                    Format.NO_VALUE, Format.NO_VALUE, null));
        }
        double seconds = 0;
        dynamic = true;
        for (String line : lines) {
            if (line.startsWith("#EXTINF:")) {
                seconds += Double.parseDouble(line.substring(8).split(",")[0].trim());
            }
            dynamic &= !line.startsWith("#EXT-X-ENDLIST");
        }
        durationUs = (long) (seconds * 1000000);
        return new TrackGroupArray(new TrackGroup(variants.toArray(new Format[0])));
    }

    private String load(Uri playlistUri) throws IOException {
        final DataSpec dataSpec = new DataSpec(playlistUri);
        final long started = SystemClock.elapsedRealtime();
        post(() -> eventListener.onLoadStarted(dataSpec, C.DATA_TYPE_MANIFEST, C.TRACK_TYPE_UNKNOWN, null,
                C.SELECTION_REASON_UNKNOWN, null, C.TIME_UNSET, C.TIME_UNSET, started));
        try {
            final byte[] bytes = Files.readAllBytes(new File(playlistUri.getPath()).toPath());
            final long now = SystemClock.elapsedRealtime();
            post(() -> eventListener.onLoadCompleted(dataSpec, C.DATA_TYPE_MANIFEST, C.TRACK_TYPE_UNKNOWN, null,
                    C.SELECTION_REASON_UNKNOWN, null, C.TIME_UNSET, C.TIME_UNSET, now, now - started, bytes.length));
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (final IOException e) {
            final long now = SystemClock.elapsedRealtime();
            post(() -> eventListener.onLoadError(dataSpec, C.DATA_TYPE_MANIFEST, C.TRACK_TYPE_UNKNOWN, null,
                    C.SELECTION_REASON_UNKNOWN, null, C.TIME_UNSET, C.TIME_UNSET, now, now - started, 0, e, false));
            // The error fails preparation at once, while ExoPlayer's playlist loader retries a
            // failed load before giving up.
            throw e;
        }
    }

    private void post(Runnable event) {
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(event);
        }
    }

    @Override
    public long getDurationUs() {
        return durationUs;
    }

    @Override
    public boolean isDynamic() {
        return dynamic;
    }

    @Override
    public MediaFormat getOutputFormat(Format format) {
        return MediaFormat.createVideoFormat("video/raw", format.width, format.height);
    }

    @Override
    public int readSample(Format format, DecoderInputBuffer buffer) {
        // No segment is ever read, unlike ExoPlayer, which loads and plays the media segments.
        return C.RESULT_END_OF_INPUT;
    }

    @Override
    public void seekToUs(long positionUs) {
    }

    @Override
    public void releaseSource() {
    }
}
