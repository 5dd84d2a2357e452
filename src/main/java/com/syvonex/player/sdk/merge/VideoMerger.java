package com.syvonex.player.sdk.merge;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Joins the given videos, in order, into one MP4: the first input's video and audio formats
 * become the muxer's tracks, and each input's samples are shifted by the durations before it.
 */
public class VideoMerger {

  public static final String TAG = "VideoMerger";
  protected final String videoMimeType = "video/avc";
  protected final int videoFrameRate = 30; // 30fps
  protected final int videoIFrameInterval = 5; // 5 seconds between I-frames
  protected final String audioMimeType = "audio/mp4a-latm";
  /**
   * 96 × 1024 = 98,304 bits per second.
   */
  protected final int audioBitRate = 96 * 1024;

  private static final int BUFFER_SIZE = 1024 * 1024;

  private final List<String> paths;
  private final File destination;
  /**
   * Third constructor argument (MergeVideoAsyncTask passes 1); nothing here reads it.
   */
  private final int option;
  private ChangeListener listener;
  private MediaMuxer muxer;
  private volatile boolean stopped;

  public interface ChangeListener {
    void onProgressUpdate(int percentage);

    void onStarted();
  }

  public VideoMerger(List<String> paths, File destination, int option) {
    this.paths = paths;
    this.destination = destination;
    this.option = option;
  }

  public void setListener(ChangeListener listener) {
    this.listener = listener;
  }

  /**
   * Merges on the calling thread; progress is reported after each input. An input with no track
   * of {@link #videoMimeType} or {@link #audioMimeType} throws IOException.
   */
  public synchronized void start() throws IOException {
    if (listener != null) {
      listener.onStarted();
    }
    muxer = new MediaMuxer(destination.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    try {
      int[] muxerTracks = null;
      long offsetUs = 0;
      for (int i = 0; i < paths.size() && !stopped; i++) {
        MediaExtractor extractor = new MediaExtractor();
        try {
          extractor.setDataSource(paths.get(i));
          int[] tracks = {findTrack(extractor, videoMimeType), findTrack(extractor, audioMimeType)};
          if (tracks[0] < 0 && tracks[1] < 0) {
            throw new IOException("No " + videoMimeType + " or " + audioMimeType + " track in " + paths.get(i));
          }
          if (muxerTracks == null) {
            muxerTracks = new int[] {-1, -1};
            for (int t = 0; t < tracks.length; t++) {
              if (tracks[t] >= 0) {
                muxerTracks[t] = muxer.addTrack(extractor.getTrackFormat(tracks[t]));
              }
            }
            muxer.start();
          }
          long durationUs = 0;
          for (int t = 0; t < tracks.length; t++) {
            if (tracks[t] >= 0 && muxerTracks[t] >= 0) {
              durationUs = Math.max(durationUs, copyTrack(extractor, tracks[t], muxerTracks[t], offsetUs));
            }
          }
          offsetUs += durationUs;
        } finally {
          extractor.release();
        }
        if (listener != null && !stopped) {
          listener.onProgressUpdate((i + 1) * 100 / paths.size());
        }
      }
      if (!stopped) {
        muxer.stop();
      }
    } finally {
      release();
    }
  }

  /**
   * Ends the copy early; returns once start() has ended, with the muxer released.
   */
  public void stop() {
    stopped = true;
    synchronized (this) {
      release();
    }
  }

  private void release() {
    if (muxer != null) {
      muxer.release();
      muxer = null;
    }
  }

  private static int findTrack(MediaExtractor extractor, String mimeType) {
    for (int i = 0; i < extractor.getTrackCount(); i++) {
      if (mimeType.equals(extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME))) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Writes every sample of the track, shifted by offsetUs; returns the track's duration (the
   * format's, or the last sample's time if that is later).
   */
  private long copyTrack(MediaExtractor extractor, int track, int muxerTrack, long offsetUs) {
    MediaFormat format = extractor.getTrackFormat(track);
    long durationUs = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
    ByteBuffer buffer = ByteBuffer.allocate(format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
        ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : BUFFER_SIZE);
    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    extractor.selectTrack(track);
    extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
    int size;
    while (!stopped && (size = extractor.readSampleData(buffer, 0)) >= 0) {
      long timeUs = extractor.getSampleTime();
      int flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
      info.set(0, size, offsetUs + timeUs, flags);
      muxer.writeSampleData(muxerTrack, buffer, info);
      durationUs = Math.max(durationUs, timeUs);
      buffer.clear();
      extractor.advance();
    }
    extractor.unselectTrack(track);
    return durationUs;
  }
}
