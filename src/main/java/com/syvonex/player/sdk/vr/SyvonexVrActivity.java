/*
 * Plays a video as a texture on the inside of a sphere for Cardboard stereo viewing, with
 * gaze-operated playback, zoom and volume buttons arranged around the viewer. onCreate reads the
 * start position and URI, restores zoom and timing settings from Prefs and builds the VRPlayer;
 * create then builds the camera, shader, sphere mesh and all controls once libGDX starts. Each
 * frame, onNewFrame latches the newest video frame and applies any pending zoom, and onDrawEye
 * draws the scene for each eye while the left-eye pass casts a ray from the screen center to pick
 * the control under the gaze. Holding the gaze on a control runs a countdown ring that ends in
 * onClick, which the Cardboard trigger and screen taps also reach, while shaking the phone twice
 * toggles the controls. A zoom change crosses from onClick to the frame callbacks through the
 * volatile zooming flag, and every control is then rebuilt at the new scale.
 */
package com.syvonex.player.sdk.vr;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.CardBoardAndroidApplication;
import com.badlogic.gdx.backends.android.CardBoardApplicationListener;
import com.badlogic.gdx.backends.android.CardboardCamera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.CameraInputController;
import com.badlogic.gdx.graphics.g3d.utils.MeshBuilder;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.Ray;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.vrtoolkit.cardboard.Eye;
import com.google.vrtoolkit.cardboard.HeadTransform;
import com.google.vrtoolkit.cardboard.Viewport;
import com.syvonex.player.sdk.OnPlayerReadyListener;
import com.syvonex.player.sdk.R;
import com.syvonex.player.sdk.VRPlayer;
import com.syvonex.player.sdk.vr.utils.Prefs;
import com.syvonex.player.sdk.vr.utils.Utils;

import java.util.concurrent.TimeUnit;

public class SyvonexVrActivity extends CardBoardAndroidApplication implements CardBoardApplicationListener, ShakeDetector.OnShakeListener {

    /**
     * Intent extra keys; createIntent puts a long position in milliseconds under EXTRA_SEEK_TO and
     * a Parcelable Uri under EXTRA_URL.
     */
    public static final String EXTRA_URL = "_extra_url_";
    public static final String EXTRA_SEEK_TO = "_seek_to_";
    public static final String EXTRA_EVENT = "_event_";
    /**
     * Clip planes used both by the camera and by each eye's perspective matrix in render(Eye).
     */
    private static final float Z_FAR = 1000;
    private static final float Z_NEAR = 0.1f;
    public static final float SIZE = 0.05f;
    public static final int DEFAULT_ZOOM_LEVEL = 0;
    /**
     * Bounds for button scaling in createControls: zoomLevel runs from MIN_ZOOM to MAX_ZOOM, a
     * span of RANGE, and maps linearly onto a multiplier from MAX_MULTIPLIER down to
     * MIN_MULTIPLIER.
     */
    public static final float MAX_MULTIPLIER = 3f;
    public static final float MIN_MULTIPLIER = 1f;
    public static final float MAX_ZOOM = 2f;
    public static final float MIN_ZOOM = -2f;
    public static final float RANGE = 4f;
    /**
     * Shake threshold given to the ShakeDetector when Prefs holds no saved sensitivity.
     */
    public static final float DEFAULT_THRESSHOLD = 1.2f;
    /**
     * Keys of the controls SparseArray. They run from 0 to 17 with no gaps, and the loops over
     * controls rely on that: they use the loop counter up to size() as a key, and getItemSelected
     * returns that counter as the key of the control it hit.
     */
    public final static int INDEX_PLAY_PAUSE = 0;
    public final static int INDEX_FAST_FORWARD = 1;
    public final static int INDEX_FAST_BACKWARD = 2;
    public final static int INDEX_FORWARD_ADDITIONAL_10 = 3;
    public final static int INDEX_FORWARD_ADDITIONAL_30 = 4;
    public final static int INDEX_BACKWARD_ADDITIONAL_10 = 5;
    public final static int INDEX_BACKWARD_ADDITIONAL_30 = 6;
    public final static int INDEX_EXIT = 7;
    public final static int INDEX_ZOOM_1X = 8;
    public final static int INDEX_ZOOM_2X = 9;
    public final static int INDEX_ZOOM_3X = 10;
    public final static int INDEX_ZOOM_4X = 11;
    public final static int INDEX_ZOOM_5X = 12;
    public final static int INDEX_VOL_DISABLED = 13;
    public final static int INDEX_VOL_25 = 14;
    public final static int INDEX_VOL_50 = 15;
    public final static int INDEX_VOL_75 = 16;
    public final static int INDEX_VOL_100 = 17;
    /**
     * Button radii relative to the center button: each side first shows a button at 0.7 of the
     * base radius, then one at 0.75 of that, then one of the same size again.
     */
    public final static float SCALE_FIRST_BUTTON = 0.7f;
    public final static float SCALE_SECOND_BUTTON = 0.75f;
    public final static float SCALE_THIRD_BUTTON = 1.0f;
    /**
     * Gaps in world units added between neighbouring buttons along the two side chains in
     * createControls.
     */
    public final static float SPACE_BETWEEN_BUTTONS = 0.003f;
    public final static float SPACE_BETWEEN_BUTTONS_CLIPPED = 0.001f;
    public static final int TIME_MOVEMENTS_BUFFER = 10;

    /**
     * Scratch matrices and vector reused every frame so drawing allocates nothing; being static,
     * they are shared by every instance of this activity.
     */
    private static Matrix4 textTransform = new Matrix4();
    /**
     * Equals 1000.0; onClick multiplies its seek steps in seconds by it to get milliseconds.
     */
    public static final double MILLISECONDS_IN_SECOND = TimeUnit.SECONDS.toMillis(1L);
    private static Matrix4 tmpMat4 = new Matrix4();
    private static Vector3 tmpVec3 = new Vector3();

    public static final float ZOOM_STEP = 1f;
    public static final String TAG = SyvonexVrActivity.class.getSimpleName();
    /**
     * Distance from the sphere center at which controls sit: the center button lies at z = DEPTH,
     * and the exit button and logo lie at x = -DEPTH.
     */
    public static final float DEPTH = 0.95f;
    /**
     * Default gaze dwell time in milliseconds (2000) before the focused control is clicked.
     */
    public static final int DEFAULT_PROGRESS = (int) TimeUnit.SECONDS.toMillis(2);

    private CardboardCamera cam;

    private ModelBuilder modelBuilder;
    private Prefs prefs;

    private MeshPartBuilder meshPartBuilder;
    private ModelBatch modelBatch;
    private SpriteBatch offsetSpriteBatch;


    private Texture texture;
    private long duration;

    private VRPlayer player;

    /**
     * Control that last took focus, kept so focusItem can clear its highlight when the gaze moves
     * to another control or away from all of them.
     */
    Control previousFocusedControl = null;

    private Mesh mesh;

    /**
     * Raised by setZoom and consumed by zoom() in onNewFrame; volatile because setZoom can run
     * from the overlay view's click listener. Starting as true makes the first frame save the
     * restored zoom level and rebuild the controls.
     */
    private volatile boolean zooming = true;

    private Model model;

    private BitmapFont font;

    private ShaderProgram shaderProgram;

    /**
     * Gates drawing of the controls, the progress band, the gaze dot and the countdown ring;
     * onClick and onShake toggle it, and startCountdown does nothing while it is false.
     */
    private boolean isControlsVisible = false;

    private Vector3 screenCoords;

    /**
     * Zoom value from -2 to 2, restored from Prefs; zoom() moves the camera to z = zoomLevel *
     * 0.2, and createControls derives the button scale from it.
     */
    private float zoomLevel = DEFAULT_ZOOM_LEVEL;
    private boolean useCardboardFlow = true;
    private SparseArray<Control> controls = new SparseArray<>();
    private SurfaceTexture surfaceTexture;
    /**
     * Time of the last progress band refresh; shouldUpdateProgress compares it with currentTime.
     */
    private long lastUpdatedTime = 0;
    /**
     * Fixed world positions of the elapsed-time and duration labels on either side of the progress
     * band.
     */
    private Vector3 currentOffsetPosition = new Vector3(DEPTH, -0.355f, 0.02f);
    private Vector3 durationPosition = new Vector3(-DEPTH, -0.37f, 0.3f);
    /**
     * Blending attribute at full opacity, shared by every control material so transparent parts of
     * the button textures blend over the video.
     */
    private BlendingAttribute blendingAttribute = new BlendingAttribute(1);
    private Model progress;
    private ModelInstance trackerInstance;
    /**
     * Set after a seek so that the next frame rebuilds the band even while the player is paused.
     */
    private boolean forceProgressUpdate = false;
    /**
     * Key of the zoom button marked as selected; restored from Prefs and saved again by setZoom.
     */
    private int zoomLevelSelected = INDEX_ZOOM_3X;
    private SpriteBatch durationSpriteBatch;
    /**
     * Key of the control under the gaze, or -1 when the center ray hits nothing; focusItem
     * refreshes it on every left-eye frame.
     */
    private int itemSelected;
    private Uri playerURI;
    /**
     * Start position in milliseconds read from EXTRA_SEEK_TO and narrowed to int before it is
     * passed to the player.
     */
    private int currentPosition;
    private long currentTime;
    /**
     * Key of the control the countdown last clicked. startCountdown does not start again while the
     * gaze stays on it, so one dwell gives one click. The value -2 matches no key and differs from
     * the -1 miss value, and focusItem resets the field to it when the gaze leaves all controls.
     */
    private int itemClicked = -2;
    /**
     * Holds the 4x4 head view matrix that drawCircularProgress copies from currentTransform.
     */
    private float[] headView = new float[16];
    private Model modelTracker;
    private ColorAttribute sightTextureAttribute;
    private Model logo;
    private ModelInstance logoInstance;
    private ModelInstance appLogoInstance;
    private SensorManager sensorManager;
    private ShakeDetector shakeDetector;
    private Vector3 unproject;
    /**
     * Dwell time in milliseconds read from Prefs, DEFAULT_PROGRESS if none is saved.
     */
    private long progressCountdown;
    private SpriteBatch circularBatch;
    /**
     * Time the running countdown started; drawCircularProgress measures the dwell elapsed since
     * then.
     */
    private long timeProgress = System.currentTimeMillis();
    private boolean isCircularProgressVisible = false;
    private RadialSprite sprite;
    /**
     * Remaining sweep of the ring in degrees, falling from 360 at the start of the dwell toward 0.
     */
    private float progressCountdownValue;
    /**
     * The volume button that createControls marks selected, volume 100 at first.
     */
    private int selectedVolumeIndex = INDEX_VOL_100;
    private Vector3 screenCoordsCircle;
    private Vector3 screenCoordsRight;
    private Vector3 unprojectRight;

    /**
     * Records the stream duration once the player reports ready; until then updateProgress returns
     * without building a band.
     */
    private OnPlayerReadyListener onPlayerReadyListener = new OnPlayerReadyListener() {

        @Override
        public void onPlayerReady() {
            duration = player.getDuration();
            Log.d(TAG, "onPlayerReady: duration == " + duration);
        }

        @Override
        public void onPlayerCreated(SimpleExoPlayer player) {

        }

        @Override
        public void onPlayerStateChanged(int playbackState) {

        }

        @Override
        public void onPlayerReleased() {

        }

        @Override
        public void onError(Exception exception) {

        }
    };
    private Matrix4 matrix = new Matrix4();
    private Matrix4 transform = new Matrix4();
    private ModelInstance progressBackgroundInstance;
    private ModelInstance progressInstance;
    private Matrix4 invMatrix = new Matrix4();

    /**
     * Builds the launch intent; seekTo is a position in milliseconds that onCreate reads back into
     * currentPosition.
     */
    public static Intent createIntent(Context context, long seekTo, Uri url) {
        Intent intent = new Intent(context, SyvonexVrActivity.class);
        intent.putExtra(EXTRA_SEEK_TO, seekTo);
        intent.putExtra(EXTRA_URL, url);
        return intent;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        Intent intent = getIntent();
        // Without extras the position stays 0 and the URI stays null.
        if (intent != null && intent.getExtras() != null) {
            currentPosition = (int) intent.getExtras().getLong(EXTRA_SEEK_TO, 0);
            playerURI = intent.getExtras().getParcelable(EXTRA_URL);
        }

        // A missing URI falls back to a fixed default address, so the player is always created
        // with one.
        if (playerURI == null) {
            playerURI = Uri.parse("http://media.example/pano.mp4");
        }

        // Restores the zoom value and its button key saved by zoom() and setZoom, falling back to
        // no zoom and the 3X button.
        prefs = Prefs.from(this);
        zoomLevel = prefs.getZoomLevel(DEFAULT_ZOOM_LEVEL);
        zoomLevelSelected = prefs.getZoomLevelIndex(INDEX_ZOOM_3X);

        Log.d(TAG, "PlayerUri:" + playerURI);
        player = new VRPlayer(this, playerURI, currentPosition, onPlayerReadyListener);

        progressCountdown = prefs.getProgressTime(DEFAULT_PROGRESS);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // onShake receives each shake count; the threshold comes from the saved sensitivity.
        shakeDetector = new ShakeDetector();
        shakeDetector.setOnShakeListener(this);
        shakeDetector.setShakeThreshold(prefs.getSensitivity(DEFAULT_THRESSHOLD));


        // Starts the libGDX Cardboard application with this activity as its listener; create() and
        // the per-frame callbacks are then called on the rendering thread.
        initialize(this, new AndroidApplicationConfiguration());

        // A transparent full-screen view is added over the content so a tap anywhere runs
        // clickListener, which reaches onClick through onCardboardTrigger.
        View view = new View(getApplicationContext());
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((FrameLayout) findViewById(android.R.id.content)).addView(view);
        view.setBackgroundResource(android.R.color.transparent);
        view.setOnClickListener(clickListener);

    }


    @Override
    protected void onStop() {
        super.onStop();
        // Playback is stopped once the activity is no longer visible, whereas onPause only pauses
        // it.
        player.stop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        player.pause();
        // The shake listener is registered only between onResume and onPause, so the sensor is not
        // read in the background.
        shakeDetector.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        shakeDetector.start(sensorManager);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The frame listener is removed from the video SurfaceTexture before the player is stopped
        // and released, and player is set to null so updateProgress's null check skips it
        // afterwards.
        if(player != null) {
            if(player.getSurfaceTexture() != null) {
                player.getSurfaceTexture().setOnFrameAvailableListener(null);
            }
            player.stop();
            player.release();
            player = null;
        }
        if(logo != null) {
            logo.dispose();
        }
        // Releases the GL resources built in create() and createControls; the loop counter works
        // as a key because the keys run from 0 without gaps.
        modelBatch.dispose();
        mesh.dispose();
        for(int i=0;i<controls.size();i++){
            Control control = controls.get(i);
            control.dispose();
        }
    }

    /**
     * Runs once after initialize. The player's texture is bound to unit 0 first, and its
     * SurfaceTexture is kept so that onNewFrame can call updateTexImage on it every frame.
     */
    @Override
    public void create() {
        player.updateTexture().bind(0);
        surfaceTexture = player.getSurfaceTexture();
        cam = new CardboardCamera();
        // The camera starts at z 0.4 looking along +z; because zooming starts as true, the first
        // zoom() call moves it to zoomLevel * 0.2.
        cam.position.set(0f, 0f, 0.4f);
        cam.lookAt(0, 0, 1);
        cam.near = Z_NEAR;
        cam.far = Z_FAR;

        // The screen center at depth 0.7 is the gaze point; the ring point is offset from it by
        // +22 px in x and -28 px in y.
        screenCoords = new Vector3(Gdx.graphics.getWidth() / 2, Gdx.graphics.getHeight() / 2, 0.7f);
        screenCoordsCircle = new Vector3(Gdx.graphics.getWidth() / 2 + 22, Gdx.graphics.getHeight() / 2 - 28, 0.7f);

        // The sphere shader reads the u_texture and u_MVP uniforms, which render(Eye) sets before
        // drawing the mesh.
        shaderProgram = new ShaderProgram(Utils.read(getResources().openRawResource(R.raw.shader_v)), Utils.read(getResources().openRawResource(R.raw.shader_f)));
        modelBatch = new ModelBatch();
        modelBuilder = new ModelBuilder();
        // The controls are built here once, then rebuilt by zoom() on the first frame and after
        // every zoom change.
        createControls();

        MeshBuilder meshBuilder = new MeshBuilder();
        // Video surface: a sphere of diameter 2 with 100 by 100 divisions, using only position and
        // texture coordinates as attributes, limited by its angle arguments to U from 180 to 0 and
        // V from 70 to 110 degrees.
        meshBuilder.begin(Usage.Position | Usage.TextureCoordinates, GL20.GL_TRIANGLES);
        meshBuilder.sphere(2.0f, 2.0f, 2.0f, 100, 100, 180, 0, 70, 110);
        mesh = meshBuilder.end();

        int argb = getResources().getColor(R.color.color_accent);
        // Android colors are ARGB ints, while libGDX Color(int) reads RGBA8888, so the alpha byte
        // moves from the top to the bottom: the left shift by 8 lifts RGB and the unsigned right
        // shift by 24 brings alpha down. For 0xFF112233 this gives 0x112233FF.
        ColorAttribute accentDiffuse = ColorAttribute.createDiffuse(new Color(argb << 8 | argb >>> 24));
        // Background of the progress band: the same sphere over a full 180 degree U sweep but only
        // a 2 degree V strip from 110 to 112; updateProgress builds the gray band at radius 1.999
        // over the same strip.
        progress = modelBuilder.createSphere(2.0f, 2.0f, 2.0f, 100, 100, GL20.GL_TRIANGLES, new Material(accentDiffuse), Usage.Position | Usage.TextureCoordinates, 180, 0, 110, 112);
        progressBackgroundInstance = new ModelInstance(progress);

        // The font is loaded with flipped glyphs (third argument true); drawProgress pairs it with
        // a 180 degree turn about X when placing the labels.
        font = new BitmapFont(Gdx.files.internal("font.fnt"), Gdx.files.internal("font.png"), true);
        offsetSpriteBatch = new SpriteBatch();
        durationSpriteBatch = new SpriteBatch();

        circularBatch = new SpriteBatch();

        // input
        final CameraInputController inputController = new CameraInputController(cam);
        // Touch and drag input goes to a CameraInputController that drives the same camera.
        Gdx.input.setInputProcessor(inputController);

        sightTextureAttribute = new ColorAttribute(ColorAttribute.Diffuse, Color.GRAY);

        // Builds the radial sprite, which must exist before drawCircularProgress draws it.
        createProgressBar(0, 0);

        // The controls start hidden, so at this point startCountdown returns without starting a
        // countdown.
        startCountdown();

    }

    @Override
    public void dispose() {

    }

    @Override
    public void onCardboardTrigger() {
        // The Cardboard trigger, a screen tap and a finished gaze countdown all end in onClick.
        onClick();
    }

    @Override
    public void onDrawEye(Eye eye) {

        // currentTime is stamped on each eye pass and compared with lastUpdatedTime, so the band
        // is rebuilt at most once every 200 ms unless a seek forces a rebuild.
        currentTime = System.currentTimeMillis();
        if(shouldUpdateProgress()) {
            updateProgress();
        }

        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        // The video sphere is drawn first and its pass clears color and depth, so everything drawn
        // after it for this eye appears over it.
        render(eye);
        drawControls();
        drawProgress();
        // The gaze dot and the countdown ring appear only with the controls; drawControls and
        // drawProgress check the same flag themselves.
        if (isControlsVisible){
            drawEyeTracker(eye);
            drawCircularProgress();
        }

        if(appLogoInstance != null) {
            modelBatch.begin(cam);
            modelBatch.render(appLogoInstance);
            modelBatch.end();
        }

        if(logoInstance != null) {
            modelBatch.begin(cam);
            modelBatch.render(logoInstance);
            modelBatch.end();
        }

        // Hit testing and the dwell countdown run only in the left-eye pass, so focus and timing
        // advance once per frame rather than once per eye.
        if(eye.getType() == Eye.Type.LEFT) {
            focusItem(Gdx.graphics.getWidth() / 2, Gdx.graphics.getHeight() / 2);
        }

        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
    }

    @Override
    public void onFinishFrame(Viewport viewPort) {
    }

    @Override
    public void onNewFrame(HeadTransform headTransform) {
        // The head transform is kept for drawCircularProgress, and updateTexImage latches the
        // newest decoded video frame into the texture before either eye draws.
        currentTransform = headTransform;
        surfaceTexture.updateTexImage();
        // Any pending zoom is applied here, so the controls are rebuilt before either eye of this
        // frame draws them.
        zoom();
    }

    @Override
    public void onRendererShutdown() {

    }

    @Override
    public boolean onShake(int times) {
        Log.d(TAG, "shake :" + times);
        // A single shake is ignored; two or more toggle the controls and return true.
        if(times >= 2) {
            isControlsVisible = !isControlsVisible;
            return true;
        }
        return false;
    }

    @Override
    public void pause() {

    }

    @Override
    public void render() {
        // In this path the camera keeps its own matrices, because render(null) skips the per-eye
        // view and projection.
        if (!useCardboardFlow) {
            render(null);
            drawEyeTracker(null);
        }
    }


    @Override
    public void resize(int width, int height) {
    }

    @Override
    public void resume() {
    }

    /**
     * Overridden with an empty body, so a startActivity call on this activity starts nothing.
     */
    @Override
    public void startActivity(Intent intent) {

    }

    public void zoom() {
        // Does work only when setZoom or the initial state has raised the flag; it saves the level
        // and then moves the camera to z = zoomLevel * 0.2, which runs from -0.4 at 1X to 0.4 at
        // 5X.
        if (zooming) {

            prefs.putZoomLevel(zoomLevel);

            cam.position.set(0f, 0f, zoomLevel * 0.2f);
            // Rebuilding puts new Control objects into the same SparseArray keys, so the old ones
            // and the app logo are released first. Selection state restored afterwards comes from
            // zoomLevelSelected and selectedVolumeIndex.
            for (int i = 0; i < controls.size(); i++) {
                controls.get(i).model.dispose();
                controls.get(i).dispose();
            }
            appLogoInstance.model.dispose();
            // Rebuilding recomputes the button scale from the new zoomLevel: as the camera moves
            // toward the controls at DEPTH, the scale falls.
            createControls();

            zooming = false;
        }
    }

    /**
     * Builds one textured model for each control and registers it under its key, then builds the
     * app logo instance. Each control has its own ModelBuilder begin/end pair and its own Texture,
     * and the layout grows from the center outward, each position derived in pointA from the one
     * before.
     */
    private void createControls() {

        Vector3 pointA;

        Vector3 pointB;

        modelBuilder.begin();
        texture = new Texture(Gdx.files.internal("ic_pause.png"));
        TextureAttribute textureAttribute = new TextureAttribute(TextureAttribute.Diffuse, texture);
        MeshPartBuilder meshPartBuilder = modelBuilder.part("part1", GL20.GL_TRIANGLES, Usage.Position | Usage.TextureCoordinates | Usage.Normal, new Material(textureAttribute, blendingAttribute));
        // Buttons get smaller as the zoom level grows
        float scale;
        // Worked values: zoomLevel -2 gives 3 - (0/4)*2 = 3, zoomLevel 0 gives 3 - (2/4)*2 = 2 and
        // zoomLevel 2 gives 1, so buttons are three times larger at 1X than at 5X.
        scale = MAX_MULTIPLIER - ((Math.abs(MIN_ZOOM) + zoomLevel) / RANGE) * (MAX_MULTIPLIER - MIN_MULTIPLIER);
        Log.d(TAG, "ZoomMultiplier " + scale + "Zoom" + zoomLevel);
        // pointB keeps the center position as the origin for both side chains and as the reference
        // row for the zoom and volume columns.
        pointA = new Vector3(0F, 0, DEPTH);
        pointB = pointA.cpy();
        float size = 0.04f * scale;
        float baseSize = size;
        // Center play/pause disc of radius 0.04 * scale at (0, 0, DEPTH), with normal -z facing
        // the camera.
        meshPartBuilder.circle(size, 100, pointA, new Vector3(0, 0, -1));
        model = modelBuilder.end();
        Control control;
        control = new Control(model, INDEX_PLAY_PAUSE);
        control.setFocusedTextureName("ic_pause_focused.png");
        control.setDefaultTextureName("ic_pause.png");
        control.setSelectedTextureName("play_button.png");
        controls.put(INDEX_PLAY_PAUSE, control);

        modelBuilder.begin();
        texture = new Texture(Gdx.files.internal("fast_backward.png"));
        textureAttribute = new TextureAttribute(TextureAttribute.Diffuse, texture);
        meshPartBuilder = modelBuilder.part("part2", GL20.GL_TRIANGLES, Usage.Position | Usage.TextureCoordinates | Usage.Normal, new Material(textureAttribute, blendingAttribute));
        pointA = pointB.cpy();
        // Left chain: each disc steps further left by 1.7 to 2 radii plus a gap and moves slightly
        // toward the camera in z. At scale 2 the radii are 0.08 at the center, 0.056 here, then
        // 0.042 and 0.042.
        size *=  SCALE_FIRST_BUTTON;
        float firstSize = size;

        float spaceBetweenButtons = SPACE_BETWEEN_BUTTONS;
        // At scale 2 this center lands at x = -1.7 * 0.08 - 0.003 = -0.139 and z = 0.95 - 0.02 =
        // 0.93.
        pointA.set( pointB.x - 1.7f * baseSize - spaceBetweenButtons, pointB.y, DEPTH - 0.01f * scale);
        meshPartBuilder.circle(size, 100, pointA, new Vector3(0, 0, -1));
        model = modelBuilder.end();
        control = new Control(model, INDEX_FAST_FORWARD);
        control.setFocusedTextureName("fast_backward_focused.png");
        control.setDefaultTextureName("fast_backward.png");
        controls.put(INDEX_FAST_FORWARD, control);

        modelBuilder.begin();
        texture = new Texture(Gdx.files.internal("forward_additional_10.png"));
        textureAttribute = new TextureAttribute(TextureAttribute.Diffuse, texture);
        meshPartBuilder = modelBuilder.part("part1", GL20.GL_TRIANGLES, Usage.Position | Usage.TextureCoordinates | Usage.Normal, new Material(textureAttribute, blendingAttribute));
        pointA = pointA.cpy();
        float clipSpace = SPACE_BETWEEN_BUTTONS_CLIPPED;
        // The offset uses the previous button's radius, taken before size shrinks on the next
        // line.
        pointA.set(pointA.x - 1.75f * size - clipSpace, pointB.y, DEPTH - 0.03f * scale);
        size *= SCALE_SECOND_BUTTON;
        float secondSize = size;
        meshPartBuilder.circle(size, 100, pointA, new Vector3(0, 0, -1));
        model = modelBuilder.end();
        control = new Control(model, INDEX_FORWARD_ADDITIONAL_10);
        control.setFocusedTextureName("forward_additional_10_focused.png");
        control.setDefaultTextureName("forward_additional_10.png");
        controls.put(INDEX_FORWARD_ADDITIONAL_10, control);

        modelBuilder.begin();
        texture = new Texture(Gdx.files.internal("forward_additional_30.png"));
        textureAttribute = new TextureAttribute(TextureAttribute.Diffuse, texture);
        meshPartBuilder = modelBuilder.part("part1", GL20.GL_TRIANGLES, Usage.Position | Usage.TextureCoordinates | Usage.Normal, new Material(textureAttribute, blendingAttribute));
        pointA = pointA.cpy();
        size *= SCALE_THIRD_BUTTON;
        float thirdSize = size;
        // The depth is reduced by the center radius, so this outer button sits closer to the
        // camera than the inner ones.
        pointA.set( pointA.x - 2 * size - clipSpace, pointB.y, DEPTH - baseSize);
        meshPartBuilder.circle(size, 100, pointA, new Vector3(0, 0, -1));
        model = modelBuilder.end();
        control = new Control(model, INDEX_FORWARD_ADDITIONAL_30);
        control.setFocusedTextureName("forward_additional_30_focused.png");
        control.setDefaultTextureName("forward_additional_30.png");
        controls.put(INDEX_FORWARD_ADDITIONAL_30, control);

        // The zoom column leans with normal (0.5, 0, 1) and uses 0.75 of the outer button radius;
        // spaceBetweenButtons is reused as the column's small x step.
        Vector3 zoomNormal = new Vector3(0.5f, 0, 1);
        float zoomDepth = DEPTH - 0.07f * scale;
        spaceBetweenButtons = 0.0033f;

        modelBuilder.begin();
        texture = new Texture(Gdx.files.internal("zoom_3x.png"));
        textureAttribute = new TextureAttribute(TextureAttribute.Diffuse, texture);
        meshPartBuilder = modelBuilder.part("part1", GL20.GL_TRIANGLES, Usage.Position | Usage.TextureCoordinates | Usage.Normal, new Material(textureAttribute, blendingAttribute));
        pointA = pointA.cpy();
        // 3X sits level with the center button; 2X and 1X stack downward and 4X and 5X upward,
        // each 2 * size plus a gap from its neighbour, with x shifts of 0.0033 and 0.006 that bend
        // the column.
        pointA.set( pointA.x - 1.75f * size - clipSpace, pointB.y, zoomDepth);
        size *= SCALE_SECOND_BUTTON;
        meshPartBuilder.circle(size, 100, pointA, zoomNormal);
        model = modelBuilder.end();
        control = new Control(model, INDEX_ZOOM_3X);
        // Runs after the control exists because it edits the control's transform, turning it about
        // pointA, the disc center.
        normalize(pointA, control);
        control.setFocusedTextureName("zoom_3x_focused.png");
        control.setDefaultTextureName("zoom_3x.png");
        control.setSelectedTextureName("zoom_3x_sel.png");
        controls.put(INDEX_ZOOM_3X, control);



        modelBuilder.begin();
        texture = new Texture(Gdx.files.internal("zoom_2x.png"));
        textureAttribute = new TextureAttribute(TextureAttribute.Diffuse, texture);
        meshPartBuilder = modelBuilder.part("part1", GL20.GL_TRIANGLES, Usage.Position | Usage.TextureCoordinates | Usage.Normal, new Material(textureAttribute, blendingAttribute));
        pointA = pointA.cpy();
        pointA.set(pointA.x + spaceBetweenButtons, pointB.y - size * 2 - SPACE_BETWEEN_BUTTONS, zoomDepth);
        meshPartBuilder.circle(size, 100, pointA, zoomNormal);
        model = modelBuilder.end();
        control = new Control(model, INDEX_ZOOM_2X);
        normalize(pointA, control);
        control.setFocusedTextureName("zoom_2x_focused.png");
        control.setDefaultTextureName("zoom_2x.png");
        control.setSelectedTextureName("zoom_2x_sel.png");
        controls.put(INDEX_ZOOM_2X, control);

        modelBuilder.begin();
        texture = new Texture(Gdx.files.internal("zoom_1x.png"));
        textureAttribute = new TextureAttribute(TextureAttribute.Diffuse, texture);
        meshPartBuilder = modelBuilder.part("part1", GL20.GL_TRIANGLES, Usage.Position | Usage.TextureCoordinates | Usage.Normal, new Material(textureAttribute, blendingAttribute));
        pointA = pointA.cpy();
        pointA.set(pointA.x + 0.006f, pointA.y - size * 2 - SPACE_BETWEEN_BUTTONS, zoomDepth);
        meshPartBuilder.circle(size, 100, pointA, zoomNormal);
        model = modelBuilder.end();
        control = new Control(model, INDEX_ZOOM_1X);
        normalize(pointA, control);
        control.setFocusedTextureName("zoom_1x_focused.png");
        control.setDefaultTextureName("zoom_1x.png");
        control.setSelectedTextureName("zoom_1x_sel.png");
        controls.put(INDEX_ZOOM_1X, control);


        modelBuilder.begin();
        texture = new Texture(Gdx.files.internal("zoom_4x.png"));
        textureAttribute = new TextureAttribute(TextureAttribute.Diffuse, texture);
        meshPartBuilder = modelBuilder.part("part1", GL20.GL_TRIANGLES, Usage.Position | Usage.TextureCoordinates | Usage.Normal, new Material(textureAttribute, blendingAttribute));
        pointA = pointA.cpy();
        // 4X starts again from the center row, pointB.y, so it mirrors 2X above 3X, and 5X then
        // stacks on 4X.
        pointA.set(pointA.x - 0.006f, pointB.y + size * 2 + SPACE_BETWEEN_BUTTONS, zoomDepth);
        meshPartBuilder.circle(size, 100, pointA, zoomNormal);
        model = modelBuilder.end();
        control = new Control(model, INDEX_ZOOM_4X);
        normalize(pointA, control);
        control.setFocusedTextureName("zoom_4x_focused.png");
        control.setDefaultTextureName("zoom_4x.png");
        control.setSelectedTextureName("zoom_4x_sel.png");
        controls.put(INDEX_ZOOM_4X, control);

        modelBuilder.begin();
        texture = new Texture(Gdx.files.internal("zoom_5x.png"));
        textureAttribute = new TextureAttribute(TextureAttribute.Diffuse, texture);
        meshPartBuilder = modelBuilder.part("part1", GL20.GL_TRIANGLES, Usage.Position | Usage.TextureCoordinates | Usage.Normal, new Material(textureAttribute, blendingAttribute));
        pointA = pointA.cpy();
        pointA.set(pointA.x + 0.006f, pointA.y + size * 2 + SPACE_BETWEEN_BUTTONS, zoomDepth);
        meshPartBuilder.circle(size, 100, pointA, zoomNormal);
        model = modelBuilder.end();
        control = new Control(model, INDEX_ZOOM_5X);
        normalize(pointA, control);
        control.setFocusedTextureName("zoom_5x_focused.png");
        control.setDefaultTextureName("zoom_5x.png");
        control.setSelectedTextureName("zoom_5x_sel.png");
        controls.put(INDEX_ZOOM_5X, control);


        // Marks the zoom button held in zoomLevelSelected, which needs all five zoom controls to
        // be registered first.
        controls.get(zoomLevelSelected).setSelected(true);
        modelBuilder.begin();
        texture = new Texture(Gdx.files.internal("fast_forward.png"));
        textureAttribute = new TextureAttribute(TextureAttribute.Diffuse, texture);
        meshPartBuilder = modelBuilder.part("part1", GL20.GL_TRIANGLES, Usage.Position | Usage.TextureCoordinates | Usage.Normal, new Material(textureAttribute, blendingAttribute));
        // The right chain mirrors the left one: the same offsets with x negated, reusing
        // firstSize, secondSize and thirdSize so the radii on both sides match.
        pointA = pointB.cpy();
        pointA.set(  pointB.x + 1.7f * baseSize + SPACE_BETWEEN_BUTTONS, pointB.y, DEPTH - 0.01f * scale);
        meshPartBuilder.circle(firstSize, 100, pointA, new Vector3(0, 0, -1));
        model = modelBuilder.end();
        control = new Control(model, INDEX_FAST_BACKWARD);
        control.setFocusedTextureName("fast_forward_focused.png");
        control.setDefaultTextureName("fast_forward.png");
        controls.put(INDEX_FAST_BACKWARD, control);

        modelBuilder.begin();
        texture = new Texture(Gdx.files.internal("backward_additional_10.png"));
        textureAttribute = new TextureAttribute(TextureAttribute.Diffuse, texture);
        meshPartBuilder = modelBuilder.part("part1", GL20.GL_TRIANGLES, Usage.Position | Usage.TextureCoordinates | Usage.Normal, new Material(textureAttribute, blendingAttribute));
        pointA = pointA.cpy();
        pointA.set(pointA.x + 1.75f * firstSize + SPACE_BETWEEN_BUTTONS_CLIPPED, pointB.y, DEPTH - 0.03f * scale);
        meshPartBuilder.circle(secondSize, 100, pointA, new Vector3(0, 0, -1));
        model = modelBuilder.end();
        control = new Control(model, INDEX_BACKWARD_ADDITIONAL_10);
        control.setFocusedTextureName("backward_additional_10_focused.png");
        control.setDefaultTextureName("backward_additional_10.png");
        controls.put(INDEX_BACKWARD_ADDITIONAL_10, control);

        modelBuilder.begin();
        texture = new Texture(Gdx.files.internal("forward_additional_30.png"));
        textureAttribute = new TextureAttribute(TextureAttribute.Diffuse, texture);
        meshPartBuilder = modelBuilder.part("part1", GL20.GL_TRIANGLES, Usage.Position | Usage.TextureCoordinates | Usage.Normal, new Material(textureAttribute, blendingAttribute));
        pointA = pointA.cpy();
        pointA.set(pointA.x + 2 * secondSize + SPACE_BETWEEN_BUTTONS_CLIPPED, pointB.y, DEPTH - baseSize);
        meshPartBuilder.circle(thirdSize, 100, pointA, new Vector3(0, 0, -1));

        model = modelBuilder.end();
        control = new Control(model, INDEX_BACKWARD_ADDITIONAL_30);
        control.setFocusedTextureName("backward_additional_30_focused.png");
        control.setDefaultTextureName("backward_additional_30.png");
        controls.put(INDEX_BACKWARD_ADDITIONAL_30, control);

        // The volume column leans the other way, normal (-0.5, 0, 1), at the same depth and radius
        // as the zoom column; 50 is level with the center, 25 and off stack downward, and 75 and
        // 100 upward.
        Vector3 volumeNormal = new Vector3(-0.5f, 0, 1);

        pointA = pointA.cpy();
        pointA.set(pointA.x + 1.75f * thirdSize + SPACE_BETWEEN_BUTTONS_CLIPPED, pointB.y, zoomDepth);
        modelBuilder.begin();
        texture = new Texture(Gdx.files.internal("vol2.png"));
        textureAttribute = new TextureAttribute(TextureAttribute.Diffuse, texture);
        meshPartBuilder = modelBuilder.part("part1", GL20.GL_TRIANGLES, Usage.Position | Usage.TextureCoordinates | Usage.Normal, new Material(textureAttribute, blendingAttribute));
        meshPartBuilder.circle(size, 100, pointA, volumeNormal);
        model = modelBuilder.end();
        control = new Control(model, INDEX_VOL_50);
        normalize(pointA, control);
        control.setFocusedTextureName("vol_2_focused.png");
        control.setDefaultTextureName("vol2.png");
        control.setSelectedTextureName("vol_2_sel.png");
        controls.put(INDEX_VOL_50, control);

        modelBuilder.begin();
        texture = new Texture(Gdx.files.internal("vol1.png"));
        textureAttribute = new TextureAttribute(TextureAttribute.Diffuse, texture);
        meshPartBuilder = modelBuilder.part("part1", GL20.GL_TRIANGLES, Usage.Position | Usage.TextureCoordinates | Usage.Normal, new Material(textureAttribute, blendingAttribute));
        pointA = pointA.cpy();
        pointA.set(pointA.x - spaceBetweenButtons, pointB.y - size * 2 - SPACE_BETWEEN_BUTTONS, zoomDepth);
        meshPartBuilder.circle(size, 100, pointA, volumeNormal);
        model = modelBuilder.end();
        control = new Control(model, INDEX_VOL_25);
        normalize(pointA, control);
        control.setFocusedTextureName("vol_1_focused.png");
        control.setDefaultTextureName("vol1.png");
        control.setSelectedTextureName("vol_1_sel.png");
        controls.put(INDEX_VOL_25, control);

        modelBuilder.begin();
        texture = new Texture(Gdx.files.internal("vol_disabled.png"));
        textureAttribute = new TextureAttribute(TextureAttribute.Diffuse, texture);
        meshPartBuilder = modelBuilder.part("part1", GL20.GL_TRIANGLES, Usage.Position | Usage.TextureCoordinates | Usage.Normal, new Material(textureAttribute, blendingAttribute));
        pointA = pointA.cpy();
        pointA.set(pointA.x - 0.006f, pointA.y - size * 2 - SPACE_BETWEEN_BUTTONS, zoomDepth);
        meshPartBuilder.circle(size, 100, pointA, volumeNormal);
        model = modelBuilder.end();
        control = new Control(model, INDEX_VOL_DISABLED);
        normalize(pointA, control);
        control.setFocusedTextureName("vol_x_focused.png");
        control.setDefaultTextureName("vol_disabled.png");
        control.setSelectedTextureName("vol_x_sel.png");
        controls.put(INDEX_VOL_DISABLED, control);

        modelBuilder.begin();
        texture = new Texture(Gdx.files.internal("vol3.png"));
        textureAttribute = new TextureAttribute(TextureAttribute.Diffuse, texture);
        meshPartBuilder = modelBuilder.part("part1", GL20.GL_TRIANGLES, Usage.Position | Usage.TextureCoordinates | Usage.Normal, new Material(textureAttribute, blendingAttribute));
        pointA = pointA.cpy();
        pointA.set(pointA.x + 0.006f, pointB.y + size * 2 + SPACE_BETWEEN_BUTTONS, zoomDepth);
        meshPartBuilder.circle(size, 100, pointA, volumeNormal);
        model = modelBuilder.end();
        control = new Control(model, INDEX_VOL_75);
        normalize(pointA, control);
        control.setFocusedTextureName("vol_3_focused.png");
        control.setDefaultTextureName("vol3.png");
        control.setSelectedTextureName("vol_3_sel.png");
        controls.put(INDEX_VOL_75, control);

        modelBuilder.begin();
        texture = new Texture(Gdx.files.internal("vol4.png"));
        textureAttribute = new TextureAttribute(TextureAttribute.Diffuse, texture);
        meshPartBuilder = modelBuilder.part("part1", GL20.GL_TRIANGLES, Usage.Position | Usage.TextureCoordinates | Usage.Normal, new Material(textureAttribute, blendingAttribute));
        pointA = pointA.cpy();
        pointA.set(pointA.x - 0.006f, pointA.y + size * 2 + SPACE_BETWEEN_BUTTONS, zoomDepth);
        meshPartBuilder.circle(size, 100, pointA, volumeNormal);
        model = modelBuilder.end();
        control = new Control(model, INDEX_VOL_100);
        normalize(pointA, control);
        control.setFocusedTextureName("vol_4_focused.png");
        control.setDefaultTextureName("vol4.png");
        control.setSelectedTextureName("vol_4_sel.png");
        controls.put(INDEX_VOL_100, control);
        // The selection mark is rebuilt on the volume in use, volume 100 at first.
        controls.get(selectedVolumeIndex).setSelected(true);



        modelBuilder.begin();
        texture = new Texture(Gdx.files.internal("x.png"));
        textureAttribute = new TextureAttribute(TextureAttribute.Diffuse, texture);
        meshPartBuilder = modelBuilder.part("part1", GL20.GL_TRIANGLES, Usage.Position | Usage.TextureCoordinates, new Material(textureAttribute, blendingAttribute));
        // Exit button: a flat quad in the plane x = -DEPTH, centered at y 0.2 and z 0.1, spanning
        // 0.1 in y and 0.1 in z, with two corners moved 0.005 in x; unlike the discs it has no
        // normals.
        pointA.set(-DEPTH, 0.2f, 0.1f);
        pointB = pointA.cpy();
        Vector3 pointC = pointA.cpy();
        Vector3 pointD = pointA.cpy();
        float yOffset = -0.05f;
        float zOffset = -0.05f;
        pointA.set(pointA.x, pointA.y + yOffset, pointA.z + zOffset);
        pointB.set(pointB.x + 0.005f, pointB.y + yOffset, pointB.z - zOffset);
        pointC.set(pointC.x + 0.005f, pointC.y - yOffset, pointC.z - zOffset);
        pointD.set(pointD.x, pointD.y - yOffset, pointD.z + zOffset);
        // rect receives the corners in reverse order, v4 to v1, which sets the quad's winding, and
        // the UVs map the whole texture onto it.
        MeshPartBuilder.VertexInfo v1 = new MeshPartBuilder.VertexInfo().setPos(pointA).setUV(1,0);
        MeshPartBuilder.VertexInfo v2 = new MeshPartBuilder.VertexInfo().setPos(pointB).setUV(0,0);
        MeshPartBuilder.VertexInfo v3 = new MeshPartBuilder.VertexInfo().setPos(pointC).setUV(0,1);
        MeshPartBuilder.VertexInfo v4 = new MeshPartBuilder.VertexInfo().setPos(pointD).setUV(1,1);
        meshPartBuilder.rect(v4, v3, v2, v1);

        model = modelBuilder.end();
        control = new Control(model, INDEX_EXIT);
        control.setFocusedTextureName("x_focused.png");
        control.setDefaultTextureName("x.png");
        controls.put(INDEX_EXIT, control);

        modelBuilder.begin();
        texture = new Texture(Gdx.files.internal("login_logo.png"));
        textureAttribute = new TextureAttribute(TextureAttribute.Diffuse, texture);
        meshPartBuilder = modelBuilder.part("part1", GL20.GL_TRIANGLES, Usage.Position | Usage.TextureCoordinates, new Material(textureAttribute, blendingAttribute));
        // App logo: the same quad construction at y 0.5 with zOffset -0.15, so it spans 0.1 in y
        // and 0.3 in z. It is not a Control, so it never takes focus or clicks, and onDrawEye
        // draws it separately.
        pointA.set(-DEPTH, 0.5f, 0.1f);
        pointB = pointA.cpy();
        pointC = pointA.cpy();
        pointD = pointA.cpy();
        yOffset = -0.05f;
        zOffset = -0.15f;
        pointA.set(pointA.x, pointA.y + yOffset, pointA.z + zOffset);
        pointB.set(pointB.x + 0.005f, pointB.y + yOffset, pointB.z - zOffset);
        pointC.set(pointC.x + 0.005f, pointC.y - yOffset, pointC.z - zOffset);
        pointD.set(pointD.x, pointD.y - yOffset, pointD.z + zOffset);
        v1 = new MeshPartBuilder.VertexInfo().setPos(pointA).setUV(1,0);
        v2 = new MeshPartBuilder.VertexInfo().setPos(pointB).setUV(0,0);
        v3 = new MeshPartBuilder.VertexInfo().setPos(pointC).setUV(0,1);
        v4 = new MeshPartBuilder.VertexInfo().setPos(pointD).setUV(1,1);
        meshPartBuilder.rect(v4, v3, v2, v1);

        model = modelBuilder.end();
        appLogoInstance = new ModelInstance(model);

    }

    /**
     * Builds the radial sprite that drawCircularProgress winds down as the dwell countdown runs.
     */
    private void createProgressBar(int offsetX, int offsetY) {
        Texture texture = new Texture(Gdx.files.internal("circular.png"));
        TextureRegion textureRegion = new TextureRegion(texture);

        sprite = new RadialSprite(textureRegion);
        sprite.setColor(Color.WHITE);
    }

    private void drawCircularProgress() {

        // cam.unproject writes its result into the vector it is given and returns it, so the
        // screen point is created fresh every frame before being unprojected.
        screenCoordsCircle = new Vector3(Gdx.graphics.getWidth() / 2 + 22, Gdx.graphics.getHeight() / 2 - 28, 0.7f);
        Vector3 unproject = cam.unproject(screenCoordsCircle);

        if(isCircularProgressVisible) {
            // The ring's projection is the camera's combined matrix, then the move to the
            // unprojected point with a 0.00015 scale and a 180 degree turn about X, then the
            // current head view.
            currentTransform.getHeadView(headView, 0);
            matrix.set(headView);
            transform.setToTranslation(unproject).scale(0.00015f, 0.00015f, 0.00015f).rotate(Vector3.X, 180);
            circularBatch.setProjectionMatrix(tmpMat4.set(cam.combined).mul(transform).mul(matrix));

            // Once the dwell exceeds progressCountdown, the focused control is clicked, the ring
            // is hidden and the key is stored in itemClicked, so startCountdown does not start
            // again while the gaze stays on that control.
            long diff = System.currentTimeMillis() - timeProgress;
            if(diff > progressCountdown) {
                onClick();
                resetCountdown();
                itemClicked = itemSelected;
                return;
            }

            // Worked example: with a 2000 ms dwell and 500 ms elapsed, 360 - 0.25 * 360 = 270
            // degrees remain; the range check keeps the angle between 0 and 360.
            progressCountdownValue = 360 - (diff / (float) progressCountdown) * 360;
            if (progressCountdownValue >= 0 && progressCountdownValue <= 360) sprite.setAngle(progressCountdownValue);
            circularBatch.begin();
            sprite.draw(circularBatch, 0, 0, 1.0f, 1.0f);
            circularBatch.end();
        }

    }

    private void drawControls() {
        if (isControlsVisible) {
            modelBatch.begin(cam);
            for (int i = 0; i < controls.size(); i++) {
                Control control = controls.get(i);
                control.render(modelBatch);
            }
            modelBatch.end();
        }
    }

    private void drawEyeTracker(Eye eye) {

        // The gaze dot marks the world point under the screen center at depth 0.7, a point on the
        // same ray that getItemSelected casts for the left eye.
        screenCoords = new Vector3(Gdx.graphics.getWidth() / 2, Gdx.graphics.getHeight() / 2, 0.7f);
        unproject = cam.unproject(screenCoords);

        // The dot's sphere model is built on the first draw; after that the dot is only moved, by
        // resetting its transform to the new translation.
        if(trackerInstance == null) {
            modelBuilder.begin();
            meshPartBuilder = modelBuilder.part("part2", GL20.GL_TRIANGLES, Usage.Position | Usage.TextureCoordinates | Usage.Normal, new Material(sightTextureAttribute));
            Log.d(TAG, "Camera view:" + cam.combined);
            meshPartBuilder.sphere(0.003f, 0.003f, 0.003f, 100, 100);
            modelTracker = modelBuilder.end();
            trackerInstance = new ModelInstance(modelTracker);
            trackerInstance.transform.translate(unproject);
        } else {
            trackerInstance.transform.setToTranslation(unproject);
        }


        modelBatch.begin(cam);
        modelBatch.render(trackerInstance);
        modelBatch.end();
    }

    /**
     * progressInstance stays null until updateProgress has built the first band, so neither the
     * band nor the time labels appear before then.
     */
    private void drawProgress() {
        if(!isControlsVisible) {
            return;
        }
        modelBatch.begin(cam);
        if(progressInstance != null) {

            modelBatch.render(progressInstance);
            modelBatch.render(progressBackgroundInstance);
        }
        modelBatch.end();

        if (progressInstance != null) {
            tmpVec3.set(cam.position).sub(currentOffsetPosition);
            // Each label is moved to its fixed position, turned about Y to face the viewer,
            // flipped about X and scaled from font pixels to world units, with y squeezed to 0.35
            // of x.
            textTransform.setToTranslation(currentOffsetPosition).rotate(Vector3.Y, 265).rotate(Vector3.X, 180).scale(0.001f, 0.00035f, 0.001f);
            offsetSpriteBatch.setProjectionMatrix(tmpMat4.set(cam.combined).mul(textTransform));

            tmpVec3.set(cam.position).sub(durationPosition);
            textTransform.setToTranslation(durationPosition).rotate(Vector3.Y, 100).rotate(Vector3.X, 180).scale(0.001f, 0.00035f, 0.001f);
            durationSpriteBatch.setProjectionMatrix(tmpMat4.set(cam.combined).mul(textTransform));

            // Both times are formatted from whole seconds as elapsed time; for example, 75000 ms
            // shows as 01:15.
            String currentTime = DateUtils.formatElapsedTime(TimeUnit.MILLISECONDS.toSeconds(player.getCurrentPosition()));
            offsetSpriteBatch.begin();
            font.draw(offsetSpriteBatch, currentTime, 0, 0);
            offsetSpriteBatch.end();

            String duration = DateUtils.formatElapsedTime(TimeUnit.MILLISECONDS.toSeconds(player.getDuration()));
            durationSpriteBatch.begin();
            font.draw(durationSpriteBatch, duration, 0, 0);
            durationSpriteBatch.end();
        }
    }

    /**
     * Called on every left-eye frame. On a hit it tries to start the countdown, highlights the
     * control and clears the previous highlight. On a miss it hides the ring, resets itemClicked
     * so the same control can be clicked again after looking away, and clears the last highlight.
     */
    private void focusItem(int x, int y) {
        itemSelected = getItemSelected(x, y);
        if (itemSelected >= 0) {
            startCountdown();
            Control control = controls.get(itemSelected);
            control.setFocused(true);
            if (previousFocusedControl != null && previousFocusedControl != control) {
                previousFocusedControl.setFocused(false);
            }
            previousFocusedControl = control;
        } else{
            resetCountdown();
            itemClicked = -2;
            if(previousFocusedControl != null) {
                previousFocusedControl.setFocused(false);
            }

        }


    }

    /**
     * Returns the key of the first control, in key order, whose bounding box the pick ray through
     * (x, y) crosses, or -1 if there is none; the first hit in key order wins, not the nearest
     * one.
     */
    private int getItemSelected(int x, int y) {

        Ray ray = cam.getPickRay(x, y);
        int result = -1;
        final float distance = -0.8f;

        Vector3 intersection = new Vector3(0, 0, distance);
        BoundingBox bounds = new BoundingBox();
        for (int i = 0; i < controls.size(); i++) {
            Control control = controls.get(i);
            control.calculateBoundingBox(bounds);

            if (Intersector.intersectRayBounds(ray, bounds, intersection)) {
                result = i;
                break;
            }
        }
        return result;
    }

    // Flips the control around its own center
    private void normalize(Vector3 pointA, Control control) {
        // These calls post-multiply, so vertices are first moved by -pointA, then turned, then
        // moved back to pointA; in another order the disc would swing about the origin. The two
        // half turns, about Y and then about Z, together equal one half turn about X.
        control.transform.translate(pointA);
        control.transform.rotate(new Vector3(0, 1, 0), 180);
        control.transform.rotate(new Vector3(0, 0, 1), 180);
        control.transform.translate(-pointA.x, -pointA.y, -pointA.z);
    }

    private void render(Eye eye) {
        // Clears color and depth for this eye; when an eye is given, its view adjustment and its
        // perspective for the shared clip planes are loaded before cam.update combines them.
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        if(eye != null) {
            cam.setEyeViewAdjustMatrix(new Matrix4(eye.getEyeView()));
            float[] perspective = eye.getPerspective(Z_NEAR, Z_FAR);
            cam.setEyeProjection(new Matrix4(perspective));
        }
        cam.update();
        // The video texture is bound to unit 0, the unit named by u_texture, before the mesh is
        // drawn with the camera's combined matrix.
        player.updateTexture().bind(0);
        shaderProgram.begin();
        shaderProgram.setUniformi("u_texture", 0);
        shaderProgram.setUniformMatrix("u_MVP", cam.combined);
        mesh.render(shaderProgram, GL20.GL_TRIANGLES);
        shaderProgram.end();
    }

    /**
     * Only hides the ring; startCountdown sets timeProgress again when it next starts one.
     */
    private void resetCountdown() {
        isCircularProgressVisible = false;
    }

    /**
     * Moves the selected mark from the previous volume button to the new one and stores the key,
     * so createControls restores the mark after a rebuild; the null checks cover a key that has no
     * control.
     */
    private void setVolume(float volume, int index) {
        Control control = controls.get(selectedVolumeIndex);
        if(control != null)
            control.setSelected(false);

        selectedVolumeIndex = index;
        control = controls.get(index);
        if(control != null)
            control.setSelected(true);

        player.setVolume(volume);
    }

    /**
     * Moves the mark between zoom buttons in the same way. The index is saved to Prefs at once,
     * while the zoom value is saved by zoom() on the next frame, because zooming is set.
     */
    private void setZoom(float zoom, int index) {
        Control control = controls.get(zoomLevelSelected);
        if(control != null) {
            control.setSelected(false);
        }

        zoomLevelSelected = index;
        control = controls.get(index);
        if(control != null) {
            control.setSelected(true);
        }

        prefs.putZoomLevelIndex(zoomLevelSelected);
        zoomLevel = zoom;
        zooming = true;
    }

    private boolean shouldUpdateProgress() {
        // True once more than 200 ms have passed since the last refresh, or whenever a seek has
        // asked for one; after a refresh at 850 ms it stays false until 1051 ms.
        return currentTime - lastUpdatedTime > 200 || forceProgressUpdate;
    }

    private void startCountdown() {
        // No countdown starts while one is running, while the controls are hidden, on the control
        // just clicked, or on the zoom or volume button already selected, since itemSelected is
        // compared directly with those keys.
        if (isCircularProgressVisible || !isControlsVisible || itemClicked == itemSelected || itemSelected == zoomLevelSelected || itemSelected == selectedVolumeIndex)
            return;

        timeProgress = System.currentTimeMillis();
        isCircularProgressVisible = true;
    }

    private void updateProgress() {
        // The refresh time is stamped before the early returns, so a paused or not-yet-ready
        // player is checked again only every 200 ms. The condition reads player == null ||
        // (!isPlaying && !forceProgressUpdate), so a forced refresh draws even while paused.
        lastUpdatedTime = currentTime;

        if(player == null || !player.isPlaying()  && !forceProgressUpdate)
            return;

        forceProgressUpdate = false;
        ModelBuilder modelBuilder = new ModelBuilder();
        ColorAttribute grayDiffuse = ColorAttribute.createDiffuse(Color.GRAY);

        long currentOffset = player.getCurrentPosition();
        if (duration <= 0) {
            return;
        }
        if (currentOffset < 0) {
            Log.e(TAG, "Current position is not valid:" + currentOffset);
            return;
        }
        // The played fraction is clamped to the range 0 to 1; for example, 30000 ms of a 120000 ms
        // stream gives 0.25.
        float proportion = (currentOffset / (float) duration);
        if (proportion > 1) {
            Log.w(TAG, "Wrong proportion. CurrentOffset:" + currentOffset + ". Duration:" + duration);
            proportion = 1;
        }
        if(proportion < 0) {
            Log.w(TAG, "Wrong proportion. CurrentOffset:" + currentOffset + ". Duration:" + duration);
            proportion = 0;
        }

        // The fraction becomes the end angle of a U sweep that starts at 180, the same start the
        // background uses; 0.25 becomes 45 degrees.
        proportion = 180 * proportion;
        // Radius 1.999 sits just inside the background strip at 2.0, so with the camera inside the
        // sphere the played part draws over it.
        // The previous band's model is released before it is replaced.
        if (progressInstance != null)
            progressInstance.model.dispose();
        progress = modelBuilder.createSphere(1.999f, 1.999f, 1.999f, 100, 100, GL20.GL_TRIANGLES, new Material(grayDiffuse), Usage.Position | Usage.TextureCoordinates, 180, proportion, 110, 112);
        progressInstance = new ModelInstance(progress);
    }

    /**
     * With the controls hidden, any trigger just shows them. With the controls shown, a trigger
     * off every control hides them, and a trigger on a control acts on it. Play/pause, exit, zoom
     * and volume return directly, while the seek buttons fall through to a clamped seek.
     */
    void onClick() {
        if (isControlsVisible) {
            resetCountdown();
            if (itemSelected >= 0){
                Control control = controls.get(itemSelected);
                if (control == null) {
                    Log.w(TAG, "onClick: Can not find control with index:" + itemSelected);
                    return;
                }


                Log.d(TAG, "onClick" + itemSelected);
                // Seeks start from the player's live position and move by 5, 10 or 30 seconds.
                long currentPosition = player.getCurrentPosition();

                switch (itemSelected) {
                    case INDEX_FAST_FORWARD:
                        currentPosition += 5 * MILLISECONDS_IN_SECOND;
                        break;
                    case INDEX_FAST_BACKWARD:
                        currentPosition -= 5 * MILLISECONDS_IN_SECOND;
                        break;
                    case INDEX_PLAY_PAUSE:
                        if (player.isPlaying()) {
                            player.pause();
                            // Play/pause swaps its texture names so that both the focused and the
                            // idle look show the opposite action, and the selected state marks the
                            // paused case.
                            control.setSelected(true);
                            control.setFocusedTextureName("play_button_focused.png");
                            control.setDefaultTextureName("play_button.png");
                        }
                        else {
                            player.resume();
                            control.setSelected(false);
                            control.setFocusedTextureName("ic_pause_focused.png");
                            control.setDefaultTextureName("ic_pause.png");
                        }
                        return;
                    case INDEX_EXIT:
                        // Ends the activity; the player is then paused, stopped and released by
                        // onPause, onStop and onDestroy.
                        finish();
                        return;
                    case INDEX_ZOOM_1X:
                        setZoom(-2, itemSelected);
                        return;
                    case INDEX_ZOOM_2X:
                        setZoom(-1, itemSelected);
                        return;
                    case INDEX_ZOOM_3X:
                        setZoom(0, itemSelected);
                        return;
                    case INDEX_ZOOM_4X:
                        setZoom(1, itemSelected);
                        return;
                    case INDEX_ZOOM_5X:
                        setZoom(2, itemSelected);
                        return;
                    case INDEX_VOL_DISABLED:
                        setVolume(0, itemSelected);
                        return;
                    case INDEX_VOL_25:
                        setVolume(0.25f, itemSelected);
                        return;
                    case INDEX_VOL_50:
                        setVolume(0.5f, itemSelected);
                        return;
                    case INDEX_VOL_75:
                        setVolume(0.75f, itemSelected);
                        return;
                    case INDEX_VOL_100:
                        setVolume(1, itemSelected);
                        return;
                    case INDEX_FORWARD_ADDITIONAL_10:
                        currentPosition += 10 * MILLISECONDS_IN_SECOND;
                        break;
                    case INDEX_FORWARD_ADDITIONAL_30:
                        currentPosition += 30 * MILLISECONDS_IN_SECOND;
                        break;
                    case INDEX_BACKWARD_ADDITIONAL_10:
                        currentPosition -= 10 * MILLISECONDS_IN_SECOND;
                        break;
                    case INDEX_BACKWARD_ADDITIONAL_30:
                        currentPosition -= 30 * MILLISECONDS_IN_SECOND;
                        break;

                }

                // Worked example: a position of 58000 ms in a 60000 ms stream plus 30 s becomes
                // 59990, just short of the end, and a target before 0 seeks to 0.
                if(currentPosition > this.duration) {
                    currentPosition = (int) this.duration - 10;
                } else if(currentPosition < 0) {
                    currentPosition = 0;
                }
                player.seekTo(currentPosition);
                // Forces the next frame to rebuild the band even while paused, so the new position
                // shows at once.
                forceProgressUpdate = true;
            } else {
                isControlsVisible = false;
            }
        } else {
            isControlsVisible = true;
        }


    }

    /**
     * Taps on the overlay view follow the same path as the Cardboard trigger.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onCardboardTrigger();
        }
    };
    /**
     * Set by onNewFrame on every frame before either eye draws, and read by drawCircularProgress
     * for the head view.
     */
    private HeadTransform currentTransform;
}
