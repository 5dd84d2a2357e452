/*
 * Base for a renderer that draws on its own thread. start() spawns a thread running run(), which
 * creates an EGL context and a window surface on the given SurfaceTexture, calls the subclass
 * setup hook, and then loops about every 16 ms: it runs a queued one-shot task, calls draw(), and
 * either swaps buffers or records a frame. stop() and stopRecording() only set flags that the loop
 * reads; teardown and the deinit callback happen on the render thread once the loop ends.
 * startRecording stores the recording collaborators on the calling thread before handing off to
 * the subclass.
 */
package com.syvonex.player.sdk;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.util.Log;

import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.syvonex.player.sdk.gles.EglCore;
import com.syvonex.player.sdk.gles.WindowSurface;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Renderer which runs inside a separate thread.
 * Heavily uses GLES 2.0 to render GUI on GPU
 */
abstract class TextureSurfaceRenderer implements Runnable, SurfaceTexture.OnFrameAvailableListener, Logable {

    private static final String TAG = "TextureSurfaceRenderer";
    /**
     * Created on the render thread in initGL and released in deinitGL, after the window surface
     * made from it.
     */
    protected EglCore eglCore;
    /**
     * Volatile because the render loop reads it; while it is true, the loop keeps going even after
     * stop() clears running. The loop sets it false once a requested stop has been finalized.
     */
    protected volatile boolean isRecording;
    protected WindowSurface windowSurface;

    /**
     * start() sets it with compareAndSet, so concurrent calls create at most one thread; stop()
     * clears it.
     */
    protected AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Stored by startRecording; the loop's own pacing stays at about 16 ms whatever this holds.
     */
    protected int frameRate = 60;
    protected boolean isPaused = false;
    /**
     * The frame is available for GL render
     */
    protected boolean frameAvailable = false;
    protected boolean adjustViewport = false;
    /**
     * True only after initGL has made the window surface current. The loop runs only while it
     * holds, and it is cleared after a failed init or after teardown.
     */
    protected boolean isInitiated = false;
    protected VideoPlayer player;
    protected int videoWidth;
    protected int videoHeight;
    protected int surfaceWidth;
    protected int surfaceHeight;
    /**
     * One-shot task run at the start of the next pass, inside the GL context, then cleared;
     * setting a new task before that pass replaces the old one.
     */
    protected Runnable runnable;
    protected SurfaceTexture texture;
    protected MediaCodecRenderer mediaCodecTrackRenderer;
    private int frames;
    private OnDeinitializationFinishedListener onDeinitializationFinishedListener;
    private OnInitializationFinishedListener onInitializationFinishedListener;
    private long lastFpsOutput = 0;
    /**
     * Volatile so start() sees the latest thread and can refuse while it is still alive.
     */
    private volatile Thread thread;
    /**
     * Set by stopRecording. It keeps the loop alive and forces a record or swap pass even when
     * draw() returns false, and that pass clears it.
     */
    private volatile boolean shouldStop = false;
    protected RecordingListener recordingListener;

    /**
     * Creates renderer which draws into the given {@link SurfaceTexture}
     */
    public TextureSurfaceRenderer(SurfaceTexture texture,
                                  int surfaceWidth, int surfaceHeight) {
        this.texture = texture;
        this.surfaceWidth = surfaceWidth;
        this.surfaceHeight = surfaceHeight;
    }

    /**
     * Releases the window surface and EGL context held by renderer
     */
    protected void deinitGL() {

        Log.d(TAG, "OpenGL deinit started.. " + Thread.currentThread().getId());

        // The surface is released before the EGL core it was made from. Either may be null when
        // init failed partway, e.g. eglCore exists but the WindowSurface constructor threw.
        if (windowSurface != null) windowSurface.release();
        if (eglCore != null) eglCore.release();
        Log.d(TAG, "OpenGL deinit finished.. " + Thread.currentThread().getId());

    }

    protected void initGL() {
        // The order matters: the window surface needs the EGL core, and the surface must be
        // current before any GLES20 call below.
        this.eglCore = new EglCore(null, EglCore.FLAG_RECORDABLE | EglCore.FLAG_TRY_GLES3);

        Log.d(TAG, "initGL: texture:" + texture);
        windowSurface = new WindowSurface(eglCore, texture);
        windowSurface.makeCurrent();

        // Opaque red (RGBA 1,0,0,1), so anything a subclass leaves unpainted shows red.
        GLES20.glClearColor(1.0f, 0f, 0f, 1.0f);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);

        isInitiated = true;
    }

    /**
     * Runs on the render thread right after initGL, with the context current; an exception here is
     * handled the same way as one from initGL.
     */
    abstract protected void initGLComponents();

    public OnDeinitializationFinishedListener getOnDeinitializationFinishedListener() {
        return onDeinitializationFinishedListener;
    }

    public void setOnDeinitializationFinishedListener(OnDeinitializationFinishedListener onDeinitializationFinishedListener) {
        this.onDeinitializationFinishedListener = onDeinitializationFinishedListener;
    }

    public OnInitializationFinishedListener getOnInitializationFinishedListener() {
        return onInitializationFinishedListener;
    }

    /**
     * Gets the currently drawn zoom.
     */
    public abstract double getCurrentZoom();

    /**
     * Gets the video texture used by renderer.
     */
    public abstract SurfaceTexture getVideoTexture();

    public abstract void setOnFrameAvailableListener(OnFrameAvailableListener listener);

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    /**
     * Checks if renderer is initiated.
     */
    public boolean isInitiated() {
        return isInitiated;
    }

    /**
     * Checks if renderer is recording.
     */
    public boolean isRecording() {
        return isRecording;
    }

    /**
     * Called once per loop pass on the render thread. Returning true asks for the result to be
     * swapped to the screen or recorded.
     */
    abstract protected boolean draw();

    public void pause() {
        this.isPaused = true;
    }

    public void resume() {
        this.isPaused = false;
    }

    @Override
    public void run() {

        //Init GL context. In separate Thread. This allows us to use onFrameAvailable() callback without block UI thread.
        try {
            initGL();
            initGLComponents();
            Log.d(TAG, "OpenGL init OK.");

        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            isInitiated = false;
            if (onInitializationFinishedListener != null) {
                int eglErrorCode = EGL14.eglGetError();
                onInitializationFinishedListener.onInitErrorListener(eglErrorCode);
            } else {
                throw e;
            }
        }

        if (isInitiated && onInitializationFinishedListener != null) {
            onInitializationFinishedListener.onInitializationFinished();
        } else {
            Log.e(TAG, " Error during initialisation happens");
        }


        // Exits only when init has failed, or when running, isRecording and shouldStop are all
        // false. After stop() during a recording, the loop continues until a stopRecording pass
        // clears isRecording.
        while (isInitiated && (running.get() || isRecording || shouldStop)) {


            long started = System.currentTimeMillis();
            if (runnable != null) {
                //Execute some potentially GL related stuff which runs inside GL context.
                runnable.run();
                runnable = null;
            }

            if (draw() || shouldStop) {
                // With a stop pending while recording, one last frame is recorded,
                // stopRecordingInternal finalizes, and both flags drop. If running is already
                // false, the loop then exits at the next check.
                if (isRecording) {
                    // The timestamp comes from System.nanoTime at this pass, not from the video
                    // frame.
                    record(System.nanoTime());
                    if (shouldStop) {
                        stopRecordingInternal();
                        isRecording = false;
                        shouldStop = false;
                    }
                } else {
                    //GL render pass.
                    windowSurface.swapBuffers();
                    // A stop asked for while nothing records has nothing to finalize.
                    shouldStop = false;
                }
            }

            // Keep each loop pass at roughly 16 ms
            long sleep = 16L - (System.currentTimeMillis() - started);
            // A pass that took 5 ms sleeps 11 ms. One that took 20 ms gives -4 and does not sleep,
            // so slow draws lower the pass rate below about 60 per second.
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {
                    // An interrupt only cuts this sleep short and is logged; it does not end the
                    // loop.
                    e.printStackTrace();
                }
            }

        }

        // Runs whether the loop ended normally or init failed with a listener present. Subclass
        // components go first, while the EGL context still exists.
        deinitGLComponents();
        deinitGL();

        isInitiated = false;

        // The field is read only now, so a listener passed to stop() is the one notified.
        if (onDeinitializationFinishedListener != null) {
            onDeinitializationFinishedListener.onDeinitializationFinished();
        }

    }

    abstract protected void deinitGLComponents();

    /**
     * Writes the same field as setOnDeinitializationFinishedListener.
     */
    public void setDeinitializationFinishedListener(OnDeinitializationFinishedListener deInitializationFinishedListener) {
        this.onDeinitializationFinishedListener = deInitializationFinishedListener;
    }

    public void setOnInitialisationListener(OnInitializationFinishedListener onInitializationFinishedListener) {
        this.onInitializationFinishedListener = onInitializationFinishedListener;
    }

    /**
     * initGL reads this when the render thread starts, so a later change does not move the window
     * surface initGL already created.
     */
    public void setTexture(SurfaceTexture texture) {
        this.texture = texture;
        Log.d(TAG, "setTexture: texture:" + texture);
    }

    public void setTextureSize(int width, int height) {
        this.surfaceWidth = width;
        this.surfaceHeight = height;
    }

    public void setVideoSize(int width, int height) {
        this.videoWidth = width;
        this.videoHeight = height;
    }

    /**
     * The MediaFormat is ignored in this class; only width and height are stored.
     */
    public void setVideoSize(int width, int height, MediaFormat mediaFormat) {

        setVideoSize(width, height);
    }

    public void start() {
        // A call made while the running flag is set, or while the previous render thread is still
        // finishing (e.g. finalizing a recording after stop), is ignored and starts no second thread.
        if ((thread != null && thread.isAlive()) || !running.compareAndSet(false, true)) {
            return;
        }
        // The renderer itself is the Runnable, so its fields are shared between the calling thread
        // and the render thread.
        thread = new Thread(this);
        thread.start();
        Log.d(TAG, "new Thread is Started:" + thread.getId());
    }

    /**
     * Runs on the calling thread, not the render thread. The collaborators are stored before
     * startRecordingInternal so that it and later record calls can read them.
     */
    public void startRecording(MediaCodecRenderer mediaCodecTrackRenderer, VideoPlayer player, File path, RecordingListener listener, int frameRate) {
        this.recordingListener = listener;
        this.mediaCodecTrackRenderer = mediaCodecTrackRenderer;
        this.player = player;
        this.frameRate = frameRate;
        startRecordingInternal(path);
    }

    abstract protected void startRecordingInternal(File path);

    /**
     * Returns at once; teardown happens later on the render thread, which then calls this
     * listener. It replaces any listener set earlier, and null means no callback.
     */
    public void stop(OnDeinitializationFinishedListener listener) {
        this.onDeinitializationFinishedListener = listener;
        running.set(false);
    }

    public void stopRecording() {
        Log.d(TAG, "stopRecording: ");
        // The next pass records one more frame and finalizes. If nothing is recording, that pass
        // just swaps and clears the flag.
        shouldStop = true;
    }

    protected abstract void stopRecordingInternal();


    @Override
    public boolean shouldLog() {
        return true;
    }

    /**
     * The first call only sets the baseline time. Calls are then counted and logged about once a
     * second, e.g. 58 calls within 1001 ms log "FPS: 58" and restart the count.
     */
    private void pingFps() {

        if(lastFpsOutput == 0) {
            lastFpsOutput = System.currentTimeMillis();
        }

        frames++;
        if(System.currentTimeMillis() - lastFpsOutput > 1000) {
            Log.d(TAG, "FPS: " + frames);
            lastFpsOutput = System.currentTimeMillis();
            frames = 0;
        }

    }

    abstract public void waitOnFrameAwailable();

    /**
     * Called on the render thread with a nanosecond timestamp taken from System.nanoTime.
     */
    abstract protected void record(long pts);

    public abstract long getRecordingDuration();


    public abstract int displayLogo(Bitmap logo, PointF position, PointF size);

    public abstract void hideLogo(int logoId);

    public interface OnDeinitializationFinishedListener {
        void onDeinitializationFinished();
    }

    public interface OnInitializationFinishedListener {
        void onInitializationFinished();

        /**
         * Receives the EGL14.eglGetError code read right after the init failure.
         */
        void onInitErrorListener(int eglError);
    }

    interface RecordingListener {
        /**
         * Notifies on recording finished.
         */
        void onRecordingFinished();

        void onRecordingFailed(Exception e);
    }

    interface OnFrameAvailableListener {

        void onFrameAvailable();

    }


}
