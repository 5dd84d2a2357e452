/*
 * VRPlayer wraps a VideoPlayer and feeds its decoded frames into a GL external-OES texture for
 * rendering. The constructor prepares the player, but playback only begins on the first
 * updateTexture() call, which must run on the GL thread. That call creates the texture, a
 * SurfaceTexture on it and a Surface handed to the player, then seeks to the stored position and
 * plays. onFrameAvailable counts arriving frames, and each later updateTexture() latches one of
 * them. Readiness, state and error callbacks are passed through to the optional listener.
 */
package com.syvonex.player.sdk;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES11Ext;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.badlogic.gdx.graphics.GLTexture;
import com.google.android.exoplayer2.SimpleExoPlayer;

public class VRPlayer implements MediaPlayer.OnCompletionListener, SurfaceTexture.OnFrameAvailableListener, OnPlayerReadyListener {
   public static final String TAG = "VRPlayer";

   @NonNull
   private VideoPlayer videoPlayer;

   /**
    * Start offset, read only by the first updateTexture() when playback has not begun;
    * getCurrentPosition() asks the player instead.
    */
   private int currentPosition;

   private boolean isPlaying = false;

   @Nullable
   private SurfaceTexture surfaceTexture;

   @Nullable
   private GLTexture mGLTexture;

   /**
    * Frames signalled but not yet latched; shared between onFrameAvailable and updateTexture,
    * which both lock this object.
    */
   private int pendingFrameCount;

   @Nullable
   private OnPlayerReadyListener listener;

   public VRPlayer(Context applicationContext, Uri uri, int currentPosition, @Nullable OnPlayerReadyListener listener) {
      videoPlayer = new VideoPlayer(applicationContext, new StreamInfo(new InitialStreamInfo(uri, PlayMode.PANORAMIC)), this);
      videoPlayer.preparePlayer();
      this.currentPosition = currentPosition;
      this.listener = listener;
   }

   @Override
   public void onPlayerCreated(SimpleExoPlayer player) {

   }

   @Override
   public void onPlayerStateChanged(int state) {
      if (listener != null) {
         listener.onPlayerStateChanged(state);
      }
   }

   @Override
   public void onCompletion(MediaPlayer mp) {

   }

   @Override
   public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
      // This may arrive on a different thread from the render loop, so the increment is
      // synchronized.
      pendingFrameCount++;
   }

   @Override
   public void onPlayerReady() {
      if (listener != null) {
         listener.onPlayerReady();
      }
   }

   @Override
   public void onPlayerReleased() {

   }

   @Override
   public void onError(Exception e) {
      if (listener != null) {
         listener.onError(e);
      }
   }

   /**
    * Returns the player's live offset, not the constructor's value.
    */
   public int getCurrentPosition() {
      return videoPlayer.getCurrentOffset();
   }

   public long getDuration() {
      return videoPlayer.getDuration();
   }

   @Nullable
   public SurfaceTexture getSurfaceTexture() {
      return surfaceTexture;
   }

   public boolean isPlaying() {
      return isPlaying;
   }

   public void pause() {
      isPlaying = false;
      videoPlayer.pause();
   }

   public void release() {
      videoPlayer.release();
      // Releases the Surface that updateTexture() handed to the player.
      videoPlayer.setSurface(null);
      if (surfaceTexture != null) {
         surfaceTexture.release();
      }
      if (mGLTexture != null) {
         mGLTexture.dispose();
      }
   }

   public void resume() {
      isPlaying = true;
      videoPlayer.resume();
   }

   public void seekTo(long position) {
      videoPlayer.seekTo(position);
   }

   public void setVolume(float volume) {
      videoPlayer.setVolume(volume);
   }

   public void stop() {
      videoPlayer.stop();
   }

   public synchronized GLTexture updateTexture() {
      if (mGLTexture == null) {
         // The texture reports no size and is unmanaged, so libGDX will not rebuild it after
         // context loss; reload() does nothing.
         mGLTexture = new GLTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES) {
            @Override
            protected void reload() {

            }

            @Override
            public boolean isManaged() {
               return false;
            }

            @Override
            public int getWidth() {
               return 0;
            }

            @Override
            public int getHeight() {
               return 0;
            }

            @Override
            public int getDepth() {
               return 0;
            }
         };

         surfaceTexture = new SurfaceTexture(mGLTexture.getTextureObjectHandle());
         surfaceTexture.setOnFrameAvailableListener(this);
         Surface surface = new Surface(surfaceTexture);
         videoPlayer.setSurface(surface);
         // If resume() ran before the first texture existed, isPlaying is already true and the
         // seek and play are skipped.
         if (!isPlaying) {
            videoPlayer.seekTo(currentPosition);
            videoPlayer.play();
            isPlaying = true;
         }
      }

      // At most one frame is latched per call: with 2 pending, this call drops the count to 1 and
      // the next call latches again.
      if (pendingFrameCount > 0) {
         surfaceTexture.updateTexImage();
         pendingFrameCount--;
      }

      return mGLTexture;
   }
}
