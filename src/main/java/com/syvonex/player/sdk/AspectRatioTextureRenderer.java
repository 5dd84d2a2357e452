/*
 * Draws decoded video frames from a SurfaceTexture onto the display surface as a full-screen quad,
 * painting black any texture area outside a horizontal band and a vertical limit computed from the
 * surface and decoder sizes, and blends bitmap overlays on top. initGLComponents builds the quad
 * buffers, the two textures and the shader program; onFrameAvailable flags each new frame and draw
 * latches and renders it. While recording, record copies the shown framebuffer into an encoder
 * input surface with glBlitFramebuffer before both surfaces are swapped. The frame flag is shared
 * between the producer callback and the GL thread under the instance lock, and overlay changes
 * force a redraw through shouldChangeBuffer.
 */
package com.syvonex.player.sdk;

import android.annotation.SuppressLint;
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

/**
 * Renderer which keeps the aspect ratio of the input video and records the rendered output
 * (scales and crops input video)
 */
public class AspectRatioTextureRenderer extends TextureSurfaceRenderer implements MovementsHandler, Logable {

    public static final String TAG = AspectRatioTextureRenderer.class.getSimpleName();

    /**
     * Half-extents of the quad in clip space; with both at 1 the quad spans the whole viewport
     * from -1 to 1.
     */
    private final static float VERTICAL_LIMIT = 1;
    private final static float HORIZONTAL_LIMIT = 1;
    private static final int COORDS_PER_VERTEX = 3;
    /**
     * Bytes between consecutive vertices: three floats of four bytes each, so 12.
     */
    private static final int VERTEX_STRIDE = COORDS_PER_VERTEX * 4;
    /**
     * Indices for two triangles, 0-1-2 and 0-2-3, that together cover the four-corner quad.
     */
    private static final short DRAW_ORDER[] = new short[]{0, 1, 2, 0, 2, 3};
    /**
     * Keyed by the id that displayLogo returns; a concurrent map lets overlays be added or removed
     * while draw iterates over them.
     */
    private final Map<Integer, ImageOverlay> imageOverlays = new ConcurrentHashMap<>();
    private final List<Point> resolutions = new ArrayList<>();
    /**
     * Corners are listed top left, bottom left, bottom right, top right, so they line up by index
     * with textureCoords.
     */
    private final float[] squareCoords = {
            -HORIZONTAL_LIMIT, VERTICAL_LIMIT, 0f,        // top left
            -HORIZONTAL_LIMIT, -VERTICAL_LIMIT, 0f,        // bottom left
            HORIZONTAL_LIMIT, -VERTICAL_LIMIT, 0f,        // bottom right
            HORIZONTAL_LIMIT, VERTICAL_LIMIT, 0f         // top right
    };
    /**
     * Four components per corner (s, t, 0, 1) so the vertex shader can multiply them by the 4x4
     * SurfaceTexture transform; the top corners get t = 1.
     */
    private final float[] textureCoords = new float[]{
            0, 1, 0.f, 1.f,
            0, 0, 0.f, 1.f,
            1, 0, 0.f, 1.f,
            1, 1, 0.f, 1.f};
    /**
     * Index 0 is the external OES texture behind videoTexture, bound to unit 0; index 1 is a
     * regular 2D texture on unit 1 that receives overlay bitmaps.
     */
    private final int textures[] = new int[2];
    private float videoTextureTransform[];
    private SurfaceTexture videoTexture;
    private WindowSurface inputWindowSurface;
    private TextureMovieEncoder videoEncoder;
    private VideoEncoderCore encoderCore;
    private int shaderProgram;
    /**
     * When set, the next draw renders even with no new decoder frame and rebuilds textureBuffer;
     * changeBuffer clears it, so each request causes one forced draw.
     */
    private AtomicBoolean shouldChangeBuffer = new AtomicBoolean(false);
    /**
     * One-shot flag: only the first frame after it is armed reaches frameAvailableListener; it
     * starts armed and waitOnFrameAwailable rearms it.
     */
    private boolean onFrameAvailableSend = true;
    private InvocationCounter recordCounter = new InvocationCounter();
    /**
     * Destination rectangle on the encoder surface for the blit; init sets it to the chosen
     * recording size.
     */
    private Rect videoRect;
    /**
     * Texture y above this value is painted black by the fragment shader; setVideoSize with an
     * output format lowers it to hide rows outside the decoder crop.
     */
    private float upperLimit = 0.999999f;
    /**
     * Width of the black band on each side in texture x; setVideoSize computes it from the video
     * and surface aspect ratios.
     */
    private float deltaX = 0;
    private OnFrameAvailableListener frameAvailableListener;
    private VideoEncoderCore.RecordingListener innerListener;
    private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;
    private ShortBuffer drawListBuffer;

    /**
     * The listener is kept for the one-shot first-frame notice in onFrameAvailable; the counter
     * only logs how many frames were recorded.
     */
    AspectRatioTextureRenderer(SurfaceTexture surfaceTexture, int surfaceWidth, int surfaceHeight, OnFrameAvailableListener frameAvailableListener) {
        super(surfaceTexture, surfaceWidth, surfaceHeight);
        videoTextureTransform = new float[16];
        this.frameAvailableListener = frameAvailableListener;
        recordCounter.setListener(new InvocationCounter.OnEventListener() {
            @Override
            public void onEvent(int count) {
                Log.d("RecordTracker", "onEvent: record count:" + count);
            }
        });
    }

    /**
     * Does nothing until startRecordingInternal has created videoEncoder. The encoder is told
     * about the frame first, then the encoder surface becomes the draw target reading from the
     * display surface, the screen is blitted into videoRect, the encoder surface is stamped and
     * swapped, and finally the display surface is made current again and swapped so the user still
     * sees the frame.
     */
    @Override
    protected void record(long presentationTimeInNanos) {
        if (videoEncoder != null) {
            try {
                //increase count number
                recordCounter.invoke();

                //notify encoder using presentation timestamp
                videoEncoder.frameAvailableSoon(TimeUnit.NANOSECONDS.toMicros(presentationTimeInNanos));

                // Draw for recording, swap.
                inputWindowSurface.makeCurrentReadFrom(windowSurface);

                // The blit scales the whole display framebuffer into videoRect; with a 1920x1080
                // window and the 1280x720 target each axis is resampled with nearest filtering.
                GlUtil.checkGlError("before glBlitFramebuffer");
                // Use glBlitFramebuffer() to copy what we have on the screen to the video
                // encoder surface.
                GLES30.glBlitFramebuffer(0, 0, windowSurface.getWidth(), windowSurface.getHeight(),
                        videoRect.left, videoRect.top, videoRect.right, videoRect.bottom,
                        GLES30.GL_COLOR_BUFFER_BIT, GLES30.GL_NEAREST);
                // A failed blit is only logged, so the frame is still submitted to the encoder.
                int err;
                if ((err = GLES30.glGetError()) != GLES30.GL_NO_ERROR) {
                    Log.w(TAG, "ERROR: glBlitFramebuffer failed: 0x" +
                            Integer.toHexString(err));
                }

                //draw on surface from surface view
                inputWindowSurface.setPresentationTime(presentationTimeInNanos);
                // Timestamp is given in nanoseconds here, while the encoder was given the same
                // time converted to microseconds.
                inputWindowSurface.swapBuffers();

                //restore original surface
                windowSurface.makeCurrent();

                //post to user facing surface
                windowSurface.swapBuffers();

            } catch (Exception e) {
                // Any failure ends the recording, and then the user listener is told if one is
                // set.
                e.printStackTrace();
                stopRecording();
                if (recordingListener != null) {
                    recordingListener.onRecordingFailed(e);
                } else Log.e(TAG, "Exception while recording");
            }
        }
    }

    /**
     * The encoder is stopped before its input window surface is released; clearing videoEncoder
     * also makes later record calls do nothing.
     */
    @Override
    protected void stopRecordingInternal() {

        // Stop the recording threads.
        if (videoEncoder != null) {
            Logger.d(TAG, "stopping recorder. Thread:" + Thread.currentThread().getId());
            videoEncoder.stopRecording();
            videoEncoder = null;
        }

        //relinquish encoder surface
        if (inputWindowSurface != null) {
            inputWindowSurface.release();
            inputWindowSurface = null;
        }
    }

    /**
     * Tries each size in resolutions in order until an encoder core initialises, then wraps its
     * input surface in a WindowSurface on the shared EGL core and starts a TextureMovieEncoder;
     * isRecording is set only after all of that succeeds.
     */
    @Override
    protected void startRecordingInternal(File file) {
        // videoRect must exist before init, which writes the chosen size into it.
        videoRect = new Rect();

        Logger.d(TAG, "starting to record. FrameRate:" + frameRate);

        // The blit in record reads from windowSurface, so recording cannot start without it.
        if (windowSurface == null) {
            Log.e(TAG, "Can't start Recording because surface wasn't initialized. Exiting.. ");
            stopRecording();
            return;
        }

        // The list holds a single 1280x720 entry, so one failed initialisation ends the attempt.
        resolutions.clear();
        resolutions.add(new Point(1280, 720));

        // Passed to the encoder core; on failure it releases the core before forwarding the error
        // to the user listener.
        innerListener = new VideoEncoderCore.RecordingListener() {
            @Override
            public void onRecordingFailed(Exception e) {
                if (encoderCore != null) {
                    //make sure we deinit encoderCore before failing
                    encoderCore.release();
                }
                if(recordingListener != null) {
                    recordingListener.onRecordingFailed(e);
                }
            }

            @Override
            public void onRecordingFinished() {
                if (recordingListener != null) {
                    recordingListener.onRecordingFinished();
                }
            }
        };

        // Example: 1280x720 gives a bitrate of 1280 * 720 * 4 = 3,686,400; on success the loop
        // breaks with encoderCore set.
        for (int i = 0; i < resolutions.size(); ++i) {
            try {
                Point size = resolutions.get(i);
                int width = size.x;
                int height = size.y;
                int bitrate = evaluateBitrate(width, height);
                // An IOException from the encoder core is rethrown unchecked from init, so it is
                // not handled by the catch below and leaves this method.
                init(file, width, height, bitrate);
                break;
            } catch (EncoderInitializationException e) {
                if (e.format != null) {
                    Log.w(TAG, "Can't init codec with format:" + e.format);
                } else {
                    Log.w(TAG, "Can't init codec.");
                }
                // Only the last candidate's failure stops recording and reports the error; earlier
                // failures fall through to the next size.
                if (resolutions.size() == (i + 1)) {
                    stopRecording();
                    innerListener.onRecordingFailed(e);
                    return;
                }
            }
        }

        // The check comes after the encoder core exists, because the input window surface needs
        // both the core's surface and eglCore.
        if (eglCore == null) {
            Log.e(TAG, "Can't start Recording because EGL wasn't initialized. Exiting..");
            stopRecording();
            return;
        }

        // The true argument is passed through to WindowSurface with the encoder's input surface.
        inputWindowSurface = new WindowSurface(eglCore, encoderCore.getInputSurface(), true);
        // Create a MovieEncoder that feeds the encoder core.
        videoEncoder = new TextureMovieEncoder(encoderCore);
        // Set last, so an early return above leaves the renderer not recording.
        isRecording = true;
    }

    /**
     * Returns false when there is nothing to render: no new frame and no forced redraw, or an
     * unknown video size. Otherwise it latches the frame, draws the video quad, then draws each
     * overlay on top with blending; buffer swapping is left to the caller or to record.
     */
    @Override
    protected boolean draw() {
        // Viewport is reset to the full surface once per request; the flag is cleared inside
        // adjustViewport.
        if (adjustViewport) {
            adjustViewport(0, 0, surfaceWidth, surfaceHeight);
            // The viewport is reset to the whole surface. The buffers are swapped at once unless a
            // new frame or a buffer rebuild is pending, as a draw then follows.
            if (!frameAvailable && !shouldChangeBuffer.get()) {
                windowSurface.swapBuffers();
            }
        }

        // Same monitor as onFrameAvailable, so a frame arriving during the check is not lost; a
        // zero videoWidth or videoHeight skips the draw because deltaX has not been computed yet.
        synchronized (this) {
            if ((shouldChangeBuffer.get() || frameAvailable) && videoHeight != 0 && videoWidth != 0) {
                // Latch the latest frame.
                videoTexture.updateTexImage();
                videoTexture.getTransformMatrix(videoTextureTransform);

                frameAvailable = false;
            } else
                return false;
        }
        // Uniform and attribute locations are looked up on every draw instead of being cached at
        // link time.
        GLES20.glUseProgram(shaderProgram);

        int videoUniformTextureHandle = GLES20.glGetUniformLocation(shaderProgram, "texture");
        int texCoordHandle = GLES20.glGetAttribLocation(shaderProgram, "vTexCoordinate");
        int positionHandle = GLES20.glGetAttribLocation(shaderProgram, "vPosition");
        int textureTransformHandle = GLES20.glGetUniformLocation(shaderProgram, "textureTransform");
        int logoUniformTextureHandle = GLES20.glGetUniformLocation(shaderProgram, "logo_texture");
        int drawLogoLoc = GLES20.glGetUniformLocation(shaderProgram, "drawLogo");
        int upperLimitLoc = GLES20.glGetUniformLocation(shaderProgram, "upperLimit");
        int deltaXLoc = GLES20.glGetUniformLocation(shaderProgram, "horizontalLimit");

        // Reset each draw because the overlay loop leaves drawLogo at 1.
        GLES20.glUniform1i(drawLogoLoc, 0); //no logo

        GLES20.glUniform1f(upperLimitLoc, upperLimit);
        GLES20.glUniform1f(deltaXLoc, deltaX);

        // Rebinds and configures both textures on every draw, leaving texture 0 on unit 0 and
        // texture 1 on unit 1 to match the sampler indices set below.
        generateTextures();

        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, VERTEX_STRIDE, vertexBuffer);

        // Blending lets overlays, whose alpha is at most 0.5 after the shader, show the video
        // beneath.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // Sampler "texture" reads unit 0 (the external video texture) and "logo_texture" reads
        // unit 1.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glUniform1i(videoUniformTextureHandle, 0);
        GLES20.glUniform1i(logoUniformTextureHandle, 1);

        // A forced redraw rebuilds the texture coordinate buffer before it is bound and clears the
        // flag.
        if (shouldChangeBuffer.get())
            changeBuffer();

        GLES20.glEnableVertexAttribArray(texCoordHandle);
        // Four components per vertex match textureCoords and the vec4 vTexCoordinate attribute;
        // stride 0 means tightly packed.
        GLES20.glVertexAttribPointer(texCoordHandle, 4, GLES20.GL_FLOAT, false, 0, textureBuffer);

        // The SurfaceTexture transform maps the quad's 0..1 coordinates onto the latched frame.
        GLES20.glUniformMatrix4fv(textureTransformHandle, 1, false, videoTextureTransform,0);

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, DRAW_ORDER.length, GLES20.GL_UNSIGNED_SHORT, drawListBuffer);

        // Each overlay re-uploads its bitmap to texture 1 and swaps in its own vertex and texture
        // buffers, then draws the same six indices with drawLogo on.
        for (ImageOverlay overlay : imageOverlays.values()) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, overlay.bitmap, 0);

            GLES20.glVertexAttribPointer(positionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, VERTEX_STRIDE, overlay.logoVertexBuffer);
            GLES20.glVertexAttribPointer(texCoordHandle, 4, GLES20.GL_FLOAT, false, 0, overlay.logoTextureBuffer);
            // In logo mode the shader keeps only pixels with alpha above 0.5 and lowers their
            // alpha by 0.5; for example alpha 0.9 is drawn at 0.4.
            GLES20.glUniform1i(drawLogoLoc, 1);

            GLES20.glDrawElements(GLES20.GL_TRIANGLES, DRAW_ORDER.length, GLES20.GL_UNSIGNED_SHORT, drawListBuffer);
        }

        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);

        return true;
    }

    /**
     * Arguments are floats but are truncated to int; width and height are the differences right -
     * left and top - bottom.
     */
    private void adjustViewport(float left, float bottom, float right, float top) {
        Log.d(TAG, "adjustViewport: leftX:" + left + "topY: " + bottom + "rightX:" + right + "bottomY:" + top);
        GLES20.glViewport((int)left, (int)bottom, (int)(right - left), (int)(top - bottom));
        adjustViewport = false;
    }

    /**
     * Builds a fresh native-order direct buffer from textureCoords, since GL reads the vertex data
     * straight from this memory.
     */
    private void changeBuffer() {

        ByteBuffer texturesBuffer = ByteBuffer.allocateDirect(textureCoords.length * 4);
        texturesBuffer.order(ByteOrder.nativeOrder());
        textureBuffer = texturesBuffer.asFloatBuffer();
        textureBuffer.put(textureCoords);
        textureBuffer.position(0);
        shouldChangeBuffer.set(false);
    }

    /**
     * Drains every pending GL error, logging each one, so later checks are not confused by earlier
     * errors.
     */
    private void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e("SurfaceTest", op + ": glError " + GLUtils.getEGLErrorString(error));
        }
    }

    /**
     * @return instance of the logo overlay.
     */
    private ImageOverlay createLogoOverlay(Bitmap logo, PointF position, PointF size) {
        // Only size is unpacked into separate width and height; position is passed on as given.
        return new ImageOverlay(logo, position, size.x, size.y);
    }

    /**
     * Units follow the array index: i = 0 binds the external texture to GL_TEXTURE0, i = 1 binds
     * the 2D texture to GL_TEXTURE1. Both use linear filtering and clamp to edge.
     */
    private void generateTextures() {
        for (int i = 0; i < textures.length; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);

            //only first one is external, others are regular textures
            int textureMode = (i == 0) ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;

            GLES20.glBindTexture(textureMode, textures[i]);
            checkGlError("Texture bind:" + i);

            GLES20.glTexParameteri(textureMode, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(textureMode, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(textureMode, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(textureMode, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            checkGlError("Set parameters for texture:" + i);
        }
    }

    /**
     * Records the target size in videoRect and builds the encoder core, which takes the
     * innerListener and frameRate.
     */
    private void init(File file, int newVideoWidth, int newVideoHeight, int bitrate) {
        videoRect.set(0, 0, newVideoWidth, newVideoHeight);

        Logger.d(TAG, "Record video with size %d * %d with bitrate: %d", newVideoWidth, newVideoHeight, bitrate);
        try {
            encoderCore = new VideoEncoderCore(mediaCodecTrackRenderer, newVideoWidth, newVideoHeight, bitrate, file, innerListener, frameRate);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    /**
     * Compiles both shaders and links the program. The fragment shader paints black any video
     * texel with y below 0.0000001 or above upperLimit, or x outside [horizontalLimit, 1 -
     * horizontalLimit]; compile and link problems are only logged.
     */
    private void loadShaders() {
        String vertexShaderCode = "attribute vec4 vPosition;" +
                "attribute vec4 vTexCoordinate;" +
                "uniform mat4 textureTransform;" +
                "varying vec2 v_TexCoordinate;" +
                "uniform bool drawLogo;" +
                "void main() {" +
                "   v_TexCoordinate = (textureTransform * vTexCoordinate).xy;" +
                "   gl_Position = vPosition;" +
                "}";

        int vshader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        GLES20.glShaderSource(vshader, vertexShaderCode);
        GLES20.glCompileShader(vshader);
        checkGlError("Vertex shader compile");

        // The external-image extension is required to sample the SurfaceTexture through
        // samplerExternalOES.
        String fragmentShaderCode = "#extension GL_OES_EGL_image_external : require\n" +
                "precision highp float; \n" +
                "uniform samplerExternalOES texture; \n" +
                "uniform sampler2D logo_texture; \n" +
                "varying vec2 v_TexCoordinate; \n" +
                "uniform float upperLimit; \n" +
                "uniform float horizontalLimit; \n" +
                "uniform bool drawLogo; \n" +
                "void main () { \n" +
                "    vec4 color;\n" +
                "    if(drawLogo)\n" +
                "    {\n" +
                "        vec4 color1 = texture2D(logo_texture, v_TexCoordinate);\n" +
                "        if(color1.a > 0.5){\n" +
                "            color = vec4(color1.xyz, color1.a - 0.5);\n" +
                "        } else{\n" +
                "            color = vec4(0,0,0,0);\n" +
                "        }\n" +
                "    }\n" +
                "    else {\n" +
                "        if((v_TexCoordinate.y < 0.0000001) || (v_TexCoordinate.y > upperLimit) || (v_TexCoordinate.x < horizontalLimit) || (v_TexCoordinate.x > 1.0 - horizontalLimit)){\n" +
                "            color = vec4(0,0,0,1);\n" +
                "        } else {\n" +
                "            color = texture2D(texture, v_TexCoordinate);\n" +
                "        }\n" +
                "    }\n" +
                "    gl_FragColor = color;\n" +
                "}";

        int fshader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        GLES20.glShaderSource(fshader, fragmentShaderCode);
        GLES20.glCompileShader(fshader);
        checkGlError("Pixel shader compile");

        shaderProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(shaderProgram, vshader);
        GLES20.glAttachShader(shaderProgram, fshader);
        GLES20.glLinkProgram(shaderProgram);
        checkGlError("Shader program compile");
        int[] status = new int[1];
        GLES20.glGetProgramiv(shaderProgram, GLES20.GL_LINK_STATUS, status, 0);

        // A failed link is logged with the program info log rather than thrown, and setup
        // continues.
        if (status[0] != GLES20.GL_TRUE) {
            String error = GLES20.glGetProgramInfoLog(shaderProgram);
            Log.e("SurfaceTest", "Error while linking program:\n" + error);
        }
    }

    /**
     * The texture coordinate buffer is built first, then textures are generated; videoTexture
     * wraps texture 0, so draws sample from the same GL texture the frames are written into.
     */
    private void setupTexture() {
        changeBuffer();

        GLES20.glGenTextures(textures.length, textures, 0);
        checkGlError("Texture generate");

        videoTexture = new SurfaceTexture(textures[0]);
        Log.d(TAG, "setupTexture: texture: " + videoTexture);
        // Frame callbacks from the producer arrive in onFrameAvailable below.
        videoTexture.setOnFrameAvailableListener(this);
    }

    /**
     * Builds the index buffer (six shorts, 12 bytes) and the vertex buffer (twelve floats, 48
     * bytes) as native-order direct buffers for glVertexAttribPointer and glDrawElements.
     */
    private void setupVertexBuffer() {
        // Draw list buffer
        ByteBuffer dlb = ByteBuffer.allocateDirect(DRAW_ORDER.length * 2);
        dlb.order(ByteOrder.nativeOrder());
        drawListBuffer = dlb.asShortBuffer();
        drawListBuffer.put(DRAW_ORDER);
        drawListBuffer.position(0);

        // Initialize the texture holder
        ByteBuffer bb = ByteBuffer.allocateDirect(squareCoords.length * 4);
        bb.order(ByteOrder.nativeOrder());

        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(squareCoords);
        vertexBuffer.position(0);
    }

    /**
     * Four bits per pixel; 1280x720 gives 3,686,400 bits per second.
     */
    private int evaluateBitrate(int width, int height) {
        return height * width * 4;
    }

    /**
     * Deletes both GL textures and the program, then releases videoTexture when it exists.
     */
    @Override
    protected void deinitGLComponents() {
        GLES20.glDeleteTextures(textures.length, textures, 0);
        GLES20.glDeleteProgram(shaderProgram);
        if (videoTexture != null) {
            videoTexture.release();
            videoTexture.setOnFrameAvailableListener(null);
        }
    }

    /**
     * Order matters: setupTexture calls changeBuffer for the texture coordinates, and all three
     * steps issue GL calls, so a GL context must be current.
     */
    @Override
    protected void initGLComponents() {
        setupVertexBuffer();
        setupTexture();
        loadShaders();
    }

    /**
     * Adds an overlay keyed by its hash code and returns that code as the id for hideLogo; size
     * must be non-null because its x and y are read here.
     */
    @Override
    public synchronized int displayLogo(Bitmap bitmap, PointF position, PointF size) {
        Utils.checkNotNull(size, "size");
        ImageOverlay overlay = createLogoOverlay(bitmap, position, size);
        // The id is the overlay object's hash code, so an entry with an equal code would be
        // replaced.
        int code = overlay.hashCode();
        imageOverlays.put(code, overlay);
        // Forces the next draw to render without waiting for a decoder frame, so the overlay appears.
        shouldChangeBuffer.set(true);
        Log.d(TAG, "displayLogo: Add overlay at position:" + position + " with size:" + size + " and id:" + code);
        return code;
    }

    /**
     * Returns 0 while no encoder core has been created.
     */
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

    /**
     * An unknown id is only logged; a removed one forces a redraw so the overlay disappears
     * without waiting for a new decoder frame.
     */
    @Override
    public synchronized void hideLogo(int overlayCode) {
        if(imageOverlays.containsKey(overlayCode)) {
            imageOverlays.remove(overlayCode);
            shouldChangeBuffer.set(true);
            Log.d(TAG, "hideLogo:  overlay with id:"+overlayCode+ " was removed");
            return;
        }
        Log.d(TAG, "hideLogo:  There is no overlay with id: "+overlayCode);
    }

    /**
     * Sets frameAvailable under the same lock draw uses, then sends at most one listener notice
     * per arming of onFrameAvailableSend.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (this) {
            frameAvailable = true;
        }
        // The flag is read and cleared outside the lock.
        if (onFrameAvailableSend) {
            onFrameAvailableSend = false;
            if (frameAvailableListener != null) {
                frameAvailableListener.onFrameAvailable();
            }
        }
    }

    @Override
    public void setOnFrameAvailableListener(OnFrameAvailableListener frameAvailableListener) {
        this.frameAvailableListener = frameAvailableListener;
    }

    /**
     * The surface size changed, so the viewport is reset on the next draw and deltaX is recomputed
     * for the new aspect ratio from the stored video size.
     */
    @Override
    public void setTextureSize(int width, int height) {
        super.setTextureSize(width, height);
        adjustViewport = true;
        setVideoSize(videoWidth, videoHeight);//inner
    }

    /**
     * Computes deltaX from the two aspect ratios. Example: surface 1920x1080 gives 1.778, video
     * 1280x960 gives 1.333; multiplier = 0.75 and deltaX = 0.125, so texture x below 0.125 or
     * above 0.875 is painted black.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public void setVideoSize(int width, int height) {

        Logger.d(TAG, String.format("setVideoSize: videoWidth: %d. videoHeight: %d", width, height));
        Logger.d(TAG, String.format("setVideoSize: width: %d. height: %d", surfaceWidth, surfaceHeight));

        videoWidth = width;
        videoHeight = height;

        // A zero surfaceHeight gives an infinite or NaN ratio, since this is float division.
        float screenAspectRatio = (float) surfaceWidth / surfaceHeight;

        if (videoWidth != 0 && videoHeight != 0) {
            float videoAspectRation = (float) videoWidth / videoHeight;

            float multiplier = 1;
            // A video as wide as or wider than the screen keeps multiplier 1, so deltaX becomes 0
            // and no side bands are drawn; a zero video size leaves deltaX unchanged.
            if (videoAspectRation < screenAspectRatio) {
                Logger.d(TAG, "Video aspect: " + videoAspectRation + " screenAspect" + screenAspectRatio);
                multiplier = videoAspectRation / screenAspectRatio;
            }
            deltaX = (1 - multiplier) / 2;
        }
    }

    /**
     * Sets the size as above, then lowers upperLimit when the decoder buffer is taller than the
     * visible crop, so padding rows are painted black. upperLimit resets to its default on each
     * call.
     */
    @Override
    public void setVideoSize(int width, int height, MediaFormat outputFormat) {//from external
        setVideoSize(width, height);
        upperLimit = 0.999999f;
        Log.d(TAG, "setVideoSize: Output format:" + outputFormat);

        int widthMeasured = width;
        int heightMeasured = height;

        // Buffer height comes from KEY_HEIGHT, else from KEY_SLICE_HEIGHT on API 23 and later,
        // else stays the given height.
        if (outputFormat.containsKey(MediaFormat.KEY_HEIGHT)) {
            heightMeasured = outputFormat.getInteger(MediaFormat.KEY_HEIGHT);
        } else if (outputFormat.containsKey(MediaFormat.KEY_SLICE_HEIGHT) && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            heightMeasured = outputFormat.getInteger(MediaFormat.KEY_SLICE_HEIGHT);
        }

        // Crop bounds are inclusive, so crop-left 0 and crop-right 1279 give a width of 1280.
        if (outputFormat.containsKey("crop-left") && outputFormat.containsKey("crop-right")) {
            widthMeasured = outputFormat.getInteger("crop-right") + 1 - outputFormat.getInteger("crop-left");
            Log.d(TAG, "setVideoSize: width measured:" + widthMeasured);
        }

        // Example: crop-top 0 and crop-bottom 719 give 720; with a buffer height of 736,
        // upperLimit = 720 / 736 - 0.001, about 0.9773.
        if (outputFormat.containsKey("crop-top") && outputFormat.containsKey("crop-bottom")) {
            int cropHeight = outputFormat.getInteger("crop-bottom") + 1 - outputFormat.getInteger("crop-top");
            Log.d(TAG, "setVideoSize:  height measured:" + cropHeight);

            // When the crop covers the full buffer height the default limit is kept.
            if (heightMeasured != cropHeight) {
                upperLimit = (float) cropHeight / heightMeasured - 0.001f;
            }
            Log.d(TAG, "setVideoSize: height:" + heightMeasured + "upperLimit:" + upperLimit);
        } else if (heightMeasured != 0 && videoHeight != heightMeasured) {
            upperLimit = (float) videoHeight / heightMeasured - 0.001f;
            Log.d(TAG, "setVideoSize: Video height:" + videoHeight + " heightMeasured:" + heightMeasured);
        }

        Log.d(TAG, "setVideoSize: Resulting limit:" + upperLimit);
    }

    /**
     * Rearms the one-shot notice so the next frame in onFrameAvailable reaches
     * frameAvailableListener again.
     */
    @Override
    public void waitOnFrameAwailable() {
        onFrameAvailableSend = true;
    }

    @Override
    public void move(double velX, double velY) {
    }

    @Override
    public void moveX(double time) {
    }

    @Override
    public void moveY(double time) {
    }

    /**
     * Centres the zoom on the surface midpoint using integer division, so a 1081-pixel width gives
     * 540.
     */
    @Override
    public void zoom(double factor) {
        zoom(factor, surfaceWidth / 2, surfaceHeight / 2);
    }

    @Override
    public void zoom(double factor, float centerX, float centerY) {
    }

    @Override
    public void moveTo(double x, double y) {
    }

    @Override
    public void moveFrom(double x, double y) {
    }

    @Override
    public void roll(double elevation) {
    }

    @Override
    public void move(double[] controlPoints, boolean isHorizontal) {
    }

    /**
     * The zoom factor is always reported as 1.
     */
    @Override
    public double getCurrentZoom() {
        return 1;
    }

    @Override
    public boolean shouldLog() {
        return false;
    }
}
