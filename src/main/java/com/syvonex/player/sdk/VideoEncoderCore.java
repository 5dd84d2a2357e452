package com.syvonex.player.sdk;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.syvonex.player.sdk.exception.EncoderInitializationException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * This class wraps up the core components used for surface-input video encoding.
 * <p>
 * Once created, frames are fed to the input surface. Remember to provide the presentation
 * time stamp, and always call drainEncoder() before swapBuffers() to ensure that the
 * producer side doesn't get backed up.
 * <p>
 * This class is not thread-safe, with one exception: it is valid to use the input surface
 * on one thread, and drain the output on a different thread.
 */
public class VideoEncoderCore implements Logable {
   /**
    * 200 ms expressed in microseconds, i.e. 200,000. A gap larger than this between written
    * samples is treated as a pause and subtracted from later timestamps.
    */
   public static final double APPROPRIATE_DELTA = TimeUnit.MILLISECONDS.toMicros(200);
   /**
    * Limit on empty dequeues while waiting for EOS. At TIMEOUT_USEC (10 ms) each, 101 tries give
    * up after about 1 s.
    */
   public static final int MAX_COUNT = 100;
   public static final int TIMEOUT_USEC = 10000;
   public static final String VIDEO_MIME_TYPE = "video/avc";

   private static final String TAG = VideoEncoderCore.class.getSimpleName();
   private static final boolean VERBOSE = true;
   private static final int IFRAME_INTERVAL = 1;
   /**
    * Pool of reusable audio holders. Once 10 are pooled, any further returned buffer is dropped.
    */
   private final BlockingQueue<DecoderInputBuffer> freeInputBuffers = new LinkedBlockingQueue<>(10);
   public final long defaultDelta;
   private long recordingDuration = 0;
   private long videoBytesWritten = 0;
   private MediaCodecRenderer.ReadListener listener = null;
   private MediaMuxer muxer;
   private MediaCodec videoEncoder;
   private MediaFormat audioOutFormat = null;
   private MediaCodec audioEncoder;
   private MediaCodecRenderer mediaCodecTrackRenderer;
   private boolean withAudio;
   private Surface inputSurface;
   private int videoTrackIndex;
   private int audioTrackIndex;
   private RecordingListener innerListener;
   private long audioBytesWritten = -1;
   private boolean muxerStarted;
   private MediaCodec.BufferInfo bufferInfo;
   private MediaCodec.BufferInfo audioBufferInfo;
   private long lastWrittenVideoPosition = 0;
   private long lastWrittenAudioPosition = 0;
   private long audioDelta;
   private long videoDelta = 0;
   private BlockingQueue<DecoderInputBuffer> holders = new LinkedBlockingQueue<>();
   private Handler handler;
   private Runnable writeRunnable;

   public VideoEncoderCore(MediaCodecRenderer aMediaCodecTrackRenderer, int width, int height, int bitRate, File outputFile,
                    RecordingListener aListener, int actualFrameRate) throws IOException {
      // Frame duration in microseconds, with integer millisecond division. For example 30 fps
      // gives 1000/30 = 33 ms = 33,000 µs. A frame rate of 0 throws ArithmeticException, and a
      // rate above 1000 yields 0.
      defaultDelta = TimeUnit.MILLISECONDS.toMicros(1_000 / actualFrameRate);
      innerListener = aListener;
      bufferInfo = new MediaCodec.BufferInfo();
      bufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
      mediaCodecTrackRenderer = aMediaCodecTrackRenderer;
      // Audio is expected only when a renderer with at least one track is supplied.
      withAudio = mediaCodecTrackRenderer != null && mediaCodecTrackRenderer.getTrackCount() > 0;
      audioBufferInfo = new MediaCodec.BufferInfo();

      MediaFormat format = createVideoFormat(width, height, bitRate, actualFrameRate);

      // Create a MediaCodec encoder, and configure it with our format.
      videoEncoder = MediaCodec.createEncoderByType(VIDEO_MIME_TYPE);
      try {
         videoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      } catch (Exception e) {
         videoEncoder.release();
         throw new EncoderInitializationException(format);
      }
      // Get a Surface we can use for input.
      inputSurface = videoEncoder.createInputSurface();
      videoEncoder.start();

      // Create a MediaMuxer.  We can't add the video track and start() the muxer here,
      // because our MediaFormat doesn't have the Magic Goodies.  These can only be
      // obtained from the encoder after it has started processing data.
      muxer = new MediaMuxer(outputFile.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
      // -1 means the track has not been added to the muxer yet.
      videoTrackIndex = -1;
      audioTrackIndex = -1;
      muxerStarted = false;
   }

   /**
    * Returns the encoder's input surface.
    */
   public Surface getInputSurface() {
      return inputSurface;
   }

   /**
    * Releases encoder resources.  May be called after partial / failed initialization.
    */
   public void release() {
      // Drop queued audio writes first so none run against a muxer that is being released.
      if (handler != null && writeRunnable != null) {
         handler.removeCallbacks(writeRunnable);

      }
      // Detach from the renderer so it stops handing over audio buffers.
      if (mediaCodecTrackRenderer != null) {
         mediaCodecTrackRenderer.setReadListener(null);
      }
      if (VERBOSE) Logger.d(TAG, "releasing encoder objects");
      try {
         if (videoEncoder != null) {
            videoEncoder.flush();
            videoEncoder.stop();
            videoEncoder.release();
            videoEncoder = null;
         }
      } catch (IllegalStateException e) {
         e.printStackTrace();
      }

      if (audioEncoder != null) {
         try {
            audioEncoder.flush();
            audioEncoder.stop();
            audioEncoder.release();
            audioEncoder = null;
         } catch (IllegalStateException e) {
            e.printStackTrace();
         }
      }

      if (inputSurface != null) {
         inputSurface.release();
      }
      try {
         if (muxer != null) {
            // stop() is only called on a started muxer that has received video data. The muxer is
            // released either way.
            if (muxerStarted && videoBytesWritten != 0) {
               muxer.stop();
            }
            muxer.release();
            muxer = null;
            muxerStarted = false;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Tracks must be added before muxer.start(). startMuxer() only starts once the video track
    * exists as well.
    */
   private void addAudioTrack(final MediaFormat outputFormat) {
      Logger.d(TAG, "Audio encoder output format changed: " + outputFormat);

      // should happen before muxer.start()
      audioTrackIndex = muxer.addTrack(outputFormat);
      audioBytesWritten = 0;
      startMuxer();
   }

   private void addVideoTrack(final MediaFormat outputFormat) {
      Logger.d(TAG, "Video encoder output format changed: " + outputFormat);

      // now that we have the Magic Goodies, start the muxer
      videoTrackIndex = muxer.addTrack(outputFormat);
      // Start right away if audio is already added or not expected. Otherwise startMuxer() starts
      // the muxer when the audio track arrives.
      if (audioTrackIndex >= 0 || !withAudio) {
         muxer.start();
         muxerStarted = true;
      }
   }

   @NonNull
   private MediaFormat createVideoFormat(int width, int height, int bitRate, int actualFrameRate) {
      MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, width, height);

      // Set some properties.  Failing to specify some of these can cause the MediaCodec
      // configure() call to throw an unhelpful exception.
      format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
      format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
      format.setInteger(MediaFormat.KEY_FRAME_RATE, actualFrameRate);
      format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
      format.setInteger(MediaFormat.KEY_MAX_HEIGHT, height);
      format.setInteger(MediaFormat.KEY_MAX_WIDTH, width);
      // One byte per pixel, e.g. 1920 × 1080 = 2,073,600 bytes.
      format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width * height);
      return format;
   }

   /**
    * Extracts all pending data from the encoder.
    * <p>
    * If endOfStream is not set, this returns when there is no more data to drain.  If it
    * is set, we send EOS to the encoder, and then iterate until we see EOS on the output.
    * Calling this with endOfStream set should be done once, right before stopping the muxer.
    */
   public void drainEncoder(long timestamp, final boolean endOfStream) {
      // The first call installs the audio read listener. The Handler binds to the calling thread's
      // Looper, so audio writes run on this thread, and it throws if the thread has none.
      if (listener == null) {
         listener = new MediaCodecRenderer.ReadListener() {
            @Override
            public void onRead(DecoderInputBuffer buffer, FormatHolder formatHolder) {
               // Reuse a pooled holder if one exists, otherwise allocate a new one.
               DecoderInputBuffer tempBuffer = freeInputBuffers.poll();
               if (tempBuffer == null) {
                  tempBuffer = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DISABLED);
               } else {
                  tempBuffer.clear();
               }

               // The bytes are copied: the renderer refills its buffer before the write runs. A pooled
               // holder keeps its array when it is large enough.
               if (tempBuffer.data == null || tempBuffer.data.capacity() < buffer.data.limit()) {
                  tempBuffer.data = ByteBuffer.allocate(buffer.data.limit());
               }
               ByteBuffer source = buffer.data.duplicate();
               source.position(0);
               tempBuffer.data.put(source);
               tempBuffer.data.flip();
               tempBuffer.timeUs = buffer.timeUs;
               try {
                  if (!holders.offer(tempBuffer, 500, TimeUnit.MILLISECONDS)) {
                     Log.e(TAG, "Value has not been added position:" + buffer.timeUs);
                  }
               } catch (InterruptedException e) {
                  e.printStackTrace();
               }
               // The runnable is built once and keeps the formatHolder from the first onRead. Each
               // post takes exactly one queued buffer.
               if (writeRunnable == null) {
                  writeRunnable = new Runnable() {

                     @Override
                     public void run() {
                        try {
                           DecoderInputBuffer buffer = holders.take();
                           if (buffer != null) {
                              writeAudioTrackToMuxer(buffer, formatHolder);
                           }
                        } catch (Exception e) {
                           e.printStackTrace();
                           if (innerListener != null) {
                              innerListener.onRecordingFailed(e);
                           }
                        }
                     }
                  };
               }
               handler.post(writeRunnable);
            }

            @Override
            public void onEndOfStream() {
            }
         };

         handler = new Handler();
         if (mediaCodecTrackRenderer != null) {
            mediaCodecTrackRenderer.setReadListener(listener);
         }

      }
      try {
         writeVideoTrackToMuxer(timestamp, endOfStream);
      } catch (Exception e) {
         e.printStackTrace();
         if (innerListener != null) {
            innerListener.onRecordingFailed(e);
         }
      }
   }

   private void startMuxer() {
      if (videoTrackIndex >= 0 && !muxerStarted) {
         muxer.start();
         muxerStarted = true;
      }
   }

   public long getRecordingDuration() {
      return recordingDuration;
   }

   /**
    * Writes the renderer's audio samples directly into the muxer. On the first buffer an encoder
    * is created only to learn the output format used for the audio track.
    */
   private void writeAudioTrackToMuxer(DecoderInputBuffer buffer, FormatHolder formatHolder) {
      audioBufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
      audioBufferInfo.size = buffer.data.limit();
      audioBufferInfo.presentationTimeUs = buffer.timeUs;
      audioBufferInfo.offset = 0;
      if (audioTrackIndex < 0 && audioOutFormat == null) {
         // Stays false on every failure path, so addVideoTrack() then starts the muxer with video
         // only.
         withAudio = false;
         MediaFormat audioFormat = new MediaFormat();
         audioFormat.setString(MediaFormat.KEY_MIME, formatHolder.format.sampleMimeType);
         audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
         audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, formatHolder.format.sampleRate);
         audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, formatHolder.format.channelCount);
         audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, formatHolder.format.bitrate);
         Log.d(TAG, "writeAudioTrackToMuxer: " + formatHolder.format.sampleMimeType);
         if (formatHolder.format.maxInputSize > 0) {
            audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, formatHolder.format.maxInputSize);
         }
         // An encoder from an earlier buffer that did not report its format is released first.
         if (audioEncoder != null) {
            audioEncoder.release();
            audioEncoder = null;
         }
         try {
            audioEncoder = MediaCodec.createEncoderByType(formatHolder.format.sampleMimeType);
         } catch (IOException e) {
            Log.e(TAG, "Codec '" + formatHolder.format.sampleMimeType + "' Can't be created");
            if (mediaCodecTrackRenderer != null) {
               mediaCodecTrackRenderer.setReadListener(null);
            }
            // Give up on audio and start the muxer with video alone if the video track is already
            // added.
            startMuxer();
            return;
         } catch (IllegalArgumentException e) {
            Log.e(TAG, "Wrong argument for " + formatHolder.format.sampleMimeType);
            e.printStackTrace();
            if (mediaCodecTrackRenderer != null) {
               mediaCodecTrackRenderer.setReadListener(null);
            }
            // Give up on audio and start the muxer with video alone if the video track is already
            // added.
            startMuxer();
            return;
         }
         try {
            audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            audioEncoder.start();
            audioBytesWritten = 0;
            withAudio = true;
         } catch (IllegalStateException | IllegalArgumentException e) {
            Log.e(TAG, "codec '" + formatHolder.format.sampleMimeType + "' failed configuration.");
            Log.e(TAG, "audioFormat:" + audioFormat);
            audioEncoder.release();
            audioEncoder = null;

            if (mediaCodecTrackRenderer != null) {
               mediaCodecTrackRenderer.setReadListener(null);
            }
            // The next drainEncoder() installs a fresh listener, so setup is retried on the next
            // audio buffer. Until then the muxer starts with video alone if the video track is
            // already added.
            listener = null;
            startMuxer();
            return;
         }
         if (!withAudio) {
            return;
         }
         Log.d(TAG, "audioFormat:" + audioFormat);
         Log.d(TAG, "Codec:" + audioEncoder.getName());
         // There is only one 10 ms wait. If the format is not reported in it, audioOutFormat stays
         // null and setup repeats on the next buffer with a new encoder.
         if (audioEncoder.dequeueOutputBuffer(audioBufferInfo, TIMEOUT_USEC) == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            audioOutFormat = audioEncoder.getOutputFormat();
            // If video is not added yet, writeVideoTrackToMuxer() adds this audio track once the
            // video format arrives.
            if (videoTrackIndex >= 0) {
               addAudioTrack(audioOutFormat);
            }
         }
      }
      ByteBuffer data = buffer.data;
      if (muxerStarted && data != null) {
         // Microseconds from the monotonic clock. Sample times come from this clock, not from
         // buffer.timeUs.
         long presentationTimeUs = TimeUnit.NANOSECONDS.toMicros(System.nanoTime());
         if (lastWrittenAudioPosition == 0) {
            lastWrittenAudioPosition = presentationTimeUs;
         }
         // Pause collapse example: last = 1,000,000 µs, now = 1,500,000 µs, delta = 0. The 500,000
         // µs gap exceeds 200,000, so delta becomes 500,000 and the sample is stamped 1,000,000.
         if (presentationTimeUs - lastWrittenAudioPosition - audioDelta > APPROPRIATE_DELTA) {
            audioDelta = presentationTimeUs - lastWrittenAudioPosition;
         }
         audioBufferInfo.presentationTimeUs = presentationTimeUs - audioDelta;
         // Clamp so audio timestamps never go backwards. The last position only advances when the
         // new stamp is later.
         if (lastWrittenAudioPosition > audioBufferInfo.presentationTimeUs) {
            audioBufferInfo.presentationTimeUs = lastWrittenAudioPosition;
            Logger.d(TAG, "AUDIO: Last Written Position: %d CurrentPosition: %d", lastWrittenAudioPosition, audioBufferInfo.presentationTimeUs);
         } else {
            lastWrittenAudioPosition = audioBufferInfo.presentationTimeUs;
         }
         muxer.writeSampleData(audioTrackIndex, data, audioBufferInfo);
         if (!freeInputBuffers.offer(buffer)) {
            Log.d(TAG, "writeAudioTrackToMuxer: Couldn't offer an buffer for reusing.. Don't worry I'll create a new one..");
         }

         Logger.d(TAG, "AUDIO: sent " + audioBufferInfo.size + " bytes to muxer, ts=" +
                 audioBufferInfo.presentationTimeUs + ". delta " + audioDelta);
         audioBytesWritten += audioBufferInfo.size;
      }
   }

   private void writeVideoTrackToMuxer(long timestamp, boolean endOfStream) {
      // EOS is only signalled once the muxer has started.
      if (endOfStream && muxerStarted) {
         if (VERBOSE) Logger.d(TAG, "sending EOS to encoder");
         videoEncoder.signalEndOfInputStream();
      }

      ByteBuffer[] encoderOutputBuffers = videoEncoder.getOutputBuffers();
      int eosSpinCount = 0;
      while (true) {
         int encoderStatus = videoEncoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
         Log.d(TAG, "writeVideoTrackToMuxer: status: " + encoderStatus);
         // Without EOS, the loop stops at the first empty poll. With EOS it keeps polling, and
         // after MAX_COUNT empty polls it returns without calling onRecordingFinished().
         if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (!endOfStream) {
               break;      // out of while
            } else if (eosSpinCount > MAX_COUNT) {
               return;
            }
            if (VERBOSE) Log.d(TAG, "no output available, spinning to await EOS");
            eosSpinCount += 1;
         } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            encoderOutputBuffers = videoEncoder.getOutputBuffers();
         } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // The encoder reports its output format once. A second report throws.
            if (muxerStarted) {
               throw new RuntimeException("format changed twice");
            }

            final MediaFormat newFormat = videoEncoder.getOutputFormat();
            addVideoTrack(newFormat);
            // Add an audio format that arrived before the video track existed.
            if (audioOutFormat != null && audioTrackIndex < 0 && withAudio) {
               addAudioTrack(audioOutFormat);
            }
         } else if (encoderStatus < 0) {
            if (VERBOSE)
               Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
         } else {
            ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
            if (encodedData == null) {
               throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
            }
            // Codec config data reaches the muxer through the output format. A size of 0 keeps it
            // from being written as a sample.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
               if (VERBOSE) Log.d(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
               bufferInfo.size = 0;
            }

            if (bufferInfo.size != 0) {
               // While an audio track is expected but not yet added, the muxer can't be started
               if (!muxerStarted && withAudio) {
                  if (audioTrackIndex >= 0) {
                     throw new RuntimeException("muxer hasn't started");
                  } else {
                     bufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
                     // The frame is dropped and its buffer goes back to the encoder.
                     videoEncoder.releaseOutputBuffer(encoderStatus, false);
                     return; // out whole method
                  }
               }

               // adjust the ByteBuffer values to match BufferInfo
               encodedData.position(bufferInfo.offset);
               // Same pause collapsing and clamping as on the audio path, but with its own delta
               // and last position.
               encodedData.limit(bufferInfo.offset + bufferInfo.size);
               long presentationTimeUs = TimeUnit.NANOSECONDS.toMicros(System.nanoTime());

               if (lastWrittenVideoPosition == 0) {
                  lastWrittenVideoPosition = presentationTimeUs;
               }
               if (presentationTimeUs - lastWrittenVideoPosition - videoDelta > APPROPRIATE_DELTA) {
                  videoDelta = presentationTimeUs - lastWrittenVideoPosition;
                  Logger.d(TAG, "Delta changed: %d", videoDelta);
               }

               bufferInfo.presentationTimeUs = presentationTimeUs - videoDelta;

               if (muxerStarted) {
                  if (lastWrittenVideoPosition > bufferInfo.presentationTimeUs) {
                     Logger.d(TAG, "VIDEO: Last Written Position: %d CurrentPosition: %d", lastWrittenVideoPosition, bufferInfo.presentationTimeUs);
                     // A late stamp is pushed one frame past the last one, e.g. 2,000,000 + 33,000
                     // = 2,033,000 µs. The last position is left unchanged.
                     bufferInfo.presentationTimeUs = lastWrittenVideoPosition + defaultDelta;
                  } else {
                     // Sum of timestamp advances in microseconds. Collapsed pauses are not
                     // counted.
                     recordingDuration += (bufferInfo.presentationTimeUs - lastWrittenVideoPosition);
                     lastWrittenVideoPosition = bufferInfo.presentationTimeUs;
                  }
                  muxer.writeSampleData(videoTrackIndex, encodedData, bufferInfo);
                  videoBytesWritten += bufferInfo.size;
                  Logger.d(TAG, "VIDEO: sent " + bufferInfo.size + " bytes to muxer, ts=" +
                          bufferInfo.presentationTimeUs + " delta " + videoDelta);
               } else {
                  Logger.d(TAG, "writeVideo -> Muxer hasn't been started yet. Skip writing");
               }
            }
            videoEncoder.releaseOutputBuffer(encoderStatus, false);
         }
         // bufferInfo keeps the flags of the last dequeued buffer, which is what this check reads.
         if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            if (!endOfStream) {
               if (VERBOSE) Log.w(TAG, "reached end of stream unexpectedly");
            } else {
               if (VERBOSE) Log.d(TAG, "end of stream reached");
            }
            break;      // out of while
         }
      }
      // Reached only when the loop breaks. The early returns above skip it.
      if (null != innerListener && endOfStream) {
         innerListener.onRecordingFinished();
      }
   }

   @Override
   public boolean shouldLog() {
      return VERBOSE;
   }

   interface RecordingListener {
      void onRecordingFinished();

      void onRecordingFailed(Exception exception);
   }
}
