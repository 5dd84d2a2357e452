/*
 * Plays MP4 and HLS streams by linking a VideoPlayer, which decodes the stream, with a
 * TextureSurfaceRenderer, which draws the frames onto a caller-supplied surface, SurfaceTexture or
 * GLSurfaceView. Touch gestures, fling animation and NavigationSensor readings are routed into the
 * renderer's MovementsHandler to pan and zoom panoramic video. The Builder validates the inputs,
 * and the constructor copies the per-mode stream info, creates the first player and renderer, and
 * registers Mixpanel analytics. start() asks the renderer to initialize, and its callback attaches
 * the renderer's video texture to the player and plays. stop() tears both down, and the
 * deinitialization callback either discards the renderer or restarts it if start() arrived in the
 * meantime. Changing mode stops everything, builds a new player for the new mode's stream, and
 * restores the position and play/pause state once that player reports ready.
 */
package com.syvonex.player.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.OverScroller;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.MotionEventCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.mixpanel.android.pixellot.mpmetrics.MixpanelAPI;
import com.syvonex.player.sdk.exception.GLConfigurationException;
import com.syvonex.player.sdk.vr.SyvonexVrActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import static com.syvonex.player.sdk.MovementsMode.WITHOUT_CAMERA_CALIBRATION;
import static com.syvonex.player.sdk.MovementsMode.WITH_CAMERA_CALIBRATION;
import static com.syvonex.player.sdk.PlayMode.HD;
import static com.syvonex.player.sdk.PlayMode.PANORAMIC;

/**
 * Player for a MP4 and HLS video files and broadcasts
 * Coordinates two types of players
 */
public final class SyvonexProcessor {
    public final static String HASH = "1.4.6-app-release-1.8-66-g8423997";
    /**
     * Returned by displayLogo when there is no renderer to draw the logo on.
     */
    public static final int UNDEFINED_INDEX = -1;
    /**
     * Fixed to WITHOUT_CAMERA_CALIBRATION, so the zoom-to-fit branch in onFrameAvailableListener
     * is not taken.
     */
    private static final MovementsMode MODE = WITHOUT_CAMERA_CALIBRATION;
    private static final String TAG = SyvonexProcessor.class.getSimpleName();
    private static final String EXT_MP4 = ".mp4";
    private static final String EXT_HLS = ".m3u8";
    private static final String EXT_MOV = ".mov";
    private static final int TYPE_HLS = 0;
    private static final int TYPE_OTHER = 1;
    private static final int TYPE_INVALID = -1;
    /**
     * Total fling budget in milliseconds. With 20 ms ticks, flingRunnable reposts itself while the
     * accumulated duration is below 1000, so it runs at most 51 times (0, 20, …, 1000) before
     * resuming the sensor.
     */
    private static final int DURATION = 1000;
    private static final int ITERATION_DURATION = 20;
    /**
     * Upper bound for the longer side of a logo bitmap; displayLogo scales larger logos down
     * proportionally before passing them to the renderer.
     */
    private static final int MAX_BITMAP_SIZE = 1536;
    private static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";
    /**
     * APPANALYTICS
     */
    private static final String MIXPANEL_TOKENDEV = "YOUR_MIXPANEL_DEV_TOKEN";
    /**
     * Keys of the Mixpanel super properties registered in initMixpanel and attached to every later
     * event.
     */
    private static final String TIMEZONE = "Timezone";
    private static final String ANDROID_SDK_VERSION = "Android SDK Version";
    private static final String APPLICATION_NAME = "SyvonexPlayer";
    /**
     * Static, so the SDK-started event is sent at most once per process, however many processors
     * are built.
     */
    private static boolean isMixPanelStartedEventSent = false;
    /**
     * Set by start() and cleared by stop() and by the initialization callback. deInit reads it to
     * decide whether a start() that arrived during stopping must be replayed once the old renderer
     * is gone.
     */
    private volatile boolean autoStart;
    /**
     * Created lazily by initMode and set to null by deInit after deinitialization, so every access
     * outside initMode has to handle null.
     */
    private TextureSurfaceRenderer videoTextureRenderer;
    /**
     * Playback offset in milliseconds that is restored by seekTo after a mode switch recreates the
     * player, or when resume() restarts in a different mode.
     */
    private int currentPosition;
    /**
     * Pointer id of the last single-finger touch; a different id means a new gesture, so the
     * sensor is paused and the detector starts fresh.
     */
    private int pointerID;
    /**
     * Running totals of move, moveX and moveY deltas; they only feed log output.
     */
    private float currentX;
    private float currentY;
    /**
     * True after a multi-finger touch, until a single-finger event with tracking reset arrives;
     * while set, scroll only re-anchors and fling is ignored, so lifting one finger of a pinch
     * does not pan the view.
     */
    private boolean dropEvent;
    /**
     * Mode captured by pause(); resume() compares it with currentMode to decide between a plain
     * resume and a full restart.
     */
    private PlayMode lastMode;
    /**
     * Most recent mode requested through changePlayMode, even when the request was rejected
     * because a switch was still in progress; onPlayerReady replays it if it differs from
     * currentMode.
     */
    private PlayMode modeToBeSwitchedTo;
    /**
     * Set when the player should be paused; applied once the renderer has finished initializing.
     */
    private volatile boolean videoTextureRenderer_DelyedPause;
    /**
     * Set when stop() interrupts a started renderer and cleared by deInit. While it is set,
     * start() only records autoStart and returns, leaving deInit to restart.
     */
    private volatile boolean videoTextureRenderer_isStopping;
    private volatile boolean videoTextureRenderer_isStarted;
    private MovementsHandler movementsHandler;
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Pinch gestures zoom around the gesture's focus point, but only once the movements handler
     * has been initiated; otherwise the scale is ignored while the event is still reported as
     * consumed.
     */
    private ScaleGestureDetector.SimpleOnScaleGestureListener scaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            if (movementsHandler != null) {
                if (movementsHandler.isInitiated()) {
                    movementsHandler.zoom(scaleFactor, detector.getFocusX(), detector.getFocusY());
                }
            }
            return true;
        }
    };

    /**
     * Set whenever a sensor reading had to be dropped, so the next reading that reaches the
     * handler is passed with resetState true instead of continuing from a stale state.
     */
    private boolean sendResetPreviousState = false;
    // Sensor movements are ignored until the first frame has been shown
    private boolean onFrameAvailable = false;
    private NavigationSensor.NavigationSensorListener onNavigationSensorListener = new NavigationSensor.NavigationSensorListener() {
        @Override
        public void onMove(float x, float y) {
        }

        @Override
        public void onMoveArr(double[] arr, boolean resetState) {
            if (sendResetPreviousState) {
                Log.d(TAG, "navigationSensor - resetState");
                resetState = true;
            }
            // Readings are applied only after the first frame has been shown and the handler is
            // ready. Example: three readings arrive before the first frame, each sets the flag,
            // and the fourth, arriving after the first frame, is applied with resetState forced to
            // true.
            if (movementsHandler != null && onFrameAvailable && movementsHandler.isInitiated()) {
                movementsHandler.move(arr, resetState);
                sendResetPreviousState = false;
            } else {
                sendResetPreviousState = true;
            }
        }

        @Override
        public void sendError(String error) {
            Log.e(TAG, "Error = " + error);
        }
    };
    /**
     * Runs on the main thread after renderer initialization: it wraps the renderer's texture in a
     * new Surface for the player, starts playback, applies a pause requested while initialization
     * was pending, and marks the player state as no longer being restored.
     */
    final Runnable initFinished = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "onInitializationFinished.RUN... Thread." + Thread.currentThread().getId());
            SurfaceTexture texture = videoTextureRenderer.getVideoTexture();
            videoPlayer.setSurface(texture == null ? null : new Surface(texture));
            Log.d(TAG, "onInitializationFinished.RUN... Texture:" + videoTextureRenderer.getVideoTexture());
            videoPlayer.play();
            // pause() only sets this flag when init has not finished; playing first and then
            // pausing here leaves the player paused on the attached surface.
            if (videoTextureRenderer_DelyedPause) {
                videoTextureRenderer_DelyedPause = false;
                pause();
            }
            videoPlayerRestoringState = false;
        }
    };
    /**
     * Runs 100 ms after the renderer reports deinitialization and is always posted on mainHandler,
     * so it runs on the main thread.
     */
    private final Runnable deInit = new Runnable() {
        @Override
        public void run() {
            videoTextureRenderer_isStopping = false;
            Log.d(TAG, "stop. onDeinit finished. make videoTexture null. Thread." + Thread.currentThread().getId());

            // autoStart true means start() was called while stopping and returned early; dropping
            // the renderer lets initMode build a fresh one inside the replayed start().
            if (autoStart) {
                videoTextureRenderer = null;
                Log.d(TAG, "autoStart is true. Start SyvonexProcessor after deinit is finished");
                start();
            } else {
                Log.d(TAG, "run: Reset initialization listener..");
                // The listener is detached before the reference is dropped, so a late
                // initialization callback from the old renderer cannot attach its texture to the
                // player.
                videoTextureRenderer.setOnInitialisationListener(null);
                videoTextureRenderer = null;
            }
        }
    };
    /***
     * Initialization
     */
    private Context context;
    private View view;
    private boolean useTouches;
    private boolean useAccelerometer;
    private SurfaceTexture texture;
    @Nullable
    private GLSurfaceView glSurfaceView;
    private Surface surface;
    private PlayMode currentMode;
    private Map<PlayMode, StreamInfo> infoMap;
    private int width;
    private int height;
    @NonNull
    private Handler mainHandler;
    private OnPlayerReadyListener onPlayerReadyListener;
    /**
     * True while the video player for a new mode is being created
     */
    private boolean isInitializing = false;
    /**
     * Flag for restoring video player state(play, pause)
     * True if video player is ready to use
     */
    private volatile boolean videoPlayerRestoringState;
    private TextureSurfaceRenderer.OnDeinitializationFinishedListener listener = new TextureSurfaceRenderer.OnDeinitializationFinishedListener() {
        @Override
        public void onDeinitializationFinished() {
            Log.d(TAG, "stop. onDeinit finished. autoStart" + autoStart);
            // Release the renderer reference shortly after deinitialization
            mainHandler.removeCallbacks(deInit);
            mainHandler.postDelayed(deInit, 100);
            // A pending initFinished would attach the texture of the renderer being torn down and
            // call play, so it is cancelled here.
            mainHandler.removeCallbacks(initFinished);//remove pending init finished call
        }
    };

    private TextureSurfaceRenderer.OnInitializationFinishedListener onInitializationFinishedListener = new TextureSurfaceRenderer.OnInitializationFinishedListener() {
        @Override
        public void onInitializationFinished() {
            Log.d(TAG, "onInitializationFinished.Thread." + Thread.currentThread().getId());
            // Initialization completed, so no pending start remains for deInit to replay.
            autoStart = false;
            // Continue on the main thread
            mainHandler.post(initFinished);
        }

        @Override
        public void onInitErrorListener(final int error) {
            // The renderer failed to configure GL, so everything is stopped before the error is
            // reported on the main thread as a GLConfigurationException carrying the renderer's
            // error code.
            stop(); // Reset video texture
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    innerPlayerListener.onError(new GLConfigurationException(error));
                }
            });
        }
    };
    private View.OnClickListener onClickListener;
    private VideoPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener;
    /**
     * Players
     */
    private VideoPlayer videoPlayer;
    @NonNull
    private final OnPlayerReadyListener innerPlayerListener;
    private NavigationSensor navigationSensor;
    private GestureDetectorCompat detector;
    private final MixpanelAPI mixpanel;
    private int videoHeight;
    private int videoWidth;
    private TextureSurfaceRenderer.OnFrameAvailableListener onFrameAvailableListener = new TextureSurfaceRenderer.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable() {
            // Runs shortly after the first frame becomes available
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onFrameAvailable = true;

                    // The sensor runs only in PANORAMIC mode with the accelerometer enabled; a
                    // second start is refused and logged with the sensor's state.
                    if (currentMode == PANORAMIC && useAccelerometer && navigationSensor != null) {
                        if (!navigationSensor.isStarted()) {
                            navigationSensor.start();
                        } else {
                            Log.e(TAG, "Error occurred while starting sensor; navigationSensor.isStarted()="+navigationSensor.isStarted()+" navigationSensor.isPaused()="+navigationSensor.isPaused());
                        }
                    }
                    if (MODE == WITH_CAMERA_CALIBRATION) {
                        if (videoTextureRenderer != null) {
                            Log.i(TAG, "onFrameAvailable zoom=" + height / videoTextureRenderer.getVideoHeight());
                            zoom(height / videoTextureRenderer.getVideoHeight());
                        }
                    }
                }
            }, 200);

        }
    };
    /**
     * Handles touches only while useTouches is set, and returns false otherwise so the view
     * receives the events. The scale detector sees every event, while the gesture detector sees
     * only single-finger events.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (useTouches) {
                boolean res = scaleGestureDetector.onTouchEvent(event);
                // The id belongs to the pointer that caused this action, not necessarily to
                // pointer 0.
                int currentPointerID = event.getPointerId(MotionEventCompat.getActionIndex(event));
                boolean touchRes = false;

                if (event.getPointerCount() == 1) {
                    if (pointerID == currentPointerID && !dropEvent) {
                        touchRes = detector.onTouchEvent(event);
                    } else {
                        navigationSensor.pause();
                        touchRes = detector.onTouchEvent(event);
                        pointerID = currentPointerID;
                        dropEvent = false;
                    }
                    // An ACTION_UP that no gesture consumed ends the interaction, so sensor
                    // movement is resumed; flings resume the sensor themselves when the animation
                    // ends.
                    if (!touchRes && event.getAction() == MotionEvent.ACTION_UP) {
                        navigationSensor.resume();
                    }
                } else {// Dropping all next events until gesture isn't ended
                    dropEvent = true;
                }
                // Consumed if either the scale or the gesture detector used the event.
                return touchRes || res;
            }

            return false;
        }
    };
    /**
     * Milliseconds of fling animation already played; onDown resets it to 0 and each tick of
     * flingRunnable adds ITERATION_DURATION.
     */
    private int duration = 0;
    /**
     * Advances the OverScroller every 20 ms and moves the view to its current point. It stops and
     * resumes the sensor when the scroller finishes or when the 1000 ms budget is used up,
     * whichever comes first.
     */
    private final Runnable flingRunnable = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                // Here (x, y) are the current position in the scroll.
                Log.d(TAG, "FlingResult. X:" + scroller.getCurrX() + " Y:" + scroller.getCurrY());
                if (movementsHandler != null) {
                    if (movementsHandler.isInitiated()) {
                        // Calling moveFrom with the point just reached makes it the reference for
                        // the next moveTo, the same pairing onScroll uses for each drag step.
                        movementsHandler.moveTo(scroller.getCurrX(), scroller.getCurrY());
                        movementsHandler.moveFrom(scroller.getCurrX(), scroller.getCurrY());
                    }
                }
                if (duration < DURATION) {
                    duration += ITERATION_DURATION;
                    flingHandler.postDelayed(flingRunnable, ITERATION_DURATION);
                } else {
                    navigationSensor.resume();
                }
            } else {
                navigationSensor.resume();
            }
        }
    };
    /**
     * Translates detector callbacks into handler calls: onDown sets the reference point, onScroll
     * moves to each new point, onFling starts the scroller animation, and a tap forwards to the
     * click listener.
     */
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            if (movementsHandler != null) {
                if (movementsHandler.isInitiated()) {
                    movementsHandler.moveFrom(e.getX(), e.getY());
                }
            }
            // A new touch stops any running fling and resets its budget, so the next fling gets
            // the full second again.
            flingHandler.removeCallbacks(flingRunnable);
            duration = 0;
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The click listener receives the rendering view, not the view passed to onTouch; the
            // tap also resumes the sensor that the touch paused.
            if (onClickListener != null) {
                onClickListener.onClick(view);
            }
            if (navigationSensor != null) {
                navigationSensor.resume();
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, final MotionEvent e2, float distanceX, float distanceY) {
            // During multi-touch only the reference point follows the finger, so the first real
            // scroll after a pinch starts from where the finger is now.
            if (dropEvent) {
                movementsHandler.moveFrom(e2.getX(), e2.getY());
                return true;
            }
            if (movementsHandler != null) {
                if (movementsHandler.isInitiated()) {
                    Log.d(TAG, String.format("onScroll:  X:%.2f Y: %.2f", e2.getX(), e2.getY()));
                    movementsHandler.moveTo(e2.getX(), e2.getY());
                    movementsHandler.moveFrom(e2.getX(), e2.getY());
                }
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        // Ignored during multi-touch; otherwise the fling starts from the first event's point, and
        // its bounds scale with video size and zoom. Example: a width of 1920 at zoom 1.5 allows x
        // between -2880 and 2880.
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (dropEvent) {
                return true;
            }
            if (e1 == null || e2 == null) {
                return false;
            }
            if (movementsHandler != null) {
                if (movementsHandler.isInitiated() && videoTextureRenderer != null) {
                    movementsHandler.moveFrom(e1.getX(), e1.getY());
                    double zoom = videoTextureRenderer.getCurrentZoom();

                    int vWidth = videoTextureRenderer.getVideoWidth();
                    int vHeight = videoTextureRenderer.getVideoHeight();
                    scroller.fling((int) e1.getX(), (int) e1.getY(), (int) velocityX, (int) velocityY, -(int) (vWidth * zoom), (int) (vWidth * zoom), -(int) (vHeight * zoom), (int) (vHeight * zoom));
                    // Sensor movement is paused for the animation, and the previous fling is
                    // cancelled so that only one runnable chain advances the scroller.
                    navigationSensor.pause();
                    flingHandler.removeCallbacks(flingRunnable);
                    flingHandler.post(flingRunnable);
                }
            }
            return true;
        }
    };
    /**
     * Created in the constructor with the constructing thread's Looper, so fling steps run on that
     * thread.
     */
    private Handler flingHandler;
    private TimeTracker timeTracker;
    private OverScroller scroller;

    /**
     * @param builder all required objects for processor
     */
    private SyvonexProcessor(final Builder builder) {
        context = builder.context;
        view = builder.view;
        useTouches = builder.useTouches;
        useAccelerometer = builder.useAccelerometer;
        texture = builder.texture;
        glSurfaceView = builder.glSurfaceView;
        if (glSurfaceView == null) {
            if (builder.surface == null) {
                if (texture != null) {
                    surface = new Surface(texture);
                } else {
                    surface = builder.surface;
                }
            } else {
                surface = builder.surface;
            }
        } else {
            surface = glSurfaceView.getHolder().getSurface();
        }
        currentMode = builder.mode;

        // The processor keeps its own map, so later Builder.info calls do not change the modes
        // known to this instance.
        infoMap = new HashMap<>();
        /**
         * Copying builder info map
         */
        for (PlayMode mode : builder.infoMap.keySet()) {
            infoMap.put(mode, new StreamInfo(builder.infoMap.get(mode)));
        }

        width = builder.width;
        height = builder.height;

        mainHandler = new Handler(Looper.getMainLooper());
        StreamInfo streamInfo = infoMap.get(currentMode);
        onPlayerReadyListener = builder.listener;
        // Forwards every player event to the application listener, if set, and drives the
        // TimeTracker: time is counted only while the player is READY and playing, and on ENDED
        // the watched time is reported and the tracker cleared.
        innerPlayerListener = new OnPlayerReadyListener() {
            @Override
            public void onError(Exception e) {
                Log.d(TAG, "onError:");
                if (onPlayerReadyListener != null) {
                    onPlayerReadyListener.onError(e);
                }
                timeTracker.stop();

            }

            @Override
            public void onPlayerCreated(SimpleExoPlayer player) {
                Log.d(TAG, "onPlayerCreated: ");
                if (onPlayerReadyListener != null) {
                    onPlayerReadyListener.onPlayerCreated(player);
                }
            }

            @Override
            public void onPlayerReady() {
                Log.d(TAG, "onPlayerReady:");
                if (onPlayerReadyListener != null) {
                    onPlayerReadyListener.onPlayerReady();
                }
            }

            @Override
            public void onPlayerReleased() {
                Log.d(TAG, "onPlayerReleased: ");
                if (onPlayerReadyListener != null) {
                    onPlayerReadyListener.onPlayerReleased();
                }
            }

            @Override
            public void onPlayerStateChanged(int state) {
                Log.d(TAG, "onPlayerStateChanged: state:" + state);
                if (onPlayerReadyListener != null) {
                    onPlayerReadyListener.onPlayerStateChanged(state);
                }
                if (state == com.google.android.exoplayer2.Player.STATE_READY && videoPlayer != null && videoPlayer.isPlaying()) {
                    timeTracker.start(currentMode);
                } else {
                    timeTracker.stop();
                    if (state == com.google.android.exoplayer2.Player.STATE_ENDED) {
                        String type = getVideoType();
                        trackTimeWatchedEvent(mixpanel, timeTracker.getTimeForType(HD), timeTracker.getTimeForType(PANORAMIC), type);
                        timeTracker.reset();
                    }
                }
            }
        };
        videoPlayer = new VideoPlayer(context, streamInfo, innerPlayerListener);
        /**
         * Listener for size changes
         */
        onVideoSizeChangedListener = new VideoPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio, MediaFormat mediaFormat) {
                videoWidth = width;
                videoHeight = height;
                if (videoTextureRenderer != null) {
                    videoTextureRenderer.setVideoSize(videoWidth, videoHeight, mediaFormat);
                }
            }
        };
        videoPlayer.setOnVideoSizeChangedListener(onVideoSizeChangedListener);
        navigationSensor = new NavigationSensor(context, onNavigationSensorListener);
        detector = new GestureDetectorCompat(context, gestureListener);
        // initMixpanel must run before the first track call so the super properties are attached
        // to the SDK-started event.
        mixpanel = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
        initMixpanel();
        sendSdkStartedEvent();
        // Creates the renderer for the initial mode and installs the touch handling for that mode;
        // playback starts only when start() is called.
        initMode(currentMode);
        flingHandler = new Handler();
        scroller = new OverScroller(context, new DecelerateInterpolator());
        timeTracker = new TimeTracker(1);
        timeTracker.setTimeChangedListener(new TimeTracker.TimeChangedListener() {
            @Override
            public void onTimeChanged(PlayMode mode, long seconds) {
            }
        });
    }

    public static String getVersion() {
        return "1.4.6";
    }

    public static int getVersionCode() {
        return 3;
    }

    /**
     * Will dissallow or allow ACCESS to the mode
     *
     * @param playMode - mode you are changing
     * @param status   - dissallow or allow
     */
    public void changeModeAvailability(PlayMode playMode, boolean status) {
        StreamInfo streamInfo = infoMap.get(playMode);
        if (streamInfo != null) {
            streamInfo.setIsAvailable(status);
        }
    }

    /**
     * Change play mode in player
     *
     * @param playMode PANORAMIC or HD
     * @return True if mode was changed
     */
    public boolean changePlayMode(PlayMode playMode) {
        return changePlayMode(playMode, false);
    }

    /**
     * Method displays a logo over the video.
     * Logos larger than {@link #MAX_BITMAP_SIZE} are scaled down first.
     *
     * @param logo   source. For deleting, use {@link #hideLogo(int)}
     * @param offset from left and top angle of the {@link #view}. Values should be between 0.0f and 1.0f
     * @param scale  of logo. {@link #width}*scale. Value should be between 0.0f and 1.0f
     * @return logo's id. Id used for deleting logo
     */
    public int displayLogo(Bitmap logo, PointF offset, PointF scale) {
        if (videoTextureRenderer != null) {
            final int logoWidth = logo.getWidth();
            final int logoHeight = logo.getHeight();
            if (logoWidth <= MAX_BITMAP_SIZE && logoHeight <= MAX_BITMAP_SIZE) {
                return videoTextureRenderer.displayLogo(logo, offset, scale);
            } else {
                int newWidth = 0;
                int newHeight = 0;
                if (logoWidth >= MAX_BITMAP_SIZE && logoWidth >= logoHeight) {
                    newWidth = MAX_BITMAP_SIZE;
                    newHeight = logoHeight * MAX_BITMAP_SIZE / logoWidth;
                } else if (logoHeight >= MAX_BITMAP_SIZE && logoWidth < logoHeight) {
                    newHeight = MAX_BITMAP_SIZE;
                    newWidth = logoWidth * MAX_BITMAP_SIZE / logoHeight;
                }
                Bitmap scaledLogo = Bitmap.createScaledBitmap(logo, newWidth, newHeight, false);
                return videoTextureRenderer.displayLogo(scaledLogo, offset, scale);
            }
        }
        return UNDEFINED_INDEX;
    }

    @Nullable
    public AudioRendererEventListener getAudioDebugListener() {
        if (videoPlayer == null) {
            return null;
        }
        return videoPlayer.getAudioDebugListener();
    }

    public int getCurrentOffset() {
        return videoPlayer.getCurrentOffset();
    }

    public long getDuration() {
        return videoPlayer.getDuration();
    }

    @Nullable
    public MetadataRenderer.Output getMetadataOutput() {
        if (videoPlayer == null) {
            return null;
        }
        return videoPlayer.getMetadataOutput();
    }

    /**
     * Method returns renderer's Off-screen output surface texture
     *
     * @return surface texture in most cases
     */
    @Nullable
    public SurfaceTexture getOutTexture() {
        if (videoTextureRenderer != null) {
            return videoTextureRenderer.getVideoTexture();
        }
        return null;
    }


    /**
     * Method allows to get the current PlayMode
     *
     * @return the mode being switched to if any, otherwise the current mode
     */
    public PlayMode getPlayMode() {
        if (modeToBeSwitchedTo == null) {
            return currentMode;
        }
        return modeToBeSwitchedTo;
    }

    /**
     * Method return record time in milliseconds.
     *
     * @return recording time in millis
     */
    public int getRecordedTime() {
        long recordedTimeUs;
        if (videoTextureRenderer != null) {
            recordedTimeUs = videoTextureRenderer.getRecordingDuration();
            return (int) TimeUnit.MICROSECONDS.toMillis(recordedTimeUs);
        }
        return 0;
    }

    public int getSelectedTrack() {
        return videoPlayer.getSelectedTrack();
    }

    public SurfaceTexture getTexture() {
        return texture;
    }

    /**
     * Is used in case if texture is destroyed or any scenario which requires texture update
     *
     * @param texture See {@link android.view.TextureView.SurfaceTextureListener#onSurfaceTextureAvailable(SurfaceTexture, int, int)}
     */
    public void setTexture(SurfaceTexture texture) {
        Log.d(TAG, "setTexture: texture" + texture);
        this.texture = texture;
        this.surface = new Surface(texture);

        if (videoTextureRenderer != null) {
            videoTextureRenderer.setTexture(texture);
        }
    }

    public List<Format> getTrackData() {
        if (videoPlayer == null) {
            return new ArrayList<>();
        }
        return videoPlayer.getTrackData();
    }

    @Nullable
    public VideoRendererEventListener getVideoDebugListener() {
        if (videoPlayer == null) {
            return null;
        }
        return videoPlayer.getVideoDebugListener();
    }

    /**
     * Method deletes bitmap from screen by id.
     *
     * @param id bitmap id, returned by set/displayLogo methods
     */
    public void hideLogo(int id) {
        if (videoTextureRenderer != null) {
            videoTextureRenderer.hideLogo(id);
        }
    }

    public boolean isModeAvailable(PlayMode playMode) {
        StreamInfo streamInfo = infoMap.get(playMode);
        return streamInfo != null && streamInfo.isAvailable();
    }

    public boolean isRecording() {
        return videoTextureRenderer != null && videoTextureRenderer.isRecording();
    }

    /**
     * Seeks back by whole seconds and clamps at the start. Example: an offset of 8000 ms minus 10
     * s gives -2000, so the seek goes to 0.
     */
    public void jumpBackwards(int seconds) {
        int currentPosition = getCurrentOffset();
        int positionToJumpMillis = (int) (currentPosition - TimeUnit.SECONDS.toMillis(seconds));
        if (positionToJumpMillis < 0) {
            positionToJumpMillis = 0;
        }
        videoPlayer.seekTo(positionToJumpMillis);
    }

    /**
     * Method seeks to the given position
     */
    public boolean jumpToTimestamp(long timestamp) {
        currentPosition = (int) timestamp;
        return videoPlayer != null && videoPlayer.seekTo(timestamp);
    }

    public void move(double x, double y) {
        if (movementsHandler != null) {
            if (movementsHandler.isInitiated()) {
                currentX += x;
                currentY += y;
                movementsHandler.move(x, y);
            }
        }
    }

    public void move(double[] arr, boolean resetState) {
        if (movementsHandler != null) {
            if (movementsHandler.isInitiated()) {
                movementsHandler.move(arr, resetState);
            }
        }
    }

    public void moveX(double x) {
        if (movementsHandler != null) {
            if (movementsHandler.isInitiated()) {
                currentX += x;
                Log.d(TAG, "MoveX by "+x+ "CurrentX = "+currentX+ "currentY"+ currentY);
                movementsHandler.moveX(x);
            }
        }
    }

    public void moveY(double y) {
        if (movementsHandler != null) {
            if (movementsHandler.isInitiated()) {
                movementsHandler.moveY(y);
                currentY += y;
                Log.d(TAG, "MoveY by "+y+ "CurrentX = "+currentX+ "currentY"+ currentY);
            }
        }
    }
    private volatile boolean isPlaying = true;

    /**
     * Records the mode at pause time and sets the pause flag first, so an initialization that
     * completes afterwards pauses right after it plays.
     */
    public void pause() {
        lastMode = currentMode;
        innerUpdatePlayerState(false);
        timeTracker.stop();
        videoPlayer.pause();
        if (videoTextureRenderer != null && videoTextureRenderer.isInitiated()) {
            videoTextureRenderer.pause();
        }
    }

    /**
     * If the mode changed since pause(), the renderer is restarted and the stored position is
     * sought. Because lastMode is null until pause() is first called, a resume() without a prior
     * pause takes that restart path as well.
     */
    public void resume() {
        innerUpdatePlayerState(true);
        if (videoTextureRenderer != null && videoTextureRenderer.isInitiated()) {
            videoTextureRenderer.resume();
        }
        if (lastMode != currentMode) {
            Log.d(TAG, "Resume..LastMode != currentMode.Start");
            start();
            videoPlayer.seekTo(currentPosition);
        } else {
            videoPlayer.resume();
        }
    }

    public void selectTrack(int track) {
        videoPlayer.setSelectedTrack(track);
    }

    public void setAdaptiveMediaSourceEventListener(AdaptiveMediaSourceEventListener listener) {
        if (videoPlayer != null) {
            videoPlayer.setAdaptiveMediaSourceEventListener(listener);
        }
    }

    public void setExtractorEventListener(ExtractorMediaSource.EventListener listener) {
        if (videoPlayer != null) {
            videoPlayer.setExtractorEventListener(listener);
        }
    }

    /**
     * Set listener for rendered view
     *
     * @param onClickListener callback to application
     */
    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Method sets resolution for video-player texture
     *
     * @param width  can not be 0
     * @param height can not be 0
     */
    public void setSurfaceSize(int width, int height) {
        // Updates the renderer's texture size and the stored size used by renderers created later;
        // the non-forced changePlayMode switches only if a different mode is pending.
        Log.d(TAG, "setSurfaceSize: width" + width + ". height" + height);
        if (videoTextureRenderer != null) {
            videoTextureRenderer.setTextureSize(width, height);
        }
        this.width = width;
        this.height = height;
        changePlayMode(getPlayMode());
    }

    /**
     * Sets autoStart before anything else, so that if a stop is still in progress, deInit calls
     * start() again once the old renderer is discarded; initMode has already created a renderer if
     * none existed.
     */
    public void start() {
        Log.d(TAG, "start()");
        autoStart = true;
        initMode(currentMode);
        if (videoTextureRenderer_isStopping) {
            Log.d(TAG, "start. stopping not yet finished");
            return;
        }
        videoTextureRenderer.start();
        videoTextureRenderer_isStarted = true;
    }

    /**
     * Reports recording results on the main thread. The sensor is paused at the start and resumed
     * after 200 ms if recording is active; audio is taken from a started MediaCodec audio renderer
     * if there is one, and the frame rate is 60 for PANORAMIC and 25 otherwise.
     */
    public void startRecording(File outFile, @Nullable final RecordingListener listener) {
        TextureSurfaceRenderer.RecordingListener videoTextureRendererRecordingListener = new TextureSurfaceRenderer.RecordingListener() {
            @Override
            public void onRecordingFailed(final Exception ex) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onRecordingFailed(ex);
                        }
                    }
                });
            }

            @Override
            public void onRecordingFinished() {
                final int recordingDuration = getRecordedTime();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onRecordingFinished(recordingDuration);
                        }
                    }
                });
            }
        };

        if (videoTextureRenderer != null) {
            if (navigationSensor != null && navigationSensor.isStarted()) {
                Log.d(TAG, "startRecording: pauseAccelerometer");
                navigationSensor.pause();
            }
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (navigationSensor != null) {
                        if (isRecording()) {
                            Log.d(TAG, "resume accelerometer");
                            navigationSensor.resume();
                        }
                    }
                }
            }, 200);

            StreamInfo info = infoMap.get(currentMode);
            MediaCodecRenderer mediaCodecRenderer = null;
            for (Renderer renderer : videoPlayer.getRenderers()) {
                // Picks an audio renderer in the started state that is a
                // MediaCodecRenderer; the last match wins.
                if (renderer.getTrackType() == C.TRACK_TYPE_AUDIO && renderer.getState() == Renderer.STATE_STARTED && renderer instanceof MediaCodecRenderer) {
                    mediaCodecRenderer = (MediaCodecRenderer) renderer;
                }
            }

            int frameRate = 25;
            if (currentMode == PANORAMIC) {
                frameRate = 60;
            }
            videoTextureRenderer.startRecording(mediaCodecRenderer, videoPlayer, outFile, videoTextureRendererRecordingListener, frameRate);
        }
    }

    /**
     * Opens the VR activity at the current playback offset with the current mode's stream URI; a
     * null context does nothing.
     */
    public void startVR(Context context) {
        Log.d(TAG, "startVR:");
        if (context != null) {
            Intent vrIntent = SyvonexVrActivity.createIntent(context, getCurrentOffset(), infoMap.get(currentMode).initialStreamInfo.uri);
            context.startActivity(vrIntent);
        }
    }

    /**
     * Tears down the renderer asynchronously (deInit follows through listener), and stops and
     * releases the player synchronously. The video type is read before release because
     * getVideoType queries the player.
     */
    public void stop() {
        Log.d(TAG, "stop()");
        String type = getVideoType();
        if (videoTextureRenderer != null) {
            // Only a renderer started by start() enters the stopping state that makes a concurrent
            // start() wait for deInit.
            if (videoTextureRenderer_isStarted) {
                videoTextureRenderer_isStarted = false;
                videoTextureRenderer_isStopping = true;
            }
            // Detach the frame listener before stopping the renderer
            videoTextureRenderer.setOnFrameAvailableListener(null);
            videoTextureRenderer.stop(listener);
        } else {
            videoTextureRenderer_isStopping = false;
        }
        if (videoPlayer != null) {
            // The surface is detached before stop and release so the player no longer renders into
            // the texture of the renderer being torn down.
            videoPlayer.setSurface(null);
            videoPlayer.stop();
            videoPlayer.release();
        }
        autoStart = false;
        if (navigationSensor != null) {
            navigationSensor.stop();
        }
        // The next renderer starts at 0x0 until the new player reports its size.
        videoWidth = 0;
        videoHeight = 0;
        // Reports the HD and panoramic watched time accumulated since the last reset, then clears
        // it.
        trackTimeWatchedEvent(mixpanel, timeTracker.getTimeForType(HD), timeTracker.getTimeForType(PANORAMIC), type);
        timeTracker.reset();
    }

    public void stopRecording() {
        if (videoTextureRenderer != null) {
            videoTextureRenderer.stopRecording();
        }
    }

    public boolean useAccelerometerToMove() {
        return useAccelerometer;
    }

    /**
     * Acts only on a real change: it records a Mixpanel motion event, then starts the sensor if it
     * is not running, or stops it.
     */
    public void useAccelerometerToMove(boolean enabled) {
        if (enabled != useAccelerometer) {
            JSONObject properties = new MixPanelHelper.Builder().withStreamType(currentMode).withVideoType(getVideoType()).withMotions(enabled).build();
            MixPanelHelper.track(mixpanel, MixPanelHelper.EVENT_MOTION_CHANGED, properties);
            useAccelerometer = enabled;
            if (useAccelerometer) {
                if (!navigationSensor.isStarted()) {
                    navigationSensor.start();
                }
            } else {
                navigationSensor.stop();
            }
        }
    }

    public boolean useTouchesToMove() {
        return useTouches;
    }

    /**
     * Re-running initMode reinstalls or removes the touch listener for the current mode without
     * recreating an existing renderer.
     */
    public void useTouchesToMove(boolean enabled) {
        useTouches = enabled;
        initMode(currentMode);
    }

    public void zoom(double factor) {
        if (movementsHandler != null) {
            if (movementsHandler.isInitiated()) {
                movementsHandler.zoom(factor);
            }
        }
    }

    /**
     * Switches only to an available mode that differs from the current one unless forced, and not
     * while another switch is initializing. It saves the play state and position, stops
     * everything, creates a renderer and player for the new stream, and prepares it; onPlayerReady
     * then restarts rendering and seeks.
     */
    private boolean changePlayMode(PlayMode playMode, boolean force) {
        if (!isModeAvailable(playMode)) {
            Log.w(TAG, "Mode" + playMode + " is not available");
            return false;
        }
        // Recorded before the same-mode and initializing checks, so a request rejected during
        // initialization is replayed by onPlayerReady.
        modeToBeSwitchedTo = playMode;
        // Case when same mode called
        if (currentMode == playMode && !force) {
            Log.d(TAG, "Same modes. Nothing to change.");
            return false;
        }

        if (isInitializing) {
            Log.w(TAG, "Player is Initializing at the moment.. Exiting. Mode To be switched:" + modeToBeSwitchedTo);
            return false;
        }

        //Trying to restore play or pause state of the player.
        if (videoPlayerRestoringState) { // In case when changing mode not at the initial time but when video player is both ready and runs
            innerUpdatePlayerState(isPlaying);
        } else {
            // Before the first restore the live player is asked directly, since isPlaying may not
            // reflect it yet.
            innerUpdatePlayerState(videoPlayer.isPlaying());
        }
        // The offset has to be read before stop() releases the player.
        currentPosition = videoPlayer.getCurrentOffset();
        stop();

        currentMode = playMode;
        isInitializing = true;
        initMode(currentMode);
        StreamInfo streamInfo = infoMap.get(playMode);
        videoPlayer = new VideoPlayer(context, streamInfo, new OnPlayerReadyListener() {
            @Override
            public void onError(Exception e) {
                innerPlayerListener.onError(e);
                isInitializing = false;
            }

            @Override
            public void onPlayerCreated(SimpleExoPlayer player) {
                innerPlayerListener.onPlayerCreated(player);
            }

            @Override
            public void onPlayerReady() {
                // Reapplies the saved play state so the initFinished callback pauses if the player
                // was paused before the switch, then starts the renderer and seeks to the saved
                // offset.
                innerUpdatePlayerState(isPlaying);
                start();
                videoPlayer.seekTo(currentPosition);
                isInitializing = false;
                videoPlayerRestoringState = true;
                if (currentMode != modeToBeSwitchedTo) {//User have tried to change while player was recreating
                    Log.d(TAG, "onPlayerReady. Current mode != modeToBeSwitched:" + modeToBeSwitchedTo);
                    changePlayMode(modeToBeSwitchedTo);
                }
                innerPlayerListener.onPlayerReady();
            }

            @Override
            public void onPlayerReleased() {
                innerPlayerListener.onPlayerReleased();
            }

            @Override
            public void onPlayerStateChanged(int state) {
                innerPlayerListener.onPlayerStateChanged(state);
            }
        });
        /**
         * Listener for size changes
         */
        videoPlayer.setOnVideoSizeChangedListener(onVideoSizeChangedListener);
        // initMode above created a new renderer because stop() leaves it to deInit to clear the
        // old one; its texture may still be null here, in which case the player gets no surface
        // until initFinished sets one.
        SurfaceTexture texture = videoTextureRenderer.getVideoTexture();
        videoPlayer.setSurface(texture == null ? null : new Surface(texture));
        videoPlayer.preparePlayer();
        return true;
    }

    /**
     * Returns "UNDEFINED" without a player, otherwise the Mixpanel live or VOD value.
     */
    @NonNull
    private String getVideoType() {
        if (videoPlayer == null) {
            return "UNDEFINED";
        }
        return videoPlayer.isLive() ? MixPanelHelper.VALUE_LIVE : MixPanelHelper.VALUE_VOD;
    }

    /**
     * HD and HIGHLIGHT take no touch navigation, so any listener installed for panoramic mode is
     * removed.
     */
    private void initHdMode() {
        if (view != null) {
            view.setOnTouchListener(null);
        }
    }

    /**
     * Formats the zone offset with pattern "Z", for example "+0200", and inserts a colon to give
     * "+02:00"; this and the SDK version code become super properties sent with every event.
     */
    private void initMixpanel() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
        SimpleDateFormat rfc822DateFormat = new SimpleDateFormat("Z", Locale.UK);
        String localTimezone = rfc822DateFormat.format(calendar.getTime());
        localTimezone = localTimezone.substring(0, 3) + ":" + localTimezone.substring(3, 5);

        JSONObject properties = new JSONObject();
        try {
            properties.put(ANDROID_SDK_VERSION, getVersionCode()).put(TIMEZONE, localTimezone);
        } catch (JSONException exception) {
            Log.e(TAG, exception.getMessage());
            exception.printStackTrace();
        }
        mixpanel.registerSuperProperties(properties);
    }

    /**
     * Creates a renderer only when none exists: a GLSurfaceView always gets GlSurfaceRenderer, HD
     * and HIGHLIGHT get an aspect-ratio renderer, and other modes get a viewport renderer. Each
     * one also serves as the movements handler. An existing renderer is kept and told to wait for
     * a frame.
     */
    private void initMode(PlayMode mode) {
        if (videoTextureRenderer == null) {
            // Movements stay blocked until the new renderer delivers its first frame.
            onFrameAvailable = false;
            if (glSurfaceView != null) {
                GlSurfaceRenderer renderer = new GlSurfaceRenderer(texture, width, height, onFrameAvailableListener, glSurfaceView);
                movementsHandler = renderer;
                videoTextureRenderer = renderer;
                renderer.setVideoSize(videoWidth, videoHeight);
            } else if (mode == HD || mode == PlayMode.HIGHLIGHT) {
                AspectRatioTextureRenderer renderer = new AspectRatioTextureRenderer(texture, width, height, onFrameAvailableListener);
                movementsHandler = renderer;
                videoTextureRenderer = renderer;
                renderer.setVideoSize(videoWidth, videoHeight);
            } else {
                ViewPortTextureRenderer renderer = new ViewPortTextureRenderer(texture, width, height, onFrameAvailableListener);
                movementsHandler = renderer;
                videoTextureRenderer = renderer;
                renderer.setVideoSize(videoWidth, videoHeight);
            }
            videoTextureRenderer.setOnInitialisationListener(onInitializationFinishedListener);
        } else {
            videoTextureRenderer.waitOnFrameAwailable();
        }
        // Modes other than HD, HIGHLIGHT and PANORAMIC leave the touch listener unchanged.
        switch (mode) {
            case HD:
                initHdMode();
                break;

            case HIGHLIGHT:
                initHdMode();
                break;

            case PANORAMIC:
                initPanoMode();
                break;
        }
    }

    /**
     * With touches enabled, a fresh ScaleGestureDetector is created before the listener is
     * installed, because touchListener uses it on the first event.
     */
    private void initPanoMode() {
        if (useTouches) {
            scaleGestureDetector = new ScaleGestureDetector(context, scaleGestureListener);
            view.setOnTouchListener(touchListener);
        } else {
            view.setOnTouchListener(null);
        }
        if (useAccelerometer) {
            if (navigationSensor == null) {
                navigationSensor = new NavigationSensor(context, onNavigationSensorListener);
            }
        }
    }

    /**
     * Keeps the desired play state and the delayed-pause flag as exact opposites.
     */
    private void innerUpdatePlayerState(boolean state) {
        isPlaying = state;
        videoTextureRenderer_DelyedPause = !state;
    }

    private void jumpToRealTime() {
    }

    private void roll(double value) {
        if (movementsHandler != null) {
            if (movementsHandler.isInitiated()) {
                movementsHandler.roll(value);
            }
        }
    }

    private void sendSdkStartedEvent() {
        if (!isMixPanelStartedEventSent) {
            JSONObject properties = new MixPanelHelper.Builder().build();
            MixPanelHelper.track(mixpanel, MixPanelHelper.EVENT_SDK_STARTED, properties);
            isMixPanelStartedEventSent = true;
        }
    }

    /**
     * Sends one event per mode with a positive duration, reusing the same builder, and flushes
     * only if at least one event was queued.
     */
    private void trackTimeWatchedEvent(MixpanelAPI mixPanelInstance, long timeHd, long timePano, String videoType) {
        Log.d(TAG, "trackTimeWatchedEvent: timeHd" + timeHd + ". timePano:" + timePano + ".VideoType:" + videoType);
        String timeWatchedEventName = "";
        MixPanelHelper.Builder builder = new MixPanelHelper.Builder().withVideoType(videoType);
        if (timeHd > 0) {
            timeWatchedEventName = MixPanelHelper.PLAYER_TIME_WATCHED_HD;
            JSONObject properties = builder.withDuration(timeHd).build();
            MixPanelHelper.track(mixPanelInstance, timeWatchedEventName, properties);
        }
        if (timePano > 0) {
            timeWatchedEventName = MixPanelHelper.PLAYER_TIME_WATCHED_PANO;
            JSONObject properties = builder.withDuration(timePano).build();
            MixPanelHelper.track(mixPanelInstance, timeWatchedEventName, properties);
        }
        if (timeWatchedEventName.length() > 0) {
            mixPanelInstance.flush();
        }
    }

    /**
     * Both callbacks are posted to the main thread; onRecordingFinished receives the duration in
     * milliseconds as read when the renderer finished.
     */
    public interface RecordingListener {

        void onRecordingFailed(Exception ex);

        void onRecordingFinished(int recordedTimeMillis);
    }

    /**
     * Touches and accelerometer default to enabled. A stream must be registered with info() for
     * the start mode, and a view and size are required unless a SyvonexPlayer supplies them.
     */
    public static final class Builder {
        private boolean useAccelerometer = true;
        private boolean useTouches = true;
        private Context context;
        private GLSurfaceView glSurfaceView;
        private Map<PlayMode, InitialStreamInfo> infoMap;
        private OnPlayerReadyListener listener;
        private PlayMode mode;
        private SyvonexPlayer player;
        private Surface surface;
        private SurfaceTexture texture;
        private View view;
        private int width, height;

        public Builder(Context applicationContext) {
            infoMap = new HashMap<>();
            context = applicationContext;
        }

        /**
         * Validates the stream info for the chosen mode, then the texture, then the view and size.
         * checkTexture has to run before checkRendererParameters because both may fill values from
         * the player.
         */
        public SyvonexProcessor build() {
            if (context == null) {
                throw new IllegalArgumentException("Context is not set or is null");
            }
            if (mode == null) {
                throw new IllegalArgumentException("Mode should be set before use");
            }
            checkVideoPlayerParameters(mode);
            checkTexture();
            checkRendererParameters();

            return new SyvonexProcessor(this);
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder info(PlayMode mode, Uri uri) throws IllegalArgumentException {
            return info(mode, uri, true);
        }

        /**
         * The first registered mode becomes the start mode unless mode() was set; re-registering a
         * mode replaces its entry.
         */
        public Builder info(PlayMode mode, Uri uri, boolean isAvailable) throws IllegalArgumentException {
            InitialStreamInfo info = new InitialStreamInfo(uri, mode, isAvailable);
            infoMap.put(mode, info);

            if (this.mode == null) {// For init mode, if it is null before
                this.mode = mode;
            }
            return this;
        }

        public Builder listener(OnPlayerReadyListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder mode(PlayMode mode) {
            this.mode = mode;
            return this;
        }

        public Builder player(SyvonexPlayer player) {
            this.player = player;
            return this;
        }

        public Builder surface(Surface surface) {
            this.surface = surface;
            return this;
        }

        public Builder surfaceView(GLSurfaceView surfaceView) {
            this.glSurfaceView = surfaceView;
            return this;
        }

        public Builder texture(SurfaceTexture texture) {
            this.texture = texture;
            return this;
        }

        public Builder useAccelerometer(boolean should) {
            useAccelerometer = should;
            return this;
        }

        public Builder useTouches(boolean should) {
            useTouches = should;
            return this;
        }

        public Builder view(View view) {
            this.view = view;
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        /**
         * The player stands in as the view when none is given. A non-positive width or height
         * falls back to the player's size; for example, width 0 with a player 1080 wide becomes
         * 1080, and a result still at or below 0 throws.
         */
        private void checkRendererParameters() {
            if (view == null) {
                if (player != null) {
                    view = player;
                } else {
                    throw new IllegalArgumentException("View is not set or is null");
                }
            }
            // Falls back to the player's size, if a player was given.
            if (width <= 0) {
                width = player == null ? width : player.getWidth();
                if (width <= 0) {
                    throw new IllegalArgumentException("Width cannot be less or equal to 0");
                }
            }
            if (height <= 0) {
                height = player == null ? height : player.getHeight();
                if (height <= 0) {
                    throw new IllegalArgumentException("Height cannot be less or equal to 0");
                }
            }
        }

        /**
         * Without a texture, one is taken from the player's TextureView when it is available. If
         * it is not available but a surface or GLSurfaceView was given, the texture stays null; if
         * neither was given, or there is no player at all, build fails.
         */
        private void checkTexture() {
            if (texture == null) {
                if (player == null) {
                    throw new IllegalArgumentException("TextureView is not set or is null");
                } else if (player.getTextureView().isAvailable()) {
                    texture = player.getSurfaceTexture();
                } else if (surface == null && glSurfaceView == null) {
                    throw new IllegalArgumentException("Neither surface nor SurfaceTexture is send to processor");
                }
            }
        }

        /**
         * The start mode must have registered stream info that is marked available, otherwise
         * build fails.
         */
        private void checkVideoPlayerParameters(PlayMode mode) {
            if (mode == null) {
                throw new IllegalArgumentException("Mode cannot be null");
            }
            InitialStreamInfo info = infoMap.get(mode);
            if (info == null) {
                throw new IllegalArgumentException("There is no info set for mode:" + mode.name());
            } else {
                if (!info.isAvailable()) {
                    throw new IllegalArgumentException("Mode:" + mode.name() + "mode is not available");
                }
            }
        }
    }
}
