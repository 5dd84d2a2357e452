package com.syvonex.player.sdk;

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

}
