/*
 * Shows a movable, zoomable window of each decoded video frame on a full-screen quad and draws
 * bitmap overlays on top of it. The video arrives through an external OES SurfaceTexture. Drag,
 * zoom and rotation-matrix input (move, zoom, MatrixRunnable) change leftTop, widthAspect and
 * heightAspect and set shouldChangeBuffer. draw() then rebuilds the texture coordinates in
 * changeBuffer() on the GL thread. onFrameAvailable and draw() share a lock around frameAvailable,
 * and draw() renders only when a new frame or a pending change exists. While recording, record()
 * blits the drawn surface into the input surface of the encoder built by startRecordingInternal;
 * initGLComponents must run before draw() because it creates every buffer, texture and program
 * draw() uses.
 */
package com.syvonex.player.sdk;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import android.os.Build;
import android.util.Log;

import com.syvonex.player.sdk.exception.EncoderInitializationException;
import com.syvonex.player.sdk.gles.GlUtil;
import com.syvonex.player.sdk.gles.WindowSurface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ViewPortTextureRenderer extends TextureSurfaceRenderer implements MovementsHandler, Logable {
    public static final String TAG = ViewPortTextureRenderer.class.getSimpleName();
    /**
     * Recording width and height are rounded down to multiples of this, so a 1082-pixel side
     * becomes 1072.
     */
    private static final int BLOCK_SIZE = 16;
    /**
     * Weight kept from the previous smoothed rotation matrix in performSmoothment; each new sample
     * contributes the remaining 0.2.
     */
    private static final double SMOOTH_FACTOR = 0.8;
    /**
     * Zoom cap before scaling by multiplier: zoom() rejects a step when currentZoom * z would
     * exceed multiplier * MAX_ZOOM, so a 400-pixel-high video (multiplier 2) may reach 8.
     */
    private static final double MAX_ZOOM = 4.0;
    /**
     * Passes positions through unchanged and multiplies each texture coordinate by
     * textureTransform, which draw() fills from the SurfaceTexture transform.
     */
    private static final String vertexShaderCode =
            "attribute vec4 vPosition;" +
                    "attribute vec4 vTexCoordinate;" +
                    "uniform mat4 textureTransform;" +
                    "varying vec2 v_TexCoordinate;" +
                    "uniform bool drawLogo;"+
                    "void main() {" +
                    "   v_TexCoordinate = (textureTransform * vTexCoordinate).xy;" +
                    "   gl_Position = vPosition;" +
                    "}";
    /**
     * With drawLogo set, it samples the overlay bitmap and keeps only texels whose alpha exceeds
     * 0.5, lowering their alpha by 0.5. Otherwise it samples the video and paints opaque black
     * where v is about zero or below, or above upperLimit. This blanks letterbox bands and padding
     * rows below the decoder's crop.
     */
    private static final String fragmentShaderCode = "#extension GL_OES_EGL_image_external : require\n" +
            "precision highp float; \n" +
            "uniform samplerExternalOES texture; \n" +
            "uniform sampler2D logo_texture; \n" +
            "varying vec2 v_TexCoordinate; \n" +
            "uniform float upperLimit; \n" +
            "uniform bool drawLogo; \n"+
            "void main () { \n"+
            "    vec4 color;\n"+
            "    if(drawLogo)\n"+
            "    {\n"+
            "        vec4 color1 = texture2D(logo_texture, v_TexCoordinate);\n"+
            "        if(color1.a > 0.5){\n"+
            "            color = vec4(color1.xyz, color1.a - 0.5);\n"+
            "        } else{\n"+
            "            color = vec4(0,0,0,0);\n" +
            "        }\n"+
            "    }\n" +
            "    else {\n"+
            "        if((v_TexCoordinate.y < 0.0000001) || (v_TexCoordinate.y > upperLimit)){\n"+
            "            color = vec4(0,0,0,1);\n" +
            "        } else {\n" +
            "            color = texture2D(texture, v_TexCoordinate);\n" +
            "        }\n"+
            "    }\n"+
            "    gl_FragColor = color;\n" +
            "}";
    /**
     * Videos shorter than this get a zoom multiplier of DEFAULT_HEIGHT / height in setVideoSize;
     * for example, 400 gives 2.
     */
    private final int DEFAULT_HEIGHT = 800;
    private final float MAX_WIDTH = 1.0f;
    private final float MIN_HEIGHT = 0f;
    private final float MIN_WIDTH = 0f;
    /**
     * Keyed by the hash code that displayLogo returns; the concurrent map lets draw() iterate
     * while displayLogo or hideLogo change it from other threads.
     */
    private final Map<Integer, ImageOverlay> imageOverlays = new ConcurrentHashMap<>();
    /**
     * Candidate encoder sizes that startRecordingInternal tries in order: the surface size rounded
     * down to BLOCK_SIZE, then 1280x720.
     */
    private final List<Point> resolutions = new ArrayList<>();
    /**
     * Two triangles, 0-1-2 and 0-2-3, covering the quad in squareCoords; the video pass and each
     * overlay reuse them.
     */
    private static short drawOrder[] = {0, 1, 2, 0, 2, 3}; // order to draw vertices
    private static float squareSize = 1.0f;
    /**
     * Quad spanning all of clip space, so the video fills the viewport; vertices run top left,
     * bottom left, bottom right, top right.
     */
    private static float squareCoords[] = {
            -squareSize, squareSize, .0f,   // top left
            -squareSize, -squareSize, .0f,   // bottom left
            squareSize, -squareSize, .0f,   // bottom right
            squareSize, squareSize, .0f // top right
    };

    private FloatBuffer vertexBuffer;
    private ShortBuffer drawListBuffer;
    private TextureMovieEncoder videoEncoder;
    /**
     * Persistent state of performSmoothment; it starts at zeros, so after one sample it holds 0.2
     * times that sample.
     */
    private double[] matrix = new double[9];
    /**
     * Encoder frame rectangle set by init(); record() uses it as the blit destination.
     */
    private Rect videoRect;
    private WindowSurface inputWindowSurface;
    private VideoEncoderCore.RecordingListener innerListener;
    /**
     * Four (s, t, 0, 1) coordinates, one per vertex in squareCoords order; changeBuffer overwrites
     * only indices 0, 1, 4, 5, 8, 9, 12 and 13.
     */
    private float[] textureCoords = new float[]{
            0.0f, 1.0f, 0.0f, 1.0f,
            0.0f, 0.0f, 0.0f, 1.0f,
            0.5f, 0.0f, 0.0f, 1.0f,
            0.5f, 1.0f, 0.0f, 1.0f
    };
    private FloatBuffer textureBuffer;
    /**
     * Index 0 backs videoTexture as an external OES texture; index 1 is the 2D texture each
     * overlay bitmap is uploaded into during draw().
     */
    private int[] textures = new int[2];
    /**
     * Largest visible height in texture units; setVideoSize sets it to the surface-to-video height
     * ratio divided by the width ratio.
     */
    private double maxHeight = 1f;
    /**
     * Top-left corner of the visible window in texture coordinates; changeBuffer clamps it before
     * writing coordinates.
     */
    private PointF leftTop = new PointF(.5f, .5f);
    private VideoEncoderCore encoderCore;
    /**
     * Width of the visible window in texture units, where 1 means the whole video width;
     * heightAspect below is the matching height.
     */
    private float widthAspect = 0.5f;
    private float heightAspect = 0.5f;
    /**
     * Set by any thread that changes the window or overlays; while it is set, draw() redraws even
     * without a new decoder frame, and changeBuffer clears it.
     */
    private AtomicBoolean shouldChangeBuffer = new AtomicBoolean(false);
    private double currentZoom = 1;
    private SurfaceTexture videoTexture;
    private int shaderProgram;
    /**
     * Last pan and tilt angles in radians from MatrixRunnable. While they are NaN, the deltas are
     * NaN and fail the range test, so the first valid sample only records angles.
     */
    private double currentPan = Double.NaN;
    private double currentTilt = Double.NaN;
    /**
     * Makes frameAvailableListener fire once per arming; waitOnFrameAwailable re-arms it.
     */
    private boolean onFrameAvailableSend = true;
    /**
     * Unit z axis; MatrixRunnable maps it through the inverted rotation to get the viewing
     * direction.
     */
    private double[] vector = {
            0.0,
            0.0,
            1.0};
    /**
     * A single reused instance: move(double[], boolean) updates its fields and assigns it to
     * runnable.
     */
    private MatrixRunnable matrixRunnable = new MatrixRunnable();
    /**
     * When set, the next valid orientation sample only re-bases pan and tilt without moving the
     * view.
     */
    private boolean shouldReset;
    private double fromX;
    private double fromY;
    /**
     * Visible height ratio at zoom 1; currentZoom is computed as this value divided by the current
     * window height.
     */
    private float baseHeightAspect;
    private InvocationCounter recordCounter = new InvocationCounter();
    /**
     * Highest texture v that shows video; rows above it render black. setVideoSize(int, int,
     * MediaFormat) recomputes it.
     */
    private float upperLimit = 0.999999f;
    /**
     * Scales MAX_ZOOM so short videos can zoom further; it is 1 for videos 800 or more pixels
     * high.
     */
    private float multiplier = 1;
    /**
     * Filled by getTransformMatrix each time draw() latches a frame, then uploaded as
     * textureTransform.
     */
    private float[] videoTextureTransform = new float[16];
    private OnFrameAvailableListener frameAvailableListener;


    /**
     * Passes the surface and its size to the base class and keeps the listener; the record
     * counter's listener only logs each count.
     */
    ViewPortTextureRenderer(SurfaceTexture surfaceTexture, int surfaceWidth, int surfaceHeight,
                            OnFrameAvailableListener frameAvailableListener) {
        super(surfaceTexture, surfaceWidth, surfaceHeight);
        this.frameAvailableListener = frameAvailableListener;
        recordCounter.setListener(new InvocationCounter.OnEventListener() {
            @Override
            public void onEvent(int invocationCount) {
                Log.d("RecordTracker", "onEvent: record count:"+invocationCount);
            }
        });
    }

    private static boolean isXiaomi(){
        return Build.MANUFACTURER.equals("Xiaomi") && Build.MODEL.equals("Redmi 4");
    }

    @Override
    protected void record(long timestamp) {
        if (videoEncoder != null) {
            try {
                recordCounter.invoke();
                videoEncoder.frameAvailableSoon(TimeUnit.NANOSECONDS.toMicros(timestamp));
                // Blit from the display surface to the encoder's input surface.
                inputWindowSurface.makeCurrentReadFrom(windowSurface);
                GlUtil.checkGlError("before glBlitFramebuffer");
                // Copies the whole window into videoRect with nearest sampling; with the 1280x720
                // fallback the frame is stretched to that size whatever the window's aspect ratio.
                GLES30.glBlitFramebuffer(0, 0, windowSurface.getWidth(), windowSurface.getHeight(),
                        videoRect.left, videoRect.top, videoRect.right, videoRect.bottom,
                        GLES30.GL_COLOR_BUFFER_BIT, GLES30.GL_NEAREST);
                // A blit error is only logged; the frame is still presented and recording
                // continues.
                int result = GLES30.glGetError();
                if (result != GLES30.GL_NO_ERROR) {
                    Log.w(TAG, "ERROR: glBlitFramebuffer failed: 0x" + Integer.toHexString(result));
                }
                inputWindowSurface.setPresentationTime(timestamp);
                inputWindowSurface.swapBuffers();
                // Restores the display surface as current so later GL calls on this thread target
                // it.
                windowSurface.makeCurrent();
                windowSurface.swapBuffers();
            } catch (Exception e) {
                e.printStackTrace();
                stopRecording();
                if (recordingListener != null) {
                    recordingListener.onRecordingFailed(e);
                }else{
                    Log.e(TAG, "Exception while recording");
                }
            }
        }
    }

    @Override
    protected void stopRecordingInternal() {
        if (videoEncoder != null) {
            Logger.d(TAG, "stopping recorder. Thread:" + Thread.currentThread().getId());
            videoEncoder.stopRecording();
            videoEncoder = null;
        }
        if (inputWindowSurface != null) {
            inputWindowSurface.release();
            inputWindowSurface = null;
        }
    }

    @Override
    protected void startRecordingInternal(File file) {
        videoRect = new Rect();
        Logger.d(TAG, "starting to record. FrameRate:"+frameRate);
        if (windowSurface != null) {
            resolutions.clear();
            resolutions.add(new Point(findClosestMultipleTo(windowSurface.getWidth(), BLOCK_SIZE),
                    findClosestMultipleTo(windowSurface.getHeight(), BLOCK_SIZE)));
            resolutions.add(new Point(1280,720));
            // Given to VideoEncoderCore; on failure it releases encoderCore before forwarding to
            // recordingListener.
            innerListener = new VideoEncoderCore.RecordingListener() {
                @Override
                public void onRecordingFailed(Exception e) {
                    if (encoderCore != null)
                        encoderCore.release();
                    if (recordingListener != null)
                        recordingListener.onRecordingFailed(e);
                }

                @Override
                public void onRecordingFinished() {
                    if (recordingListener != null)
                        recordingListener.onRecordingFinished();
                }
            };
            for(int i = 0; i < resolutions.size(); i++){
                try {
                    Point videoSize = resolutions.get(i);
                    int videoWidth = videoSize.x;
                    int videoHeight = videoSize.y;
                    int bitRate = evaluateBitrate(videoWidth, videoHeight);
                    init(file, videoWidth, videoHeight, bitRate);
                    break;
                } catch (EncoderInitializationException e) {
                    if(e.format != null){
                        Log.w(TAG, "Can't init codec with format:"+e.format);
                    } else{
                        Log.w(TAG, "Can't init codec.");
                    }
                    // Only a failure on the last candidate ends the attempt; earlier failures fall
                    // through to the next size.
                    if(resolutions.size() == i + 1){
                        stopRecording();
                        innerListener.onRecordingFailed(e);
                        return;
                    }
                }
            }

            if (eglCore != null) {
                // Relies on encoderCore from the init() call that succeeded in the loop above.
                inputWindowSurface = new WindowSurface(eglCore, encoderCore.getInputSurface(), true);
            } else {
                Log.e(TAG, "Can't start Recording because EGL wasn't initialized. Exiting..");
                stopRecording();
                return;
            }
            videoEncoder = new TextureMovieEncoder(encoderCore);
            isRecording = true;
        } else {
            Log.e(TAG, "Can't start Recording because surface wasn't initialized. Exiting.. ");
            stopRecording();
        }
    }

    @Override
    protected boolean draw() {
        // After a resize the viewport is reset; when nothing is pending the surface is swapped
        // here, because the method is about to return false.
        if (adjustViewport) {
            adjustViewport();
            if(!frameAvailable && !shouldChangeBuffer.get()){
                windowSurface.swapBuffers();
            }
        }
        synchronized (this) {
            if (!shouldChangeBuffer.get() && !frameAvailable) {
                return false;
            }
            // When only shouldChangeBuffer is set, no new frame is queued and the last image stays
            // bound, so pans and overlay changes redraw over it.
            videoTexture.updateTexImage();
            videoTexture.getTransformMatrix(videoTextureTransform);
            frameAvailable = false;
        }
        GLES20.glUseProgram(shaderProgram);
        // Looked up every frame by the names in the shader strings; renaming a shader variable
        // means changing these strings too.
        int videoUniformTextureHandle = GLES20.glGetUniformLocation(shaderProgram, "texture");
        int texCoordHandle = GLES20.glGetAttribLocation(shaderProgram, "vTexCoordinate");
        int positionHandle = GLES20.glGetAttribLocation(shaderProgram, "vPosition");
        int textureTransformHandle = GLES20.glGetUniformLocation(shaderProgram, "textureTransform");
        int logoUniformTextureHandle = GLES20.glGetUniformLocation(shaderProgram, "logo_texture");
        int drawLogoHandle = GLES20.glGetUniformLocation(shaderProgram, "drawLogo");

        int upperLimitHandle = GLES20.glGetUniformLocation(shaderProgram, "upperLimit");

        // The video pass runs with drawLogo off; the overlay loop turns it on.
        GLES20.glUniform1i(drawLogoHandle, 0);
        GLES20.glUniform1f(upperLimitHandle, upperLimit);

        // Rebinds and configures both textures each frame, leaving unit 1 bound to the overlay
        // texture.
        generateTextures();
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, vertexBuffer);
        // Blending lets overlay texels with reduced alpha show the video beneath them.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // Sampler "texture" reads unit 0 (the external video texture) and "logo_texture" reads
        // unit 1.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        /*video*/
        GLES20.glUniform1i(videoUniformTextureHandle, 0);
        /*logo*/
        GLES20.glUniform1i(logoUniformTextureHandle, 1);
        // Rebuilds textureBuffer before the attribute pointer below reads it, so a pending pan or
        // zoom takes effect in this frame.
        if (shouldChangeBuffer.get()) {
            changeBuffer();
        }
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glVertexAttribPointer(texCoordHandle, 4, GLES20.GL_FLOAT, false, 0, textureBuffer);
        // Only the video transform is uploaded; the overlay draws below reuse it.
        GLES20.glUniformMatrix4fv(textureTransformHandle, 1, false, videoTextureTransform, 0);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawOrder.length, GLES20.GL_UNSIGNED_SHORT, drawListBuffer);

        // Each overlay re-uploads its bitmap into the texture bound on unit 1 and draws with its
        // own vertex and texture buffers.
        for(ImageOverlay overlay: imageOverlays.values()){
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, overlay.bitmap, 0);
            GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, overlay.logoVertexBuffer);
            GLES20.glVertexAttribPointer(texCoordHandle, 4, GLES20.GL_FLOAT, false, 0, overlay.logoTextureBuffer);
            GLES20.glUniform1i(drawLogoHandle, 1);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawOrder.length, GLES20.GL_UNSIGNED_SHORT, drawListBuffer);
        }
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
        return true;
    }


    @Override
    protected void initGLComponents() {
        setupVertexBuffer();
        setupTexture();
        loadShaders();
    }

    @Override
    protected void deinitGLComponents() {
        GLES20.glDeleteTextures(textures.length, textures, 0);
        GLES20.glDeleteProgram(shaderProgram);
        if (videoTexture != null) {
            videoTexture.release();
            videoTexture.setOnFrameAvailableListener(null);
        }
    }

    @Override
    public synchronized int displayLogo(Bitmap bitmap, PointF pos, PointF size) {
        Utils.checkNotNull(size, "size");
        ImageOverlay logoOverlay = createLogoOverlay(bitmap, pos, size);
        int key = logoOverlay.hashCode();
        imageOverlays.put(key, logoOverlay);
        // Forces draw() to repaint without waiting for a decoder frame, so the overlay appears.
        shouldChangeBuffer.set(true);
        Log.d(TAG, "displayLogo: Add overlay at position:"+pos+" with size:"+size+" and id:"+key);
        return key;
    }

    @Override
    public double getCurrentZoom() {
        return currentZoom;
    }

    @Override
    public long getRecordingDuration() {
        if (encoderCore != null) {
            return encoderCore.getRecordingDuration();
        }
        return 0;
    }

    @Override
    public SurfaceTexture getVideoTexture() {
        return videoTexture;
    }

    @Override
    public synchronized void hideLogo(int key) {
        if(imageOverlays.containsKey(key)){
            imageOverlays.remove(key);
            shouldChangeBuffer.set(true);
            Log.d(TAG, "hideLogo:  overlay with id:"+key+" was removed");
        }
        else{
            Log.d(TAG, "hideLogo:  There is no overlay with id: "+key);
        }
    }

    @Override
    public void move(double dx, double dy) {
        float horizontalOffset = (float) (dx / currentZoom) / videoWidth;
        float verticalOffset = (float) (dy / currentZoom) / videoHeight;
        if (isRecording) {
            horizontalOffset = horizontalOffset / 2f;
            verticalOffset = verticalOffset / 2f;
        }
        leftTop.offset(horizontalOffset, -verticalOffset);
        shouldChangeBuffer.set(true);
    }

    @Override
    public void move(double[] rotationMatrix, boolean resetPreviousState){
        matrixRunnable.resetPreviousState = resetPreviousState;
        matrixRunnable.rotationMatrix = rotationMatrix;
        if((rotationMatrix[8] > 0 && rotationMatrix[8] > 0.999f) ||
                (rotationMatrix[8] < 0 && rotationMatrix[8] < -0.999f)){
            return;
        }
        runnable = matrixRunnable;
    }

    @Override
    public void moveFrom(double x, double y) {
        fromX = x;
        fromY = y;
    }

    @Override
    public void moveTo(double x, double y) {
        move(fromX - x, fromY - y);
    }

    @Override
    public void moveX(double dx) {
        float horizontalOffsetPercent = (float) (dx / currentZoom) / videoWidth;
        if (isRecording) {
            horizontalOffsetPercent = horizontalOffsetPercent / 2f;
        }
        leftTop.offset(horizontalOffsetPercent, 0);
        shouldChangeBuffer.set(true);
    }

    @Override
    public void moveY(double dy) {
        float verticalOffsetPercent = (float) (dy / currentZoom) / videoHeight;
        if (isRecording) {
            verticalOffsetPercent = verticalOffsetPercent / 2f;
        }
        leftTop.offset(0f, -verticalOffsetPercent);
        shouldChangeBuffer.set(true);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (this) {
            frameAvailable = true;
        }
        if(onFrameAvailableSend){
            onFrameAvailableSend = false;
            if(frameAvailableListener != null){
                frameAvailableListener.onFrameAvailable();
            }
        }
    }

    @Override
    public void roll(double angle) {
    }

    @Override
    public void setOnFrameAvailableListener(OnFrameAvailableListener listener) {
        frameAvailableListener = listener;
    }

    @Override
    public void setTextureSize(int width, int height) {
        super.setTextureSize(width, height);
        adjustViewport = true;
        setVideoSize(videoWidth, videoHeight);
    }

    @Override
    public void setVideoSize(int w, int h) {
        Logger.d(TAG, String.format("setVideoSize: videoWidth: %d. videoHeight: %d", w, h));
        Logger.d(TAG, String.format("setVideoSize: width: %d. height: %d", surfaceWidth, surfaceHeight));
        // A 400-pixel video gives multiplier 800 / 400 = 2.
        if(h < DEFAULT_HEIGHT && h > 0){
            this.multiplier = DEFAULT_HEIGHT / (float) h;
        }
        else{
            this.multiplier = 1;
            currentZoom = 1;
        }
        videoWidth = w;
        videoHeight = h;
        widthAspect = (float) surfaceWidth / videoWidth;
        heightAspect = (float) surfaceHeight / videoHeight;
        baseHeightAspect = heightAspect;
        // For a 1080x1920 surface and 1920x1080 video: widthAspect 0.5625, heightAspect 1.778, so
        // maxHeight and heightAspect become about 3.16 with width 1; changeBuffer then centres the
        // picture and the shader blacks the bands.
        maxHeight = heightAspect / widthAspect;
        heightAspect = heightAspect / widthAspect;
        widthAspect = 1f;
        Logger.d(TAG, String.format("setVideoSize: widthAspect: %.2f. heightAspect: %.2f", widthAspect, heightAspect));
        float left = 0.5f - widthAspect / 2f;
        float top = 0.5f - heightAspect / 2f;
        left = left >= MIN_WIDTH ? left : MIN_WIDTH;
        top = top >= MIN_HEIGHT ? top : MIN_HEIGHT;
        leftTop = new PointF(left, top);
        shouldChangeBuffer.set(true);
    }

    @Override
    public void setVideoSize(int w, int h, MediaFormat decoderOutputFormat) {
        setVideoSize(w, h);
        upperLimit = 0.999999f;
        Log.d(TAG, "setVideoSize: Output format:"+decoderOutputFormat);
        int heightMeasured = h;
        if(decoderOutputFormat.containsKey(MediaFormat.KEY_HEIGHT)){
            heightMeasured = decoderOutputFormat.getInteger(MediaFormat.KEY_HEIGHT);
        } else if(decoderOutputFormat.containsKey(MediaFormat.KEY_SLICE_HEIGHT) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            heightMeasured = decoderOutputFormat.getInteger(MediaFormat.KEY_SLICE_HEIGHT);
        }
        // The cropped width is only logged; it does not affect rendering.
        if(decoderOutputFormat.containsKey("crop-left") && decoderOutputFormat.containsKey("crop-right")){
            int widthMeasured = decoderOutputFormat.getInteger("crop-right") + 1 - decoderOutputFormat.getInteger("crop-left");
            Log.d(TAG, "setVideoSize: width measured:"+widthMeasured);
        }
        if(decoderOutputFormat.containsKey("crop-top") && decoderOutputFormat.containsKey("crop-bottom")){
            int croppedHeight = decoderOutputFormat.getInteger("crop-bottom") + 1 - decoderOutputFormat.getInteger("crop-top");
            Log.d(TAG, "setVideoSize:  height measured:"+croppedHeight);
            // Equal heights keep the default limit of 0.999999.
            if(heightMeasured != croppedHeight) {
                upperLimit = (float) croppedHeight / heightMeasured - 0.001f;
            }
            Log.d(TAG, "setVideoSize: height:"+heightMeasured+"upperLimit:"+upperLimit);
        }
        else if(heightMeasured != 0 && videoHeight != heightMeasured){
            upperLimit = (float)videoHeight / heightMeasured - 0.001f;
            Log.d(TAG, "setVideoSize: Video height:"+videoHeight+" heightMeasured:"+heightMeasured);
        }
        Log.d(TAG, "setVideoSize: Resulting limit:"+upperLimit);
    }

    @Override
    public boolean shouldLog() {
        return false;
    }

    @Override
    public void waitOnFrameAwailable() {
        onFrameAvailableSend = true;
    }

    @Override
    public void zoom(double z) {
        zoom(z, surfaceWidth / 2, surfaceHeight / 2);
    }

    @Override
    public void zoom(double z, float focusX, float focusY) {
        if(currentZoom * z > multiplier * MAX_ZOOM){
            return;
        }
        if(currentZoom * z < 0.001){
            return;
        }
        float newHeightAspect = (float) (heightAspect / z);
        currentZoom = baseHeightAspect / newHeightAspect;
        float newWidthAspect = (float) (widthAspect / z);
        if (newWidthAspect > MAX_WIDTH) {
            widthAspect = MAX_WIDTH;
            shouldChangeBuffer.set(true);
            return;
        }
        if (newWidthAspect < MIN_WIDTH) {
            widthAspect = MIN_WIDTH;
            shouldChangeBuffer.set(true);
            return;
        }
        if (newHeightAspect < MIN_HEIGHT) {
            heightAspect = MIN_HEIGHT;
            shouldChangeBuffer.set(true);
            currentZoom = baseHeightAspect / newHeightAspect;
            return;
        }
        // Zooming out past the fitted height snaps back to full width and maxHeight.
        if (newHeightAspect > maxHeight) {
            heightAspect = (float) maxHeight;
            widthAspect = MAX_WIDTH;
            shouldChangeBuffer.set(true);
            currentZoom = baseHeightAspect / newHeightAspect;
            return;
        }
        float xPercent = focusX / surfaceWidth;
        float yPercent = focusY / surfaceHeight;
        // A focus beyond the surface falls back to the centre.
        xPercent = xPercent > MAX_WIDTH ? MAX_WIDTH / 2 : xPercent;
        yPercent = yPercent > maxHeight ? 0.5f : yPercent;
        float leftOffset = xPercent * (widthAspect - newWidthAspect);
        float topOffset = yPercent * (heightAspect - newHeightAspect);
        leftTop = new PointF(leftTop.x + leftOffset, leftTop.y + topOffset);
        widthAspect = newWidthAspect;
        heightAspect = newHeightAspect;
        shouldChangeBuffer.set(true);
    }

    private void adjustViewport() {
        // Covers the whole surface and clears the flag so this runs once per resize.
        Log.d(TAG, "adjustViewport: ");
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
        adjustViewport = false;
    }

    /**
     * Clamps the window inside the video, then writes its corners into a new direct buffer and
     * clears shouldChangeBuffer. When the window is at least as tall as the video, it is centred
     * vertically instead: heightAspect 1.5 gives y = -0.25, so v spans -0.25 to 1.25 and the
     * shader blacks the bands.
     */
    private void changeBuffer() {
        if (leftTop.x < MIN_WIDTH) {
            leftTop.x = MIN_WIDTH;
        }
        if (heightAspect < 1) {
            if (leftTop.y < MIN_HEIGHT) {
                leftTop.y = MIN_HEIGHT;
            }
        } else {
            leftTop.y = (MIN_HEIGHT - (heightAspect - 1) / 2);
        }
        // right side protect clipping
        if ((leftTop.x + widthAspect) > MAX_WIDTH) {
            leftTop.x = (MAX_WIDTH - widthAspect);
        }
        // bottom side protect clipping
        if (heightAspect < 1) {
            if ((leftTop.y + heightAspect) > 1) {
                leftTop.y = (1 - heightAspect);
            }
        } else {
            if ((leftTop.y + heightAspect) > maxHeight) {
                leftTop.y = ((float) maxHeight - heightAspect);
            }
        }

        // Vertex 0 (top left on screen) gets leftTop.y + heightAspect and vertex 1 gets leftTop.y,
        // so t increases upward before textureTransform is applied.
        textureCoords[0] = leftTop.x;
        textureCoords[1] = leftTop.y + heightAspect;
        textureCoords[4] = leftTop.x;
        textureCoords[5] = leftTop.y;
        textureCoords[8] = leftTop.x + widthAspect;
        textureCoords[9] = leftTop.y;
        textureCoords[12] = leftTop.x + widthAspect;
        textureCoords[13] = leftTop.y + heightAspect;

        // A new buffer each call replaces the textureBuffer reference; draw() binds it only after
        // this returns.
        ByteBuffer bb = ByteBuffer.allocateDirect(textureCoords.length * 4);
        bb.order(ByteOrder.nativeOrder());
        textureBuffer = bb.asFloatBuffer();
        textureBuffer.put(textureCoords);
        textureBuffer.position(0);
        shouldChangeBuffer.set(false);
    }

    /**
     * Drains every queued error and logs each one; it never throws.
     */
    private void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e("SurfaceTest", op + ": glError " + GLUtils.getEGLErrorString(error));
        }
    }

    private ImageOverlay createLogoOverlay(Bitmap bitmap, PointF pos, PointF size) {
        // size.x and size.y are passed as the overlay's width and height.
        return new ImageOverlay(bitmap, pos, size.x, size.y);
    }

    /**
     * Rounds down: (1082, 16) gives 1072, and any value below the multiple gives 0.
     */
    private int findClosestMultipleTo(int closestTo, int multiple) {
        return closestTo - closestTo % multiple;
    }

    /**
     * Binds textures[i] to unit i, using the external OES target on unit 0 as SurfaceTexture
     * requires, with linear filtering and edge clamping.
     */
    private void generateTextures() {
        for (int i = 0; i < textures.length; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            int glTextureTarget = GLES20.GL_TEXTURE_2D;
            if(i == 0){
                glTextureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
            }
            GLES20.glBindTexture(glTextureTarget, textures[i]);
            checkGlError("Texture bind:"+i);
            GLES20.glTexParameteri(glTextureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(glTextureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(glTextureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(glTextureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            checkGlError("Set parameters for texture:"+i);
        }
    }

    /**
     * Sets the blit destination and builds the encoder; an IOException becomes a RuntimeException,
     * which the caller's loop does not catch.
     */
    private void init(File file, int videoWidth, int videoHeight, int bitRate) {
        videoRect.set(0, 0, videoWidth, videoHeight);
        Logger.d(TAG, "Record video with size %d * %d with bitrate: %d", videoWidth, videoHeight,
                bitRate);
        try {
            encoderCore = new VideoEncoderCore(mediaCodecTrackRenderer, videoWidth, videoHeight, bitRate,
                    file, innerListener, frameRate);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Compile errors show up only through glGetError logging; a failed link logs the program info
     * log and keeps shaderProgram as it is.
     */
    private void loadShaders() {
        int vs = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        GLES20.glShaderSource(vs, vertexShaderCode);
        GLES20.glCompileShader(vs);
        checkGlError("Vertex shader compile");

        int ps = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        GLES20.glShaderSource(ps, fragmentShaderCode);
        GLES20.glCompileShader(ps);
        checkGlError("Pixel shader compile");

        shaderProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(shaderProgram, vs);
        GLES20.glAttachShader(shaderProgram, ps);
        GLES20.glLinkProgram(shaderProgram);
        checkGlError("Shader program compile");

        int[] status = new int[1];
        GLES20.glGetProgramiv(shaderProgram, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            String error = GLES20.glGetProgramInfoLog(shaderProgram);
            Log.e("SurfaceTest", "Error while linking program:\n" + error);
        }

    }

    /**
     * Exponential moving average done in place on the shared matrix: a previous value of 0.5 and a
     * new value of 1.0 give 0.6.
     */
    private double[] performSmoothment(double[] rotationMatrix) {
        for (int i = 0; i < matrix.length; i++) {
            matrix[i] = matrix[i] * SMOOTH_FACTOR + rotationMatrix[i] * (1f - SMOOTH_FACTOR);
        }
        return matrix;
    }

    /**
     * Calls changeBuffer first so textureBuffer exists before the first draw; the SurfaceTexture
     * wraps textures[0] and reports frames to this renderer.
     */
    private void setupTexture() {
        changeBuffer();
        GLES20.glGenTextures(textures.length, textures, 0);
        checkGlError("Texture generate");
        videoTexture = new SurfaceTexture(textures[0]);
        Log.d(TAG, "setupTexture: texture: "+videoTexture);
        videoTexture.setOnFrameAvailableListener(this);
    }

    /**
     * Direct, native-order buffers because GL reads these client-side arrays outside the Java
     * heap.
     */
    private void setupVertexBuffer() {
        ByteBuffer dlb = ByteBuffer.allocateDirect(
                drawOrder.length * 2);
        dlb.order(ByteOrder.nativeOrder());
        drawListBuffer = dlb.asShortBuffer();
        drawListBuffer.put(drawOrder);
        drawListBuffer.position(0);
        ByteBuffer bb = ByteBuffer.allocateDirect(
                squareCoords.length * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(squareCoords);
        vertexBuffer.position(0);
    }

    /**
     * 1280x720 gives 1280 * 720 * 4 = 3,686,400.
     */
    private int evaluateBitrate(int width, int height) {
        return height * width * 4;
    }

    /**
     * Turns a rotation sample into pan and tilt and pans the view by their change. A pan change of
     * π/6 moves the window one sixth of the texture width, since move() divides the zoom back out.
     * A tilt change of π/12 moves it one sixth of the height. Changes of π/6 or more in either
     * angle only re-base the angles.
     */
    class MatrixRunnable implements Runnable {

        volatile double[] rotationMatrix;

        volatile boolean resetPreviousState;

        @Override
        public void run() {
            // The reset request persists until a sample with valid angles arrives.
            if(resetPreviousState){
                ViewPortTextureRenderer.this.shouldReset = true;
            }
            double[] smoothed = performSmoothment(rotationMatrix);
            // Rows are taken from columns of the flat array, the transpose of a row-major 3x3
            // layout.
            double[][] rotation = {
                    {smoothed[0], smoothed[3], smoothed[6]},
                    {smoothed[1], smoothed[4], smoothed[7]},
                    {smoothed[2], smoothed[5], smoothed[8]},
            };
            double[][] inverted = MatrixUtils.invert(rotation);
            double[] dir = MatrixUtils.multiply(inverted, vector);
            // acos returns NaN when dir[2] falls outside [-1, 1]; the NaN checks below skip such
            // samples.
            double tilt = Math.acos(dir[2]);
            double pan = Math.atan2(dir[0], -dir[1]);
            if((shouldReset && !Double.isNaN(pan) && !Double.isNaN(tilt))) {
                shouldReset = false;
                currentPan = pan;
                currentTilt = tilt;
                return;
            }
            if(!Double.isNaN(pan) && !Double.isNaN(tilt)) {
                double dPan = currentPan - pan;
                double dTilt = currentTilt - tilt;
                if(Math.abs(dPan) < Math.abs(Math.PI / 6) && Math.abs(dTilt) < Math.abs(Math.PI / 6)) {
                    double dX = (dPan * videoWidth) / Math.PI * currentZoom;
                    double dY = (dTilt * videoHeight) / Math.PI * currentZoom * 2;
                    move(dX, dY);
                }
                currentPan = pan;
                currentTilt = tilt;
            }
        }
    }

}
